package com.ralnoro.ep.sascoder.session;

import com.ralnoro.ep.sascoder.rest.representations.LogMessage;
import com.ralnoro.ep.sascoder.rest.representations.MessageType;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting for a session's client.
 */
public class MessageService {

    private List<LogMessage> m_Messages = new ArrayList<LogMessage>();

    public synchronized void send(MessageType type, LogMessage message) {
        m_Messages.add(message);
    }

    /** Hands the client the messages queued for it. */
    public synchronized List<LogMessage> takeMessages() {
        List<LogMessage> messages = m_Messages;
        m_Messages = new ArrayList<LogMessage>();
        return messages;
    }
}
