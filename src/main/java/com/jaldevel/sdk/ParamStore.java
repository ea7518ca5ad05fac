/*
 * Holds a single SharedPreferences reference, which is null until SDK code assigns it.
 */
package com.jaldevel.sdk;

import android.content.SharedPreferences;

/**
 * The preferences setParam writes the host app's parameters to.
 */
final class ParamStore {
    SharedPreferences prefs;
}
