/*
 * Checked exception with an optional detail message, so callers must declare or handle it.
 */
package com.zalrebex.gupshup;

public final class BatchCommitException extends Exception {
    public BatchCommitException() {
        super();
    }

    public BatchCommitException(String detailMessage) {
        super(detailMessage);
    }
}
