// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection of Firebase Performance
// Monitoring (firebase-perf, not available here). It records nothing and returns the connection
// it is given.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
