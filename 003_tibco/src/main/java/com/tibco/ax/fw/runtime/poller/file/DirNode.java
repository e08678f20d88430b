/*
 * Walks a directory tree and adds to a shared list each file that is new or has a later
 * modification time than its cached timestamp. The file list, timestamp cache and
 * visited-directory set belong to the caller and are filled in place. Each subdirectory gets its
 * own DirNode, which shares those collections.
 */
package com.tibco.ax.fw.runtime.poller.file;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.DirectoryFileFilter;

public class DirNode {

    private File _parent;
    private FilenameFilter _filter;
    private boolean _recursive;
    private List<File> _allFiles;
    private Map<String, Date> _allFilesCache;
    private Set<String> _allDirs;

    /**
     * Keeps references to the caller's collections, so results appear directly in allFiles and
     * allDirs.
     */
    public DirNode(File parent, FilenameFilter filter, boolean recursive,
        List<File> allFiles, Map<String, Date> allFilesCache, Set<String> allDirs) {
        _parent = parent;
        _filter = filter;
        _recursive = recursive;
        _allFiles = allFiles;
        _allFilesCache = allFilesCache;
        _allDirs = allDirs;
    }

    public void check() {
        if (_parent == null
            || !_parent.isDirectory()) {
            return;
        }
        File[] files = null;
        if (_filter != null) {
            // The filter applies only to file selection; subdirectories are listed separately
            // below, so recursion ignores it.
            files = _parent.listFiles(_filter);
        } else {
            files = _parent.listFiles();
        }

        File[] dirs = _parent.listFiles((java.io.FileFilter) DirectoryFileFilter.INSTANCE);
        // listFiles returns null on an I/O error, which is treated here as an empty directory.
        if (files == null) files = new File[0];
        if (dirs == null) dirs = new File[0];
        String filename = null;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                try {
                    filename = files[i].getCanonicalPath();
                    if (_allFilesCache.containsKey(filename)) {
                        // Example: if /in/a.txt is cached at 1000, lastModified 1000 skips the
                        // file and 2000 adds it; an equal time never re-adds it.
                        if (files[i].lastModified() > _allFilesCache.get(filename).getTime()) {
                            _allFiles.add(files[i]);
                        }
                    } else {
                        _allFiles.add(files[i]);
                    }
                } catch (IOException e) {
                    // A file whose canonical path cannot be resolved is skipped for this pass.
                    continue;
                }
            }
        }

        if (_recursive) {
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].exists()) {
                    try {
                        String dirName = dirs[i].getCanonicalPath();
                        // Canonical paths catch a directory reached twice, such as through a link,
                        // so it is walked only once.
                        if (_allDirs.contains(dirName)) {
                            // already visited; skip this one but keep checking its siblings
                            continue;
                        } else {
                            _allDirs.add(dirName);
                            DirNode dirNode = new DirNode(dirs[i], _filter, _recursive,
                                _allFiles, _allFilesCache, _allDirs);
                            dirNode.check();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
