/*
 * Copies a submission's SAS log from the workspace's language service into a local UTF-8 file,
 * appending on each call, and notes whether any line was an error or a warning. checkForNewLog
 * drains the log in batches of up to 1024 lines until a batch comes back empty, and hands each
 * non-empty batch to the LogStreamer when one is set. startLogStreaming and stopLogStreamer set
 * and clear that streamer, and call the workspace's adviseLogProcessorEvents and
 * unadviseLogProcessorEvents.
 */
package com.ralnoro.ep.sascoder.directory.workspace.log;

import com.ralnoro.ep.sascoder.directory.workspace.iom.IOMWorkspace;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes a submission's SAS log to its log file, noting its errors and warnings, and streams it when asked.
 */
public class LogProcessor {

    private IOMWorkspace m_Workspace;
    private String m_LogPath;
    private volatile LogStreamer m_LogStreamer;
    /**
     * Both flags stay true once set; nothing in this class resets them.
     */
    private boolean m_HasWarning;
    private boolean m_HasError;

    public LogProcessor(IOMWorkspace workspace, String logPath, String label, Locale locale) {
        m_Workspace = workspace;
        m_LogPath = logPath;
    }

    /**
     * Synchronized so that two callers cannot interleave batches or write the file at the same
     * time.
     */
    public synchronized void checkForNewLog() throws Exception {
        CarriageControlSeqHolder ccHolder = new CarriageControlSeqHolder();
        LineTypeSeqHolder typesHolder = new LineTypeSeqHolder();
        StringSeqHolder linesHolder = new StringSeqHolder();

        // Append mode, so each call extends the file at m_LogPath, including a file that existed
        // before, and never replaces it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(m_LogPath, true), StandardCharsets.UTF_8)) {
            do {
                // Each call removes up to 1024 lines from the server's buffer; e.g. 2500 waiting
                // lines come back as 1024, 1024 and 452, then an empty batch ends the loop.
                m_Workspace.getILanguageService().FlushLogLines(1024, ccHolder, typesHolder, linesHolder);
                for (int i = 0; i < linesHolder.value.length; i++) {
                    // Every line ends in \n, whatever the platform.
                    writer.write(linesHolder.value[i] + "\n");
                    // |= keeps a flag set once any line in any batch had that type.
                    m_HasError |= (LineType.LineTypeError == typesHolder.value[i]);
                    m_HasWarning |= (LineType.LineTypeWarning == typesHolder.value[i]);
                }
                // Read once per batch, so stopLogStreamer clearing the field mid-loop cannot cause
                // a call on null.
                LogStreamer logStreamer = m_LogStreamer;
                if (null != logStreamer && linesHolder.value.length > 0) {
                    logStreamer.sendLines(linesHolder.value);
                }
            } while (linesHolder.value.length > 0);
        }
    }

    /** Streams the log to the client, reading it at each step. */
    public void startLogStreaming(LogStreamer logStreamer) {
        m_LogStreamer = logStreamer;
        // The streamer is set before the workspace is told; stopLogStreamer undoes the two steps
        // in reverse order.
        m_Workspace.adviseLogProcessorEvents(this);
    }

    public void stopLogStreamer() {
        m_Workspace.unadviseLogProcessorEvents();
        m_LogStreamer = null;
    }

    public boolean getHasWarning() {
        return m_HasWarning;
    }

    public boolean getHasError() {
        return m_HasError;
    }
}
