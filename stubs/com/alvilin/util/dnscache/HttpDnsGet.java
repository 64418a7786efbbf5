/*
 * Stand-in for the app's HTTP-DNS GET request, whose service is not here: a plain GET.
 */
package com.alvilin.util.dnscache;

import org.apache.http.client.methods.HttpGet;

public class HttpDnsGet extends HttpGet {

    public HttpDnsGet(String url) {
        super(url);
    }
}
