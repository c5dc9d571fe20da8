/*
 * Shared envelope for every referral reply: error_code and error_message beside a typed response
 * payload. ReferalsManager reads only getResponse. The parameters_got field is ignored when
 * parsing.
 */
package com.torromex.rupee.referals.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(value = {"parameters_got"})
public class ReferalsResponse<T> {
    @JsonProperty("error_code")
    private int errorCode;
    @JsonProperty("error_message")
    private String errorMsg;
    @JsonProperty("response")
    private T response;

    @JsonIgnore
    public int getErrorCode() {
        return errorCode;
    }
    @JsonIgnore
    public String getErrorMessage() {
        return errorMsg;
    }
    @JsonIgnore
    public T getResponse() {
        return response;
    }
}
