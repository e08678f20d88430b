/*
 * Delivers an outbound message either by writing its payload to a file under a configured root
 * folder, or, when the transport's mask option selects custom scripts, by handing message details
 * to a script client and running the script. The constructors call init. In file mode init
 * resolves the root folder, the compress/append/delete flags and the file name, then calls
 * setFileData, which wraps the payload as an InputStream or Reader inside a FileBinds holder
 * according to binary or text mode. send then either evaluates the script or calls writeFile, and
 * turns the outcome into a sync reply handed to the execution controller. The fields mBinds,
 * mMode, mOldMode and mGarbage carry state from setFileData into writeFile and cleanup, so
 * setFileData must run before send.
 */
package com.tibco.ax.fw.runtime.outbound.transport.file;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.transport.file.FILEClient;
import com.tibco.ax.fw.runtime.transport.file.FILEClientImpl;
import com.tibco.ax.fw.runtime.util.ScriptException;
import com.tibco.ax.fw.runtime.util.ScriptInterface;
import com.tibco.ax.fw.runtime.util.UserLogAccessImpl;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class FileTransport extends TransportBase implements RuntimeConstants{
	
    /**
     * Transfer modes; NONE is what mOldMode holds when no earlier binds exist.
     */
    public static final int TEXTMODE = 0;
    public static final int BINMODE = 1;
    public static final int NONE = 2;
    /**
     * Status code put in the reply after a successful write, or after a script that sets no code
     * of its own.
     */
    public static final String SUCCESS = "200";
	
	/**
	 * Becomes the path of the resolved root directory in setRootFolder; writeFile and
	 * getFullFileName prefix file names with it.
	 */
	private String mRoot = "";
	private boolean bCompr = false;
	private boolean bAppend = false;
	private boolean bDelete = false;
	private int mMode = BINMODE;
	/**
	 * Mode of the binds replaced by the latest setFileData call, so writeFile can refuse to switch
	 * between binary and text while appending.
	 */
	private int mOldMode = NONE;
	/**
	 * Non-null only in script mode; send uses it to choose the script path over the file path.
	 */
	private IUploadedFile mScript;
	/**
	 * Holds the named values the script reads and writes, filled by init and read back by send.
	 */
	private FILEClient mFileClient = null;
    
    private FileConfigWrapper mWrapper;
	private FileBinds mBinds;
	/**
	 * Source File queued by askCleanup and deleted by cleanup; send clears it when a write fails.
	 */
	private Object mGarbage;
    
    private OpExecutionController mService;
    private String mExecID;
	
	/**
	 * Leaves the controller and execution ID null, and send uses both to report its reply.
	 */
	public FileTransport(FileConfigWrapper fcw,
						 MessageData data,
						 BCTrace trace)
	{
		init (fcw, data, null, null, trace);
	}
	
	public FileTransport(FileConfigWrapper fcw,
						 MessageData data,
                         OpExecutionController service,
                         String execStateID,
                         BCTrace trace)
	{
        // These assignments are repeated by init with the same values.
        mService = service;
        mExecID = execStateID;
        mWrapper = fcw;
		init (fcw, data, mService, mExecID, trace);
	}
	
	protected void init(FileConfigWrapper fcw, 
						MessageData data, 
						OpExecutionController service,
                        String execStateID,
						BCTrace trace)
	{
        mService = service;
        mExecID = execStateID;
        mWrapper = fcw;
        
        IFileTransport tp = mWrapper.getTransport();
        // Script mode: nothing is written here; the payload and message context are exposed to the
        // script through the client instead.
        if (tp.getMaskOption() == BCIOMaskOption.SCRIPTS) {
            mScript = tp == null?null:tp.getScriptsFile();
            if (mScript == null)
                throw new BCRuntimeException(
                                    "Custom script mode is configured "
                                    + "but no custom script data is available.");
            
            mFileClient = new FILEClientImpl(trace);
            // Participant names and message identifiers go in under fixed keys that the script
            // looks up.
            mFileClient.put("hostName", mWrapper.getMsgCtx().getFromParticipantName());
            mFileClient.put("tpName", mWrapper.getMsgCtx().getToParticipantName());
            mFileClient.put("operationID", mWrapper.getMsgCtx().getOperationID());
            mFileClient.put("transactionID", mWrapper.getMsgCtx().getMessageID());
            mFileClient.put("documentID", mWrapper.getMsgCtx().getDocumentID());
            ((FILEClientImpl)mFileClient).setClientObject(mWrapper.getClientObject());
                        
            // For a reference message the directory and name are stored only if the file exists at
            // this point; send needs both to honour a deleteFileRef request from the script.
            if (data.isMsgAReference()) {
                File ref = new File(data.getMsgReference());
                if (ref.exists()) {
                    String path = ref.getParent();
                    String name = ref.getName();
                    mFileClient.put("srcFilePath", path);
                    mFileClient.put("srcFileName", name);
                }
            } else {
            	// Inline payloads reach the script as the raw message object under dataObj.
            	mFileClient.put("dataObj", data.getMessage());
            } 
            
            if (tp!=null) {
                mFileClient.put("fileURL", tp.getUrl());
            }
            
          //---- to support usage of user log API inside script ----
            MessageContext ctx = mWrapper.getMsgCtx();
            // Wraps the audit handle, context and entry from the message context so the script can
            // write user log entries through logObj.
            UserLogAccessImpl logaccess =
                new UserLogAccessImpl(ctx.getFromParticipant(),
                                      ctx.getToParticipant(),
                                      true,
                                      ctx.getAuditHandle(),
                                      ctx.getAuditContext(),
                                      ctx.getAuditEntry(),
                                      trace);
            mFileClient.put("logObj", logaccess);
            
        } else {
            // Passing true lets a missing root directory be created instead of rejected.
            setRootFolder(fcw.getRootDir(), true);
            setCompress(fcw.isCompress());
            setAppend(fcw.isAppend());
            setDelete(fcw.isDelete());
            // A reference message is read from the file it names; anything else is passed on as
            // the in-memory message object.
            Object din = data.isMsgAReference() ?
                         (Object) new File(data.getMsgReference()) :
                         data.getMessage();
            
            String customname = fcw.getFilename();
            String filename = null;
            
            // A null, blank or "*" configured name falls back to the source name for references,
            // so "*" with reference /in/a.xml gives "a.xml"; for inline data it gives null and a
            // name is generated below.
            if (data.isMsgAReference()) {
                filename = customname == null ||
                           customname.trim().equals("*")||
                           customname.trim().equals("")?
                             ((File)din).getName():
                             customname;
            } else {
                filename = customname == null ||
                           customname.trim().equals("*")||
                           customname.trim().equals("")?
                             null:
                             customname;
            }
            
            if (filename != null)
                filename = MiscUtil.getNormalizedString(filename);
            else {
                // Generated names are the transaction ID plus "_", a timestamp in the pattern
                // below, and ".msg"; a null or empty transaction ID drops the prefix and
                // underscore.
                String tid = mWrapper.getMsgCtx().getTransactionID();
                tid = tid!= null && !"".equals(tid) ? tid+"_":"";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
                String dt = sdf.format(new Date());
                filename = MiscUtil.getNormalizedString(tid +dt +".msg");            
            }
            
            // The message encoding is passed as both source and target, so text mode writes the
            // text in the charset it was read in.
            setFileData(din, filename, data.getEncoding(), data.getEncoding(), fcw.getMode(), trace);
        }
	}
	
    public String getTransportName()
    {
    	return "FILE";
    }

	/**
	 * Throws for a null root, for a missing root when createnew is false, and for a path that
	 * exists but is not a directory; a missing root is otherwise created with its parents.
	 */
	protected void setRootFolder (String root, boolean createnew)
	{
		if (root == null)
			throw new BCRuntimeException("Root folder is empty.");
		
		File tr = new File(root);
		if (createnew == false && !tr.exists())
			throw new BCRuntimeException("Specified root folder does not exist: " + root);
		
		if (tr.exists() && !tr.isDirectory())
			throw new BCRuntimeException("Specified root folder is not a directory: " + root);
		
		if (!tr.exists())
			tr.mkdirs();
		
		// Stores the File's path form, so a trailing separator in the configured value is not
		// kept.
		mRoot = tr.getPath();
	}
	
	protected String getRootFolder()
	{
		return mRoot;
	}
	
	protected void setCompress(boolean compr)
	{
		bCompr = compr;
	}
	
	protected boolean isCompress()
	{
		return bCompr;
	}

	protected void setAppend(boolean append)
	{
		bAppend = append;
	}
	
	protected boolean isAppend()
	{
		return bAppend;
	}
	
	protected void setDelete(boolean delete)
	{
		bDelete = delete;
	}
	
	protected boolean isDelete()
	{
		return bDelete;
	}
	
	/**
	 * Returns null until setFileData has built binds; an empty root yields the bare file name.
	 */
	protected String getFullFileName()
	{
		String root = getRootFolder();
		return mBinds != null?
	           ((root == null?"":root+File.separator)+mBinds.filename):
	           null;
	}
	
	/**
	 * Does nothing unless delete is enabled, so mGarbage stays null and cleanup removes nothing.
	 */
	protected void askCleanup(Object data)
	{
		if (isDelete() == false) return;
		mGarbage = data;
	}
	
	/**
	 * Only a File is ever deleted, and the result of delete is ignored.
	 */
	protected void cleanup()
	{
		if (isDelete() == true && mGarbage instanceof File) {
			((File)mGarbage).delete();
		}
	}
	
	/**
	 * The overloads without encodings or mode default the missing encodings to null and, where the
	 * mode is absent, use BINMODE.
	 */
	protected void setFileData(Object data, String filename, BCTrace trace)
	{
		setFileData(data, filename, null, null, BINMODE, trace);
	}
	
	protected void setFileData(Object data, String filename, int mode, BCTrace trace)
	{
		setFileData(data, filename, null, null, mode, trace);
	}
	
	protected void setFileData(Object data, String filename,
	                           String sourceEnc, int mode, BCTrace trace)
	{
		setFileData(data, filename, sourceEnc, null, mode, trace);
	}
	
	/**
	 * Any earlier binds are replaced without being destroyed, and the incoming object is opened
	 * right away, so a missing source file fails here rather than in send.
	 */
	protected void setFileData(Object data, String filename,
							   String sourceEncoding, String targetEncoding, int mode, BCTrace trace)
	{
		if (data == null)
			throw new BCRuntimeException("No data to send on file transport.");
		
		if (filename == null)
			throw new BCRuntimeException("No filename was specified.");
		
		trace.debug("OB File received payload: " + data.getClass());
        trace.debug("OB File mode: " + (mode==BINMODE ? "binary" : (mode==TEXTMODE ? "text" : "none")));
        trace.debug("OB File src encoding: " + sourceEncoding);
        trace.debug("OB File tgt encoding: " + targetEncoding);
        trace.debug("OB Root folder: " + mRoot);
        trace.debug("OB File name: " + filename);
        
		// The first call records NONE; later calls record the mode the previous binds used.
		mOldMode = (mBinds == null) ? NONE : mMode;
		mMode = mode;
		mBinds = new FileBinds();
		mBinds.filename = filename;
		// Binary mode drops the source encoding, which also makes byte arrays below stay raw
		// bytes.
		mBinds.sourceEncoding = (mMode == BINMODE)?null:sourceEncoding;
		mBinds.targetEncoding = targetEncoding;
		
		try {
			if (data instanceof File) {
				// In binary mode the raw stream is used; in text mode it is wrapped in a reader,
				// decoding with the source encoding or the platform default.
				FileInputStream fis = new FileInputStream((File)data);
				if (mMode == BINMODE)
					mBinds.input = fis;
				else if (mMode == TEXTMODE)
					mBinds.input = mBinds.sourceEncoding == null ?
									(Object)(new InputStreamReader(fis)):
									(Object)(new InputStreamReader(fis, mBinds.sourceEncoding));
				
				// Only File input is queued for deletion. cleanup() runs in send's finally block;
				// a failed write unqueues the file first, so only a delivered source file is
				// removed.
				askCleanup(data);
			}
			else if (data instanceof InputStream) {
				// A caller's stream is used as is, or wrapped in a reader for text mode, and
				// destroy later closes it.
				if (mMode == BINMODE)
					mBinds.input = (InputStream)data;
				else if (mMode == TEXTMODE)
					mBinds.input = mBinds.sourceEncoding == null ?
									(Object)(new InputStreamReader((InputStream)data)):
									(Object)(new InputStreamReader((InputStream)data, mBinds.sourceEncoding));
			}
			else if (data instanceof byte[]) {
				// With no source encoding the bytes are copied as they are; with one they are
				// decoded to a string and the mode is forced to text, so writeFile takes the
				// reader path.
				if (mBinds.sourceEncoding == null) {
					ByteArrayInputStream bis = new ByteArrayInputStream((byte[])data);
					mBinds.input = bis;
				}
				else {
					mMode = TEXTMODE;
					mBinds.input = new StringReader(new String((byte[])data, mBinds.sourceEncoding));
				}
			}
			else if (data instanceof String) {
				// Binary mode encodes the string with the platform default charset.
				if (mMode == BINMODE)
					mBinds.input = new ByteArrayInputStream (((String)data).getBytes());
				else if (mMode == TEXTMODE)
					mBinds.input = new StringReader((String)data);
			}
			else {
				// Releases and clears the binds before rejecting the type, so a later send reports
				// that there is no data.
				if (mBinds != null)
					mBinds.destroy();
				mBinds = null;
				throw new BCRuntimeException("Unsupported outbound datatype on file transport: " 
												+ data.getClass().getName());
			}
		}
		catch (Exception e) {
			trace.error(e);
			throw new BCRuntimeException("Error in setting file to send: " + e.getMessage());
		}
	}

	/**
	 * Failures become error replies rather than exceptions; every path passes a reply to
	 * proceedExecution and then runs cleanup and releases the binds.
	 */
	public void send(BCTrace trace)
	{
		try {
            SyncReply reply = null;
            if (mScript != null) {
                //Execute custom script and send bc status
                // response.
                byte[] scriptBytes = mScript.getContent();
                ScriptInterface scriptHandler = null;
                Class scriptImplClass = null;
                try {
                    try {
                        // Loading the handler by name lets a missing script library surface as a
                        // ScriptException and an error reply.
                        scriptImplClass = Class.forName(
                                "com.tibco.ax.fw.runtime.util.FesiScriptHandler");
                        
                    } catch (ClassNotFoundException e) {
                        throw new ScriptException("FESI Script Library is not installed.");	
                    } catch (NoClassDefFoundError e) {
                        throw new ScriptException("FESI Script Library is not installed.");
                    }
                    scriptHandler =  (ScriptInterface)scriptImplClass.newInstance();
                    // The script bytes are turned into source text with the platform default
                    // charset.
                    scriptHandler.initialize(new String(scriptBytes), null, null);
                    if (mFileClient == null)
                        throw new B2BRuntimeException(
                                "Outbound FILE Transport specified script execution "
                                +"but wrapping object wasn't created.");
                    scriptHandler.evaluate(mFileClient);

                    // The script must set deleteFileRef; when it is true the referenced source
                    // file recorded by init is deleted, and with no recorded name nothing happens.
                    boolean delfile = ((Boolean)mFileClient.get("deleteFileRef")).booleanValue();

                    if (delfile) {
                        String path = (String)mFileClient.get("srcFilePath");
                        String name = (String)mFileClient.get("srcFileName");
                        if (name != null) {
                            File outfile = new File(path, name);
                            if (outfile!=null) {
                                outfile.delete();
                            }
                        }
                    }
                    
                    // A null status code from the script counts as success, with a default message
                    // if it also set none.
                    String code = mFileClient.getUserStatusCode();
                    String msg = mFileClient.getUserStatusMsg();
                    
                    if (code == null) {
                    	code = SUCCESS;
                    	msg = msg==null?"Custom script has been executed successfully.":msg;
                    }
                    
                    //send status
                    reply = mService.createDefaultSyncReply(
                                code,
                                msg,
                                trace);
                } catch (ScriptException e) {
                    trace.error(e);
                    reply = mService.createDefaultErrorSyncReply(
                        "Error during processing custom script: "+e.getMessage(),
                        trace);
                } catch (Exception ex) {
                    trace.error(ex);
                    reply = mService.createDefaultErrorSyncReply(
                        "Error during processing custom script: "+ex.getMessage(),
                        trace);
                }
            } else {
                // This exception goes to the outer catch, which sends an error reply.
                if (mBinds == null)
                    throw new BCRuntimeException("No data to send.");
                try {
                    // writeFile returns the full path actually written, including any added .gz
                    // suffix, which goes into the reply text.
                    String fname = writeFile(trace);
                    reply = mService.createDefaultSyncReply(
                            SUCCESS,
                            "File has been sent: "+fname,
                            trace);
                } catch (Exception ex) {
                    trace.error(ex);
                    // not delivered: cleanup keeps the source file
                    mGarbage = null;
                    
                    reply = mService.createDefaultErrorSyncReply(
                            "Error during sending file: "+ex.getMessage(),
                            trace);
                }
            }
            
            // The reply is handed to the controller for the execution state given at construction.
            mService.proceedExecution(mExecID, 8, reply);
		}
		catch (Exception e) {
			trace.error(e);
            SyncReply reply = mService.createDefaultErrorSyncReply(
                    "Error in sending file: "+e.getMessage(),
                    trace);
            mService.proceedExecution(mExecID, 8, reply);
            // The finally block still runs after this return.
            return;
		}
        finally {
        	// cleanup runs before destroy; the write has already closed the source file's stream
        	// on the success path.
        	cleanup();
        	if (mBinds != null)
        		mBinds.destroy();
        }
	}
	
	/**
	 * Copies mBinds.input to the target file in 5120-unit chunks and returns the file path; every
	 * failure is rethrown with the prefix "Error in creating or writing outbound file: ".
	 */
	protected String writeFile(BCTrace trace)
	{
		try {
			// Appending and compression together are rejected in both modes, even though text mode
			// never compresses.
			if (bAppend && bCompr)
				throw new BCRuntimeException("Cannot append to existing file in compressed format.");
			
			// A mode change is rejected only while appending and only when earlier binds existed.
			if (bAppend && (mOldMode != NONE) & (mOldMode != mMode))
				throw new BCRuntimeException("When appending, BINARY/TEXT mode must not be changed.");
			
			// With root "/out", name "a.bin", binary mode and compression, the path becomes
			// "/out/a.bin.gz"; a name already ending in ".GZ" in any case is left as is.
			String fname = (mRoot==null?"":mRoot) + File.separator + mBinds.filename;
			if (mMode == BINMODE && bCompr && 
				!fname.toLowerCase().endsWith(".gz"))
				fname += ".gz";
			
			if (mMode == BINMODE) {
				byte[] buffer = new byte[5120];
				if (!(mBinds.input instanceof InputStream)) {
				    trace.debug("OB FILE received: " + mBinds.input.getClass().getName());
					throw new BCRuntimeException("Incorrect mode set for input data. " +
                            "Input needs to be byte[], file or input stream in binary mode.");
                }
				// The second FileOutputStream argument opens the file for appending instead of
				// truncating it.
				BufferedOutputStream bos = new BufferedOutputStream(
													new FileOutputStream(fname, bAppend), 5120);
				try {
				OutputStream fout = !bCompr ? (OutputStream)bos :
											  (OutputStream)(new GZIPOutputStream (bos));
				BufferedInputStream bis = new BufferedInputStream((InputStream)mBinds.input);
				int read = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((read = bis.read(buffer)) > 0) {
					fout.write(buffer, 0, read);
				}
				
				// finish writes the gzip trailer before the streams are closed.
				if (fout instanceof GZIPOutputStream)
					((GZIPOutputStream)fout).finish();
				
				fout.close();
				bos.close();
				bis.close();
				} finally {
					// Releases the file handle even when copying throws part way.
					bos.close();
				}
			}
			else if (mMode == TEXTMODE) {
				char[] buffer = new char[5120];
				// Text mode needs a Reader, so a byte stream left from the byte-array branch is
				// rejected here.
				if (!(mBinds.input instanceof Reader))
					throw new BCRuntimeException("Incorrect mode set for input data. " +
												 "Input needs to be a string, file or " + 
												 "input stream in text mode.");
				FileOutputStream fos = new FileOutputStream(fname, bAppend);
				try {
				// A null target encoding writes with the platform default charset.
				OutputStreamWriter osw = mBinds.targetEncoding == null ?
											(new OutputStreamWriter(fos)):
											(new OutputStreamWriter(fos, mBinds.targetEncoding));
				BufferedWriter bw = new BufferedWriter(osw, 5120);
				Reader reader = null;
				if (mBinds.input instanceof InputStreamReader)
					reader = (InputStreamReader)mBinds.input;
				else if (mBinds.input instanceof StringReader)
					reader = (StringReader)mBinds.input;
				// Only the two reader types built by setFileData are expected here.
				BufferedReader br = new BufferedReader(reader);
								
				int read = 0;
				while ((read = br.read(buffer)) > 0) {
					bw.write(buffer, 0, read);
				}
				
				bw.close();
				osw.close();
				br.close();
				} finally {
					// Releases the file handle even when copying throws part way.
					fos.close();
				}
			}
			return fname;
		}
		catch (Exception e) {
			trace.error(e);
			throw new BCRuntimeException("Error in creating or writing outbound file: " + e.getMessage());
		}
	}
	
	/**
	 * Releases the binds for callers that never reach send, whose finally block does the same.
	 */
	public void close() {
		if(mBinds != null)
			mBinds.destroy();
	}
	
	/**
	 * Holds one prepared payload: the target file name, the encodings and the open stream or
	 * reader.
	 */
	protected class FileBinds {
		protected String filename;
		protected String sourceEncoding;
		protected String targetEncoding;
		protected Object input;
		protected boolean ismasked;

		protected void destroy()
		{
			try {
                // In script mode this only clears the enclosing transport's script reference and
                // returns, leaving the fields below untouched.
                if (mScript!=null) {
                    mScript = null;
                    return;
                }
                filename = null;
                sourceEncoding = null;
                targetEncoding = null;
                ismasked = false;
                // Closing the input also closes the caller's stream or the source file it wraps.
                if (input!=null) {
                    if (input instanceof InputStream)
                        ((InputStream)input).close();
                    else if (input instanceof Reader)
                        ((Reader)input).close();
                }
                input = null;
			}
			catch (Exception e) { }
		}
	}
}
