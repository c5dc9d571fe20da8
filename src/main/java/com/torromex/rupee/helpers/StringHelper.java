/*
 * Reads a UTF-8 text file line by line, joins the lines without separators and parses the result
 * as a JSONObject.
 */
package com.torromex.rupee.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringHelper {

    private StringHelper() {
        new AssertionError("Don't create StringHelper object.");
    }

    public static JSONObject toJsonObject(File file) throws IOException, JSONException {
        StringBuilder builder = new StringBuilder();
        String nextLine;
        BufferedReader reader = null;
        JSONObject result = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf8"));

            while ((nextLine = reader.readLine()) != null) {
                builder.append(nextLine);
            }

            // Malformed content throws JSONException, which reaches the caller after the reader is
            // closed.
            result = new JSONObject(builder.toString());

        } finally {
            // If opening the file fails, reader is still null; the NullPointerException from close
            // is caught and printed, and the original IOException propagates.
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
