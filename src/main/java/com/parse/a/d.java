package com.parse.a;

// Intercepts a request passing through a chain and returns its response.
public interface d {

    c_2 intercept(a_2 chain);

    public interface a_2 {
        b_2 getRequest();

        /**
         * Hands the request to the rest of the chain and returns the response it produces.
         */
        c_2 proceed(b_2 request);
    }
}
