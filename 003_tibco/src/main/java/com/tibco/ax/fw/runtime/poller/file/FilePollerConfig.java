/*
 * Holds the settings for one file poller: root directory, file filter, recursion flag and timing.
 * FilePoller passes the delay and period to Timer.scheduleAtFixedRate as milliseconds, and hands
 * the other three to FilePollerTask.
 */
package com.tibco.ax.fw.runtime.poller.file;

import java.io.File;
import java.io.FilenameFilter;

public class FilePollerConfig
{
    private File _rootDir;

    private FilenameFilter _filter;

    private boolean _recursive;

    private long _period;

    private long _delay;

    public FilePollerConfig(File rootDir, FilenameFilter filter, boolean recursive, long period,
            long delay)
    {
        _rootDir = rootDir;
        _filter = filter;
        _recursive = recursive;
        _period = period;
        _delay = delay;
    }

    public File getRootDir()
    {
        return _rootDir;
    }

    public FilenameFilter getFilter()
    {
        return _filter;
    }

    public boolean isRecursive()
    {
        return _recursive;
    }

    public long getPeriod()
    {
        return _period;
    }

    public long getDelay()
    {
        return _delay;
    }
}
