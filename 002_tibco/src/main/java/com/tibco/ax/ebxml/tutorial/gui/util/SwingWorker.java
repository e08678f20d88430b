package com.tibco.ax.ebxml.tutorial.gui.util;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own and then finished() on the event dispatch thread, so a
 * long send does not block the window. The window the worker belongs to is m_frame, for the
 * dialogs it shows.
 */
public abstract class SwingWorker {

    protected Component m_frame;

    private Object m_value;

    private Thread m_thread;

    public SwingWorker(Component frame) {
        m_frame = frame;
    }

    /**
     * The work, run off the event dispatch thread; its result is kept as the value.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread once construct() has returned.
     */
    public void finished() {
    }

    /**
     * The value construct() returned, or null while it runs.
     */
    protected synchronized Object getValue() {
        return m_value;
    }

    private synchronized void setValue(Object value) {
        m_value = value;
    }

    public void start() {
        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };
        m_thread = new Thread(new Runnable() {
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    synchronized (SwingWorker.this) {
                        m_thread = null;
                    }
                }
                SwingUtilities.invokeLater(doFinished);
            }
        });
        m_thread.start();
    }

    /**
     * Interrupts the work, which construct() sees as an InterruptedException of its sleeps.
     */
    public synchronized void interrupt() {
        if (m_thread != null) {
            m_thread.interrupt();
        }
    }
}
