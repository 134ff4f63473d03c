/*
 * Joins path strings with / and reads a stream to text as UTF-8 through FileUtilities.
 */
package com.ralnoro.ep.sascoder.utilities;

import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    public static String combinePaths(String parent, String child) {
        // A slash is added only when parent lacks one: a and b, or a/ and b, both give a/b, and an
        // empty parent gives /b.
        return parent.endsWith("/") ? parent + child : parent + "/" + child;
    }

    public static String readAllText(InputStream inputStream) throws IOException {
        return FileUtilities.getStreamString(inputStream, "UTF-8");
    }
}
