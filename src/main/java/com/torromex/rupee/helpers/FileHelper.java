/*
 * Copies a bundled asset into a file on disk in 1 KB chunks, replacing any content the file had.
 * Errors from opening, reading or writing propagate to the caller, while errors from closing
 * either stream are only printed.
 */
package com.torromex.rupee.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHelper {

    public static void CopyFileFromAssets(String assetName, File file, Context context) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(assetName);
            // createNewFile does nothing if the file already exists, and the FileOutputStream
            // below truncates it; it throws IOException if the parent directory is missing.
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputStream != null) try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
