/*
 * Reads a raw Android resource whole into a string, decoding its bytes as UTF-8.
 */
package com.weather.pangea.util;

import android.content.Context;
import android.support.annotation.RawRes;
import android.support.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class IoUtils {

    private static final int BUFFER_SIZE = 4096;

    private IoUtils() {
    }

    /**
     * @return the content of a raw resource, read as UTF-8
     */
    public static String loadRawFile(Context context, @RawRes int resourceId) throws IOException {
        // try-with-resources closes the resource stream even when a read or the decoding throws,
        // and the IOException reaches the caller.
        try (InputStream input = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 only at end of stream, and each chunk of up to 4096 bytes is copied
            // with its real count, so a short last read adds no stale bytes.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Decoding once, after all bytes are gathered, keeps a multibyte character that
            // straddles two reads intact.
            return output.toString("UTF-8");
        }
    }
}
