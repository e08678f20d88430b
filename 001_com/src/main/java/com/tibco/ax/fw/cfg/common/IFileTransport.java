package com.tibco.ax.fw.cfg.common;

/**
 * These are a channel's file transport settings: the monitored directory, the polling interval in
 * milliseconds, deletion after queueing, the filename mask, the error directory, and the script
 * file and engine. The delete getter and setter are named getDeleteFileFlag and setDeleteFlag, so
 * JavaBeans introspection treats them as two separate one-way properties. setScriptsFile and
 * setScriptsEngine lack the public modifier, but interface methods are public regardless.
 */
public interface IFileTransport extends IChannelInfo
{
	/**
	 * These are routing property keys for a file message: size, file name and the large-message
	 * flag, all under public.routing.file.message.
	 */
	public static final String ROUTING_MSG_SIZE = "public.routing.file.message.size";
	public static final String ROUTING_MSG_FILENAME = "public.routing.file.message.filename";
	public static final String ROUTING_MSG_ISLARGE = "public.routing.file.message.islarge";
	/**
	 * The protocol key sits directly under public.routing.file, outside the message group.
	 */
	public static final String ROUTING_PROTOCOL = "public.routing.file.protocol";

	/**
	 * Returns the directory from which the file transport monitors files for changes.
	 * 
	 * @return The name of the directory to monitor.
	 */
	public String getDirToMonitor();

	/**
	 * Sets the name of the directory to use when looking for new files to put on queue
	 * 
	 * @param dirToMonitor
	 *            The name of the directory to monitor for new files to queue
	 */
	public void setDirToMonitor(String dirToMonitor);

	/**
	 * Gets the length of time (in milliseconds) to wait between successive scans of the directory
	 * for changes.
	 * 
	 * @return the length of time (in milliseconds) to wait between scans.
	 */
	public long getPollingInterval();

	/**
	 * Sets the length of time (in milliseconds) to wait between successive scans of the directory
	 * for changes.
	 * 
	 * @param pollingInterval
	 *            the length of time (in milliseconds) to wait between scans.
	 */
	public void setPollingInterval(long pollingInterval);

	/**
	 * Gets whether the file transport should delete files after they have been successfully queued
	 * 
	 * @return if true then the file is deleted else false.
	 */
	public boolean getDeleteFileFlag();

	/**
	 * Sets whether the file transport should delete files after they have been successfully queued
	 * 
	 * @param needsDeleting
	 *            true then the file is deleted else leave it be
	 */
	public void setDeleteFlag(boolean needsDeleting);

	/**
	 * Gets the mask option which is used to determine what filename mask to use to select files
	 * from the monitored directory to be queued.
	 * 
	 * @return a BCIOMaskOption
	 */
	public BCIOMaskOption getMaskOption();

	/**
	 * Sets the mask option which is used to determine what filename mask to use to select files
	 * from the monitored directory to be queued.
	 * 
	 * @param opt
	 *            a BCIOMaskOption
	 */
	public void setMaskOption(BCIOMaskOption opt);

	/**
	 * Gets the UploadedFile which stores the binary data of the file to be used as the script for
	 * this enterprise
	 * 
	 */
	public IUploadedFile getScriptsFile();

	/**
	 * Sets the UploadedFile to be used for the scripts for this enterprise
	 * 
	 * @param file
	 *            The file object
	 */
	void setScriptsFile(IUploadedFile file);

	/**
	 * Returns the scripts engine used for this channel's file transport
	 * 
	 * @return the BCScriptEngineConstant object
	 */
	public BCScriptEngineConstant getScriptsEngine();

	/**
	 * Set the scripts engine used by this channel's file transport.
	 * 
	 * @param engine
	 *            the selected scripts engine
	 */
	void setScriptsEngine(BCScriptEngineConstant engine);

	/**
	 * Gets the File Mask Properties of the given FileTransport.
	 * 
	 * @return String - The File Mask Properties.
	 */
	public abstract String getFileMaskProperties();

	/**
	 * Sets the File Mask Properties of the given FileTransport.
	 * 
	 * @param fileMaskProperties
	 *            the fileMaskProperties to set
	 */
	public abstract void setFileMaskProperties(String fileMaskProperties);

	/**
	 * @return the errorDir
	 */
	public abstract String getErrorDir();

	/**
	 * @param errorDir
	 *            the errorDir to set
	 */
	public abstract void setErrorDir(String errorDir);

	/*
	 * Should the file transport ignore the current files in the working directory.
	 */
	public abstract void setIgnoreCurrentFiles(boolean ignoreCurrentFiles);

	/**
	 * @see #setIgnoreCurrentFiles(boolean)
	 */
	public abstract boolean getIgnoreCurrentFiles();
}
