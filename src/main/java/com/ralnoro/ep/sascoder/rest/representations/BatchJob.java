/*
 * Holds the folder that BatchSession.getWrappedCode sends ODS graphics to; it is null until set.
 */
package com.ralnoro.ep.sascoder.rest.representations;

public class BatchJob {

    private String m_ImageDirectory;

    public String getImageDirectory() {
        return m_ImageDirectory;
    }

    public void setImageDirectory(String imageDirectory) {
        m_ImageDirectory = imageDirectory;
    }
}
