package com.tibco.ax.fw.cfg.factory;

/**
 * Checked exception for failures to bootstrap, reach or check the configuration repository.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(Throwable t) {
        super(t);
    }

    public RepositoryException(String message, Throwable t) {
        super(message, t);
    }

}
