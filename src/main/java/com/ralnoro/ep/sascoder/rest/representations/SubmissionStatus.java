/*
 * The states a submission passes through, ending cancelled or completed.
 */
package com.ralnoro.ep.sascoder.rest.representations;

public enum SubmissionStatus {
    RUNNING,
    CANCELLED,
    COMPLETED
}
