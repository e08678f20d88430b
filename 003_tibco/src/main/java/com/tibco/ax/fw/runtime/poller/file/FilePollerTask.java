/*
 * Performs one directory scan per run. It first drops cache entries for paths that are gone or are
 * now directories. It then gathers new or changed files with DirNode and sorts them with
 * FileComparatorByTime. It records each file's modification time under its canonical path and
 * queues the file unless it is already queued. The cache keeps a file from being queued again
 * until its modification time increases. returnQueuedFiles and shrinkCache(File) remove cache
 * entries so files are picked up again. All public methods are synchronized, so consumer calls
 * never interleave with a scan on the non-thread-safe HashMap.
 */
package com.tibco.ax.fw.runtime.poller.file;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class FilePollerTask extends TimerTask
{

    private File _rootDir;

    private FilenameFilter _filter;

    private boolean _recursive;

    private BlockingQueue _queue;

    private BCTrace _trace;

    /**
     * Maps each canonical path to the modification time recorded when it was last queued; it
     * persists across runs.
     */
    private Map<String, Date> _allFilesCache = new HashMap<String, Date>();

    public FilePollerTask(
        File rootDir, FilenameFilter filter, boolean recursive, BlockingQueue queue,
        BCTrace trace)
    {
        _rootDir = rootDir;
        _filter = filter;
        _recursive = recursive;
        _queue = queue;
        _trace = trace;
    }

    public synchronized void run()
    {
        shrinkCache();
        List<File> allFiles = new ArrayList<File>();
        // The visited-directory set is rebuilt each run, while the timestamp cache carries over.
        Set<String> allDirs = new HashSet<String>();
        DirNode node = new DirNode(_rootDir, _filter, _recursive, allFiles, _allFilesCache, allDirs);
        node.check();
        if (allFiles.size() > 0)
        {
            try
            {
                Collections.sort(allFiles, new FileComparatorByTime());
                for (int i = 0; i < allFiles.size(); i++)
                {
                    // The timestamp is cached before the queue check, so a file still waiting in
                    // the queue gets its newer time recorded without being queued twice.
                    _allFilesCache.put(allFiles.get(i).getCanonicalPath(), new Date(allFiles
                        .get(i).lastModified()));
                    if (!_queue.contains(allFiles.get(i)))
                    {
                        // put waits for space in a bounded queue; since run holds this object's
                        // lock, the other synchronized methods wait as well.
                        _queue.put(allFiles.get(i));
                        _trace.debug("File poller detected file of "
                            + allFiles.get(i).getAbsolutePath());
                    }
                }
            }
            catch (Exception ex)
            {
                // An exception ends the loop, and files not yet cached are found again on the next
                // run.
                _trace.trace(BCTraceLevel.ERROR, "Failed when polling files.", ex);
            }
        }
    }

    public synchronized void returnQueuedFiles()
    {
        List remainingFiles = new ArrayList();
        // Empties the queue, then forgets each drained file so the next run detects and queues it
        // again.
        _queue.drainTo(remainingFiles);
        File file = null;
        String filename = null;
        for (int i = 0; i < remainingFiles.size(); i++)
        {
            file = (File) remainingFiles.get(i);
            try
            {
                filename = file.getCanonicalPath();
                if (_allFilesCache.containsKey(filename))
                {
                    _allFilesCache.remove(filename);
                }
            }
            catch (Exception e)
            {
                _trace.trace(BCTraceLevel.ERROR, "Failed to release polled files.", e);
                continue;
            }
        }
    }

    public synchronized void shrinkCache(File file)
    {
        // Nothing to remove from an empty cache.
        if (_allFilesCache.size() < 1)
        {
            return;
        }
        try
        {
            _allFilesCache.remove(file.getCanonicalPath());
        }
        catch (IOException e)
        {
        }
    }

    private void shrinkCache()
    {
        if (_allFilesCache.size() < 1)
        {
            return;
        }
        // Paths are gathered first and removed after the iteration, because removing during the
        // key-set iteration would throw ConcurrentModificationException.
        List<String> temp = new ArrayList<String>();
        Set<String> keySet = _allFilesCache.keySet();
        Iterator<String> it = keySet.iterator();
        String filename = null;
        File file = null;
        while (it.hasNext())
        {
            filename = it.next();
            file = new File(filename);
            // Entries for deleted files, and for paths that are now directories, are dropped, so a
            // file recreated at the same path counts as new.
            if (!file.exists() || file.isDirectory())
            {
                temp.add(filename);
            }
        }
        for (int i = 0; i < temp.size(); i++)
        {
            _allFilesCache.remove(temp.get(i));
        }
    }
}
