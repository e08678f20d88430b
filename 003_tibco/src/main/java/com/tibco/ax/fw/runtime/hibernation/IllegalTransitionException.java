package com.tibco.ax.fw.runtime.hibernation;

/**
 * HiberError Exception regarding illegal transitions during hibernation
 * calls.
 *
 */
public class IllegalTransitionException extends HibernationException {
    /**
     * Adds no state; the subtype alone marks an illegal transition.
     */
    public IllegalTransitionException(String text, HiberResponse resp) {
        super(text, resp);
    }
}
