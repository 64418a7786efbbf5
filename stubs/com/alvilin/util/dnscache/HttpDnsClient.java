/*
 * Stand-in for the app's HTTP-DNS cache client, whose service is not here: it resolves through
 * the system resolver by handing each request to the client it wraps.
 */
package com.alvilin.util.dnscache;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;

import java.io.IOException;

public class HttpDnsClient {
    private final HttpClient mClient;

    public HttpDnsClient(HttpClient client) {
        mClient = client;
    }

    public HttpResponse execute(HttpDnsGet request) throws IOException {
        return mClient.execute(request);
    }

    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }
}
