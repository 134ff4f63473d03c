/*
 * Holds one user's session: owner, locale, time zone, last activity time and the RemoteSession
 * that carries its ID and its client message queue. The constructor creates that RemoteSession
 * with a back reference to this object and stamps the activity time. initFtpFilerefsFromAutoexec
 * reads the workspace's autoexec file through the SAS file service and keeps the upper-cased names
 * of the filerefs it assigns with the FTP engine.
 */
package com.ralnoro.ep.sascoder.rest.representations;

import com.ralnoro.ep.sascoder.directory.workspace.iom.IOMWorkspace;
import com.ralnoro.ep.sascoder.session.RemoteSession;
import com.ralnoro.ep.sascoder.utilities.SASUtils;
import com.ralnoro.iom.SAS.IFileService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.omg.CORBA.StringHolder;

/**
 * A user's session with the SAS coder.
 */
public class RestSession {

    private String m_Owner;
    private Locale m_Locale;
    private String m_TimeZone;
    private RemoteSession m_RemoteSession;
    /**
     * Epoch milliseconds, set by tickle.
     */
    private long m_LastActivity;
    /**
     * getFtpFilerefs returns this list itself, not a copy, so callers see and can change the live
     * list.
     */
    private List<String> m_FtpFilerefs = new ArrayList<String>();

    private static final Logger _logger = Logger.getLogger(RestSession.class.getName());
    /**
     * Case-insensitive; 'FILENAME myref FTP' or 'filename r1   ftp ...' capture myref or r1, and
     * the word boundary keeps 'ftpx' from matching.
     */
    private static final Pattern c_FtpFileref = Pattern.compile("(?i)filename\\s+(\\w+)\\s+ftp\\b");

    public RestSession(String owner, Locale locale, String timeZone) {
        m_Owner = owner;
        m_Locale = locale;
        m_TimeZone = timeZone;
        m_RemoteSession = new RemoteSession(this);
        tickle();
    }

    public String getOwner() {
        return m_Owner;
    }

    public Locale lookupLocale() {
        return m_Locale;
    }

    public String getTimeZone() {
        return m_TimeZone;
    }

    public RemoteSession getRemoteSession() {
        return m_RemoteSession;
    }

    /** Records that the session is in use. */
    public void tickle() {
        m_LastActivity = System.currentTimeMillis();
    }

    public List<String> getFtpFilerefs() {
        return m_FtpFilerefs;
    }

    /** Keeps the names of the filerefs that the workspace's autoexec assigns with the FTP engine. */
    public void initFtpFilerefsFromAutoexec(IOMWorkspace workspace) {
        // Cleared first, so a failed read leaves an empty list rather than the previous names.
        m_FtpFilerefs.clear();
        try {
            IFileService fileService = workspace.getIFileService();
            StringHolder assignedName = new StringHolder();
            ByteArrayOutputStream autoexec = new ByteArrayOutputStream();
            try {
                // The empty name lets the service choose a fileref name, which comes back in
                // assignedName for the deassign below.
                SASUtils.copy(fileService.AssignFileref("", "DISK", workspace.getAutoexecPath(), "", assignedName), autoexec);
            } finally {
                // Runs even when the copy fails, so the fileref does not stay assigned.
                fileService.DeassignFileref(assignedName.value);
            }
            // Decoded as UTF-8, whatever encoding the file was written in.
            Matcher matcher = c_FtpFileref.matcher(autoexec.toString("UTF-8"));
            while (matcher.find()) {
                // myref is stored as MYREF, and a name assigned twice is kept twice.
                m_FtpFilerefs.add(matcher.group(1).toUpperCase());
            }
        } catch (Exception e) {
            // Any failure, including a missing autoexec, is logged at debug level only and leaves
            // the list empty.
            _logger.debug("No autoexec to read FTP filerefs from.", e);
        }
    }
}
