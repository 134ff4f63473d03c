/*
 * Keeps a RemoteSession for each thread in a ThreadLocal.
 */
package com.ralnoro.ep.sascoder.utilities;

import com.ralnoro.ep.sascoder.session.RemoteSession;

public class Util {

    /**
     * Not inheritable, so threads started from a bound thread see null until they set their own
     * session.
     */
    private static final ThreadLocal<RemoteSession> c_CurrentSession = new ThreadLocal<RemoteSession>();

    /** The session that the current thread serves, or null. */
    public static RemoteSession getCurrentSession() {
        return c_CurrentSession.get();
    }

    public static void setCurrentSession(RemoteSession session) {
        c_CurrentSession.set(session);
    }
}
