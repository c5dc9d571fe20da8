/*
 * Retrofit interface that fetches a CountryCodeResponse asynchronously with a GET request.
 */
package com.torromex.rupee.model;

import retrofit.Callback;
import retrofit.http.GET;

public interface CountryCode {
    @GET("/json/?key=YOUR_API_KEY")
    void getCountryCode(Callback<CountryCodeResponse> callback);
}
