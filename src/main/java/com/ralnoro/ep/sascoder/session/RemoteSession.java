package com.ralnoro.ep.sascoder.session;

import com.ralnoro.ep.sascoder.rest.representations.RestSession;

import java.util.UUID;

/**
 * The server side of a session: its ID and the messages for its client.
 */
public class RemoteSession {

    public MessageService MessageService = new MessageService();
    public String SessionID = UUID.randomUUID().toString();

    private RestSession m_RestSession;

    public RemoteSession(RestSession restSession) {
        m_RestSession = restSession;
    }

    public RestSession getRestSession() {
        return m_RestSession;
    }
}
