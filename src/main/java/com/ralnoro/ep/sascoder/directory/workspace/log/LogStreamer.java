/*
 * Turns each batch of log lines into one Info message named by the submission ID, with the lines
 * joined by newlines, and queues it on the session's MessageService for the client to take.
 */
package com.ralnoro.ep.sascoder.directory.workspace.log;

import com.ralnoro.ep.sascoder.rest.representations.LogMessage;
import com.ralnoro.ep.sascoder.rest.representations.MessageType;
import com.ralnoro.ep.sascoder.session.MessageService;

/**
 * Sends a submission's log to the client while the submission runs.
 */
public class LogStreamer {

    private MessageService m_MessageService;
    private String m_SubmissionId;

    public LogStreamer(MessageService messageService, String submissionId) {
        m_MessageService = messageService;
        m_SubmissionId = submissionId;
    }

    public void sendLines(String[] lines) {
        m_MessageService.send(MessageType.ServerMessage, new LogMessage(m_SubmissionId, String.join("\n", lines), "Info"));
    }
}
