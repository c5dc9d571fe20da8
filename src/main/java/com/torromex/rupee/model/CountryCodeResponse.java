package com.torromex.rupee.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the CountryCode answer. No field of it is read yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryCodeResponse {
}
