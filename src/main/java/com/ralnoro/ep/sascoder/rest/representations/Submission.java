/*
 * Carries one submitted program's identity and outcome between the code that runs it and the code
 * that reports it. It computes nothing: the status, flags, timing, data sets and macros are filled
 * through setters, and readers such as RunProgram print them. The PDF and RTF flags must be set
 * before SASUtils.wrapSASCode, which reads them to decide whether to add those outputs. The ID
 * also names the result files and the image folder that SASUtils derives.
 */
package com.ralnoro.ep.sascoder.rest.representations;

import com.ralnoro.ep.sascoder.directory.workspace.iom.IOMWorkspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One program submitted by a session, and what came of it.
 */
public class Submission {

    private RestSession m_Session;
    private String m_Id;
    private String m_Label;
    /**
     * The constructor sets no status, so getStatus returns null until setStatus is called.
     */
    private SubmissionStatus m_Status;
    /**
     * Volatile, unlike the other fields, so a thread polling isSubmissionStarted sees a change
     * made on another thread without locking.
     */
    private volatile boolean m_SubmissionStarted;
    private boolean m_HasWarning;
    private boolean m_HasError;
    private boolean m_PdfEnabled;
    private boolean m_RtfEnabled;
    /**
     * Milliseconds, as RunProgram prints it; 0 until set.
     */
    private long m_Elapsed;
    /**
     * null until setDataSets, which keeps the given list rather than a copy.
     */
    private List<String> m_DataSets;
    /**
     * null until set; SASUtils.getOutputMacros builds one keyed by macro name.
     */
    private Properties m_Macros;
    /**
     * The only collection created up front; with no setter, callers add to the map that getInfo
     * returns.
     */
    private Map<String, String> m_Info = new HashMap<String, String>();
    /**
     * null while no workspace is running this submission.
     */
    private IOMWorkspace m_ActiveWorkspace;

    public Submission(RestSession session, String id, String label) {
        m_Session = session;
        m_Id = id;
        m_Label = label;
    }

    public RestSession findSession() {
        return m_Session;
    }

    public String getId() {
        return m_Id;
    }

    public String getLabel() {
        return m_Label;
    }

    public SubmissionStatus getStatus() {
        return m_Status;
    }

    public void setStatus(SubmissionStatus status) {
        m_Status = status;
    }

    public boolean isSubmissionStarted() {
        return m_SubmissionStarted;
    }

    public void setSubmissionStarted(boolean started) {
        m_SubmissionStarted = started;
    }

    public boolean getHasWarning() {
        return m_HasWarning;
    }

    public void setHasWarning(boolean hasWarning) {
        m_HasWarning = hasWarning;
    }

    public boolean getHasError() {
        return m_HasError;
    }

    public void setHasError(boolean hasError) {
        m_HasError = hasError;
    }

    public boolean isPdfEnabled() {
        return m_PdfEnabled;
    }

    public void setPdfEnabled(boolean enabled) {
        m_PdfEnabled = enabled;
    }

    public boolean isRtfEnabled() {
        return m_RtfEnabled;
    }

    public void setRtfEnabled(boolean enabled) {
        m_RtfEnabled = enabled;
    }

    public long getElapsed() {
        return m_Elapsed;
    }

    public void setElapsed(long elapsed) {
        m_Elapsed = elapsed;
    }

    public List<String> getDataSets() {
        return m_DataSets;
    }

    public void setDataSets(List<String> dataSets) {
        m_DataSets = dataSets;
    }

    public Properties getMacros() {
        return m_Macros;
    }

    public void setMacros(Properties macros) {
        m_Macros = macros;
    }

    public Map<String, String> getInfo() {
        return m_Info;
    }

    /** The workspace running this submission's code, or null; the way to cancel it. */
    public IOMWorkspace getActiveWorkspace() {
        return m_ActiveWorkspace;
    }

    public void injectActiveWorkspace(IOMWorkspace workspace) {
        m_ActiveWorkspace = workspace;
    }
}
