/*
 * Exposes two string resource ids as static fields, which callers resolve to text through a
 * Context.
 */
package core;

import in.welrotro.cashboss.R;

/**
 * String resource ids of the SDK's name and version.
 */
public class SdkConstants {
    public static int sdkName = R.string.jaldevel_sdk_name;
    public static int sdkVersion = R.string.jaldevel_sdk_version;
}
