package com.tibco.ax.fw.cfg.factory;

/**
 * Repository access exception.
 */
public class RepositoryAccessException extends RepositoryException {
    /**
     * Create exception.
     * @param message the detail message.
     * @param t root cause.
     */
    public RepositoryAccessException(String message, Throwable t) {
        // Keeps the root cause, so callers can inspect it through getCause().
        super(message, t);
    }

}
