// Stand-in for com.torromex.vksociallibrary.Common of the maker's VK helper library, which can't be had.
package com.torromex.vksociallibrary;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Common {
    /** A new mapper per call that ignores unknown JSON properties. */
    public static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }
}
