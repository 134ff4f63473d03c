package com.ralnoro.ep.sascoder.rest.representations;

import java.util.UUID;

/**
 * A program run in batch: its file, its code and the job that holds its images.
 */
public class BatchSession {

    private String m_FileURI;
    private String m_Label;
    private String m_Code;
    private String m_BatchSubmissionUUID = UUID.randomUUID().toString();
    private BatchJob m_BatchJob = new BatchJob();

    public BatchSession(String fileURI, String label, String code) {
        m_FileURI = fileURI;
        m_Label = label;
        m_Code = code;
    }

    public String getFileURI() {
        return m_FileURI;
    }

    public String getLabel() {
        return m_Label;
    }

    public String getBatchSubmissionUUID() {
        return m_BatchSubmissionUUID;
    }

    public BatchJob getBatchJob() {
        return m_BatchJob;
    }

    /** The program, with its ODS graphics sent to the batch job's image folder. */
    public String getWrappedCode() {
        String imageDirectory = m_BatchJob.getImageDirectory().replace("'", "''");
        return "ods graphics on;\nods listing gpath='" + imageDirectory + "';\n" + m_Code + "\n";
    }
}
