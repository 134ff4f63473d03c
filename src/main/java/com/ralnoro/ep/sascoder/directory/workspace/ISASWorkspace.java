/*
 * Declares what a pooled SAS workspace gives the SAS coder. It runs submitted code, reports its
 * port, SAS version, host OS, name and folders, and removes its web work folder. It also runs a
 * batch program in an images folder of its own.
 */
package com.ralnoro.ep.sascoder.directory.workspace;

import com.ralnoro.ep.sascoder.rest.representations.BatchSession;
import com.ralnoro.ep.sascoder.rest.representations.RestSession;
import com.ralnoro.ep.sascoder.rest.representations.Submission;
import com.ralnoro.ep.sascoder.session.MessageService;
import com.ralnoro.ep.sascoder.utilities.pool.IPoolable;

/**
 * A SAS workspace session as the SAS coder uses it.
 */
public interface ISASWorkspace extends IPoolable {

    void submit(Submission submission, String sasCode, boolean streamLog) throws Exception;

    String getPort();

    double getSASVersion();

    String getSASVersionLong();

    String getHostOS();

    String getName();

    String getAutoexecPath();

    String getWebWorkPath();

    void deleteWebWork();

    /**
     * The test makes this folder before batchSubmit, and expects batchCleanup to remove it.
     */
    String createBatchImagesDirectory(RestSession session, BatchSession bs) throws Exception;

    void batchSubmit(BatchSession bs, MessageService messageService) throws Exception;

    void batchCleanup(BatchSession bs, MessageService messageService) throws Exception;
}
