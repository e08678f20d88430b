/*
 * Runs a FilePollerTask on a java.util.Timer at a fixed rate. Detected files go into a
 * BlockingQueue that callers drain through getQueue. start and stop switch between two states.
 * returnQueuedFiles and shrinkCache pass through to the task, so a consumer can make files
 * eligible for detection again.
 */
package com.tibco.ax.fw.runtime.poller.file;

import com.tibco.ax.fw.util.BCTrace;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class FilePoller
{
    public static int STATE_STOPPED = 0;

    public static int STATE_STARTED = 1;

    private FilePollerConfig _config;

    private BlockingQueue _queue;

    private BCTrace _trace;

    private FilePollerTask _task;

    private Timer _timer;

    /**
     * Starts at 0, which equals STATE_STOPPED, so the first start schedules the task.
     */
    private int _state;

    public FilePoller(FilePollerConfig config, BlockingQueue queue, BCTrace trace)
    {
        _config = config;
        _queue = queue;
        _trace = trace;
        _task = new FilePollerTask(config.getRootDir(), config.getFilter(), config.isRecursive(),
            queue, _trace);
    }

    public synchronized boolean start()
    {
        if (_state == STATE_STOPPED)
        {
            // A fresh Timer is made on each start, because a cancelled Timer cannot schedule tasks
            // again.
            _timer = new Timer("FilePollerTimer_" + this.hashCode());
            _timer
                .scheduleAtFixedRate(new TimerTask()
                {
                    public void run()
                    {
                        _task.run();
                    }
                }, _config.getDelay(), _config.getPeriod());
            _state = STATE_STARTED;
            return true;
        }
        return false;
    }

    public synchronized boolean stop() throws RuntimeException
    {
        if (_state == STATE_STARTED)
        {
            // Cancelling the timer stops future runs; a run already in progress is not
            // interrupted.
            _timer.cancel();
            _timer = null;
            _state = STATE_STOPPED;
            return true;
        }
        return false;
    }

    public int getState()
    {
        return _state;
    }

    public BlockingQueue getQueue()
    {
        return _queue;
    }

    public void returnQueuedFiles()
    {
        _task.returnQueuedFiles();
    }

    public void shrinkCache(File file)
    {
        _task.shrinkCache(file);
    }

}
