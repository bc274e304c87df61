package com.parse.a;

// Intercepts a request passing through a chain and returns its response.
public interface d {

    com.parse.http.ParseHttpResponse intercept(a_2 chain);

    public interface a_2 {
        com.parse.http.ParseHttpRequest getRequest();

        /**
         * Hands the request to the rest of the chain and returns the response it produces.
         */
        com.parse.http.ParseHttpResponse proceed(com.parse.http.ParseHttpRequest request);
    }
}
