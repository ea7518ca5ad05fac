// Stand-in for Firebase Performance's FirebasePerfUrlConnection: hands the URLConnection back unmeasured.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
