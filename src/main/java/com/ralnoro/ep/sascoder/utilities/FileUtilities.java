/*
 * Reads an entire stream into memory and decodes it with the named charset; the stream is left
 * open.
 */
package com.ralnoro.ep.sascoder.utilities;

import java.io.IOException;
import java.io.InputStream;

public class FileUtilities {

    public static String getStreamString(InputStream inputStream, String charset) throws IOException {
        return new String(inputStream.readAllBytes(), charset);
    }
}
