package com.tibco.ax.fw.util;

/**
 * INTStreamUtils.sCleanupStream calls delete() after close() on any InputStream that also
 * implements this interface.
 */
public interface INTStream {
	public String getFileName();

	public boolean isSwitchedToFile();

    /**
     * Delete the INTStream resources. For INTStreams stored in temp files,
     * their temp files will be deleted.
     */
    public void delete() throws Exception;

}
