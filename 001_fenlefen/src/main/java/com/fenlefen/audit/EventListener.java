package com.fenlefen.audit;

/**
 * Told of every audit record written (see {@link Audit#addListener}).
 */
public interface EventListener {

    /**
     * em is the audit record that was just written.
     */
    public void eventRecorded(AuditData em);
}
