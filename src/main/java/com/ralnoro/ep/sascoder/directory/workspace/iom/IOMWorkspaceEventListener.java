/*
 * Collects a workspace's language events for one submission at a time and lets the submitting
 * thread wait for that submission's end. The constructor subscribes to the workspace's language
 * service and close unsubscribes. Each StepComplete records the step's data set, makes the current
 * LogProcessor copy the new log lines, and queues a StepComplete message for the session's client
 * when dispatching is on. SubmitComplete sets the completion flag and wakes all waiters. reset
 * must run before each submission to clear that flag and the data set list; otherwise a wait would
 * return at once on the earlier flag.
 */
package com.ralnoro.ep.sascoder.directory.workspace.iom;

import com.ralnoro.ep.sascoder.directory.workspace.log.LogProcessor;
import com.ralnoro.ep.sascoder.rest.representations.LogMessage;
import com.ralnoro.ep.sascoder.rest.representations.MessageType;
import com.ralnoro.ep.sascoder.session.RemoteSession;
import com.ralnoro.iom.SAS.ILanguageEvents;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Hears a workspace's language events: the steps and data sets of a submission, its end, and the end of SAS.
 */
public class IOMWorkspaceEventListener implements ILanguageEvents {

    private IOMWorkspace m_Workspace;
    private RemoteSession _remoteSession;
    /**
     * Volatile because setLogProcessor and the event callbacks may run on different threads.
     */
    private volatile LogProcessor m_LogProcessor;
    private List<String> m_DataSets = new ArrayList<String>();
    /**
     * Read and written only while holding this object's monitor, which wait and notifyAll also
     * use.
     */
    private boolean _submitComplete;
    /**
     * Set by SessionEnded; reset does not clear it.
     */
    private volatile boolean _sasCrashDetected;
    private volatile boolean _dispatchLanguageEvents;

    private static final Logger _logger = Logger.getLogger(IOMWorkspaceEventListener.class.getName());

    public IOMWorkspaceEventListener(IOMWorkspace workspace, RemoteSession remoteSession) {
        m_Workspace = workspace;
        _remoteSession = remoteSession;
        // Subscribes at once, so events are heard from here until close.
        m_Workspace.getILanguageService().AdviseLanguageEvents(this);
    }

    /** Waits at most ms milliseconds; true when the submission has completed. */
    public synchronized boolean waitForResults(long ms) throws InterruptedException {
        // Waits once rather than in a loop, so the result can be false before ms have passed; ms
        // of 0 waits until notified, as Object.wait(0) does.
        if (false == _submitComplete) {
            wait(ms);
        }
        return _submitComplete;
    }

    public synchronized void waitForResults() throws InterruptedException {
        // Loops so that a spurious wake-up cannot end the wait; only SubmitComplete sets the flag
        // and notifies.
        while (false == _submitComplete) {
            wait();
        }
    }

    public synchronized void reset() {
        _submitComplete = false;
        m_DataSets.clear();
    }

    /** The data sets made since the last reset. */
    public synchronized List<String> buildDataList() {
        // A copy, so the caller's list does not change as later steps add data sets.
        return new ArrayList<String>(m_DataSets);
    }

    public void setLogProcessor(LogProcessor logProcessor) {
        m_LogProcessor = logProcessor;
    }

    public void setDispatchLanguageEvents(boolean dispatch) {
        _dispatchLanguageEvents = dispatch;
    }

    public boolean getDispatchLanguageEvents() {
        return _dispatchLanguageEvents;
    }

    public boolean getSasCrashDetected() {
        return _sasCrashDetected;
    }

    @Override
    public void StepComplete(String dataSet) {
        // Steps without an output data set report null, which adds nothing to the list.
        if (null != dataSet) {
            synchronized (this) {
                m_DataSets.add(dataSet);
            }
        }
        // Read once into a local, so a concurrent setLogProcessor cannot change the value between
        // the null check and the call.
        LogProcessor logProcessor = m_LogProcessor;
        if (null != logProcessor) {
            // A log read failure is logged and swallowed, so the client message below is still
            // sent.
            try {
                logProcessor.checkForNewLog();
            } catch (Exception e) {
                _logger.error("Reading the log at the end of a step failed.", e);
            }
        }
        // A null data set is sent as empty text, and the level is always Info.
        if (_dispatchLanguageEvents && (null != _remoteSession)) {
            _remoteSession.MessageService.send(MessageType.ServerMessage, new LogMessage("StepComplete", (null == dataSet) ? "" : dataSet, "Info"));
        }
    }

    @Override
    public synchronized void SubmitComplete() {
        _submitComplete = true;
        // notifyAll wakes both the timed and the untimed waitForResults.
        notifyAll();
    }

    @Override
    public void SessionEnded() {
        // Only sets the flag, which callers read through getSasCrashDetected; no waiter is woken
        // here.
        _sasCrashDetected = true;
    }

    public void close() {
        m_Workspace.getILanguageService().UnadviseLanguageEvents(this);
    }
}
