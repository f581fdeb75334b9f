// Stand-in for com.google.firebase.perf.network.FirebasePerfHttpClient of Firebase Performance
// Monitoring (firebase-perf, not available here). It records nothing and simply runs the request
// on the given client.
package com.google.firebase.perf.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class FirebasePerfHttpClient {

    private FirebasePerfHttpClient() {
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
