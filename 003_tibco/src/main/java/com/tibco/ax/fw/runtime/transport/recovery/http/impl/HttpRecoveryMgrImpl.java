/*
 * Resumable HTTP transfers are managed by keeping per-recovery-ID state as serialized files in the
 * recovery directory. On the sending side, checkout splits the request into headers and body. When
 * an ID is available, it loads the stored state and asks the peer for an offset with a GET to
 * /Recovery over the same socket. It then rewrites the headers with Content-Range and drops the
 * bytes the peer already has. On the receiving side, checkin answers advisory requests, checks
 * ranged resumes or resets plain requests, and sets the shared ri and paramSet fields that process
 * and complete rely on, so checkin must run first.
 */
package com.tibco.ax.fw.runtime.transport.recovery.http.impl;

import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.outbound.transport.http.HeaderBody;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpUtilities;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoverable;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryInfo;
import com.tibco.ax.fw.runtime.transport.recovery.IntegrityInfo;
import com.tibco.ax.fw.runtime.transport.recovery.ParamSet;
import com.tibco.ax.fw.runtime.transport.recovery.PeerAdvisory;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryException;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.runtime.transport.recovery.Utils;
import com.tibco.ax.fw.runtime.transport.recovery.event.MarkEvent;
import com.tibco.ax.fw.runtime.transport.recovery.http.HttpInboundParamSet;
import com.tibco.ax.fw.runtime.transport.recovery.http.HttpOutboundParamSet;
import com.tibco.ax.fw.runtime.transport.recovery.http.IHttpRecoveryInfo;
import com.tibco.ax.fw.runtime.transport.recovery.http.IHttpRecoveryMgr;
import com.tibco.ax.fw.runtime.transport.recovery.impl.RecoveryInfoImpl;
import com.tibco.ax.fw.runtime.transport.recovery.impl.RecoveryMgrImpl;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpRecoveryMgrImpl extends RecoveryMgrImpl implements IHttpRecoveryMgr {
	private TransportBase transp;
	private TransportConfigWrapper wrapper;
	private Socket sock;
	private IRecoverable sListener;	
	/**
	 * True when built from an IRecoverable (receiving side); fetchInfo uses it to pick the "I" or
	 * "O" file prefix.
	 */
	private boolean inbound;
	private ParamSet paramSet;
	/**
	 * Recovery info for the current transfer, set by checkout, checkin or createRecoveryAdvisory
	 * and then used by update, process, complete and fail.
	 */
	private HttpRecoveryInfoImpl ri;

	//this is initialised and used when this object is called from the
	//client side and is irrelevant to server processing.
	private transient long offset = 0;	

	public HttpRecoveryMgrImpl() {
		
	}
	
	public HttpRecoveryMgrImpl(TransportBase tb) {
		this.transp = tb;
		this.inbound = false;
	}
	public HttpRecoveryMgrImpl(IRecoverable tb) {
		this.sListener = tb;
		this.inbound = true;		
	}
	
	/**
	 * Returns the info to send; when recovery is off, there is no ID, or the message is a
	 * management message, the temporary split headers and payload are returned unchanged.
	 */
	public IHttpRecoveryInfo checkout(ParamSet paramSet) {		
		
		HttpOutboundParamSet ps = (HttpOutboundParamSet)paramSet;
		this.wrapper = ps.getWrapper();
		String id = null;
		try {
			HttpRecoveryInfoImpl tempri = new HttpRecoveryInfoImpl(id, "noId", false);
			
			//cope with empty entity
			byte[] headers = ps.getHeaders();
			// Separate headers mean the post data is the body alone; otherwise the post data holds
			// the whole entity and is split here.
			if (headers != null && headers.length != 0) {
				tempri.setDescriptor(ps.getHeaders());
				tempri.setPayload(ps.getPostData());
			} else {
				HeaderBody hb = HttpUtilities.splitHeaderBody(ps.getPostData());
				tempri.setDescriptor(hb.getHeader());
				tempri.setPayload(hb.getBody());
				
			}

			if (!isEnabledOut() || wrapper.isMgmtMsg() ) {
				if (!wrapper.isMgmtMsg() )
					debug("No recovery procedures required...");
				return tempri;
			}

			RecoveryIdentifier recid = transp.getRecoveryID();
			id = recid != null ? recid.getId() : null ;			
			if (id == null) {
				debug("Skipping recovery procedures: recovery identifier unavailable or not requested");				
				return tempri;
			}
			// Registration is undone by fail or by deleteInfo once the transfer completes.
			this.register(id);	

			this.sock = ps.getSocket();
			//retrieve last info
			this.ri = fetchInfo(id);
			ri.setDescriptor(tempri.getDescriptor());
			ri.setPayload(tempri.getPayload());
			ri.setExtraInfo(recid.getExtraInfo());

			if (ri == null)
				return null;
			// New info means no earlier attempt for this ID, so there is nothing to ask the peer.
			if (ri.isNew()) {
				// nothing to do				
				return ri;
			}

			// Connecting: request recovery data
			//don't conflate producer with consumer advice
			ri.updateProducerEvent(new PeerAdvisory(0, transp.getAdvisory()));			
			// Gives offset 0 when the peer answers non-200 or sends no Offset header, which leaves
			// the request unchanged.
			PeerAdvisory peeradv = sendRecoveryRequest(id, ps.getTargetApp());
			//separate consumer and producer advice
			ri.updateConsumerEvent(peeradv);
			this.offset = peeradv.getOffset();
			//calculate new headers and entity based on the peer advice				
            //(calcOut does nothing when the offset is zero)
            calcOut();
			return ri;
		} catch (Exception e) {
			throw new RecoveryException("Cannot checkout recovery info", e);
		} finally {			
			this.transp.clearAdvisory();
			if (ri != null && ri.isPersistent()) {
				
				MessageContext ctx = wrapper.getMessageContext();
				String mid = ctx != null ? ctx.getMessageID() : null;
				ri.setTransactionId(mid);			
				this.ri.addRecoveryHeader(id);				
				saveInfo(ri);				
			}						
		}
		
	}
	/**
	 * Returns null when inbound recovery is off or the ID is missing; otherwise handles one of
	 * three cases: advisory request, ranged resume, or plain request.
	 */
	public IHttpRecoveryInfo checkin(ParamSet paramSet) {	
		
		if (!isEnabledIn())
			return null;

		HttpInboundParamSet ps = (HttpInboundParamSet)paramSet;
		Map h = ps.getHeaders();
		boolean isrecoveryReq = "/Recovery".equals(ps.getCmd());
		String ranges = (String)h.get("Content-Range");
		String id = ps.getId();
		this.paramSet = paramSet;
		try {
	
			if (id == null) 				
				return null;

			// Replies 200 with headers RecoveryID and Offset set to the stored restore point; the
			// returned info is only flagged as a reply.
			if (isrecoveryReq) {
				//this is message is asking for a recovery advice
				PeerAdvisory adv = createRecoveryAdvisory(id);
				Map map = new HashMap();
				map.put("RecoveryID", id);
				map.put("Offset", adv.getOffset());
								
				ps.getResponder().sendAdvisory(200, adv.getAdvisory(), map);
				
				this.ri = (HttpRecoveryInfoImpl)adv.getInfo();
				ri.setReply(true);

				// -1 marks the expected length as unknown.
				maybeInitNew(id, ps.getTempDir(), -1);
				return ri; //irrelevant
			}else if (ranges!= null) {
				//this is simply not a normal message
				ri = fetchInfo(id);
				long from = 0;
				long to = 0;
				long total = 0;
				String totals = null;
				String froms = null;
				String tos = null;
				// Each character of "bytes " is a delimiter; e.g. "bytes 2-6/7" gives token
				// "2-6/7", so from=2, to=6, total=7, and "bytes 2-/" takes the "-/" branch with to
				// and total -1.
				StringTokenizer st = new StringTokenizer(ranges.trim(), "bytes ");
				StringTokenizer slashTokens = new StringTokenizer(st.nextToken(), "/");
				String nums = slashTokens.nextToken();
				StringTokenizer dashTokens = new StringTokenizer(nums, "-");
				froms = dashTokens.nextToken();
				if (ranges.endsWith("-/")) {
					totals = "-1";
					tos = "-1";
				} else {
					totals = slashTokens.nextToken();
					tos = dashTokens.nextToken();
				}
				from = froms.equals("") ? 0 : Long.parseLong(froms);
				to = tos.equals("") ? 0 : Long.parseLong(tos);
				total = totals.equals("") ? 0 : Long.parseLong(totals);			
				debug(id, "Received ranges: ["+from+" - "+(to==-1?"??":Long.valueOf(to))+" of "+(total==-1?"??":Long.valueOf(total))+"]");
				maybeInitNew(id, ps.getTempDir(), total);
				if (ri.isNew()) {
					File file = createFile(id, ps.getTempDir(), true);
					ri.setFileName(file.getCanonicalPath());		
				}
				//compare our restore point with the given range
				long pos = ri.getMarker().getRestorePoint();
				// The resumed range must start exactly at the stored restore point; e.g. stored
				// 1000 but from=1200 is rejected.
				if (pos != from) {
					throw new RecoveryException("Client attempting to recover at a non-contiguous restore point: " + pos +" <==>" +from);
				}
			} else  {
                String length = (String)h.get("Content-Length");
                long len = length == null ? -1 : Long.parseLong(length.trim());
                
				ri = fetchInfo(id);
				// A plain request for an ID with stored state resets the mark to absolute 0, so
				// the data is received from the start; Content-Length is -1 when absent.
				if (!ri.isNew()) {
                    //probably a complete new request, restart afresh
                    update(0,false,null);
                }
                
				maybeInitNew(id, ps.getTempDir(), len);				
			}
			return ri;
			
		} catch (Exception e) {
			
			throw new RecoveryException("Error during recovery checkin for id '" +id+"'", e);
		} 
	}

	/**
	 * Existing info only gets its expected length updated here, without a save; new info gets a
	 * truncated temp file and is saved at once.
	 */
	private void maybeInitNew(String id, File dir, long len) throws Exception {
		if (!ri.isNew()) {
			//fallthrough
			ri.setExpectedLength(len);			
			return;
		}
		//create new
		File tfile = createFile(id, dir, true);
		ri.setFileName(tfile.getCanonicalPath());			
		ri.setExpectedLength(len);			
		// Save reference info
		this.saveInfo(this.ri);
	}
	/**
	 * The file name is the encoded ID with "tmp"; any failure, including a failed delete, becomes
	 * a RecoveryException.
	 */
	private File createFile(String id, File dir, boolean truncate) {
		try {
			//when truncating, an existing temp file for the same recovery ID is deleted and recreated
            String file = Utils.getEncodedFilename(id, "tmp");
            File tmpfile = new File(dir, file);
			if (truncate && tmpfile.exists() && !tmpfile.delete())
				throw new Exception("Couldn't truncate payload file");
			tmpfile.createNewFile();
			return tmpfile;
		} catch (Exception e) {
			throw new RecoveryException("File could not be created: "+e.getMessage(), e);
		}
		
	}
    
	/**
	 * Records a timestamped mark and saves the info immediately; process passes byte counts since
	 * the last mark as relative, and checkin passes absolute 0 to reset. Exceptions are only
	 * rethrown while ri is set.
	 */
	public void update(long pos, boolean relative, IntegrityInfo ii ) {
		try {
			MarkEvent me = new MarkEvent(Calendar.getInstance(), pos, relative, "Marked", ii);
			this.ri.mark(me);
			this.saveInfo(ri);
		} catch (Exception e) {
			if (ri != null)
			throw new RecoveryException(
					"Failed to update RecoveryInfoImpl for id '" + ri.getOrigId()+"'", e);
		}
	}
	
	/**
	 * Appends the inbound stream to the payload file, from the current restore point, with
	 * periodic persisted marks so an interrupted transfer can resume from the last mark.
	 */
	public File process() {
		
		//keep existing, append new payload chunks		
		RandomAccessFile raf = null;
		try {
			HttpInboundParamSet ps = (HttpInboundParamSet)this.paramSet;

			// Marks are taken at least every 1 MiB, or every 1/200 of the expected length if
			// larger; e.g. 400,000,000 bytes gives 2,000,000, and unknown (-1) gives 1,048,576.
			long markerSize = Math.max(ri.getExpectedLength()/200, 1048576L);

			byte[] buffer = new byte[65536];
			boolean unknownLength = ri.getExpectedLength() == -1;
			// Bytes still owed: e.g. expected 10,000,000 with restore point 4,000,000 gives
			// 6,000,000; for unknown length this is only the first read size.
			long exp = unknownLength ? (long) buffer.length : ri.getExpectedLength() - ri.getMarker().getRestorePoint();
			raf = ri.getPayloadFileAsRAF();
			InputStream is = ps.getIs();
			BufferedInputStream bis = new BufferedInputStream(is);
			int read;
			long totalRecoveredLength = 0;
			long currentLengthSinceLastMarker = 0;
			long maxread = (long) (int)Math.min(buffer.length, exp);
			
			while((read=bis.read(buffer, 0, (int)maxread)) != -1) {
				raf.write(buffer, 0, read);
				currentLengthSinceLastMarker += read;
				// For known lengths each read is capped at what remains, and the loop stops once
				// the cap reaches 0 instead of waiting for end of stream.
				maxread = unknownLength ? (long)buffer.length : (long)(int)Math.min(buffer.length, exp-totalRecoveredLength-currentLengthSinceLastMarker);
				if (maxread<=0)
					break;
				// Once more than markerSize bytes arrive since the last mark, they are saved as a
				// relative mark and added to the running total.
				if (currentLengthSinceLastMarker> markerSize) {
					this.update(currentLengthSinceLastMarker, true, null );
					totalRecoveredLength += currentLengthSinceLastMarker;
					currentLengthSinceLastMarker = 0;
				}
			}
			
			long fullSize = totalRecoveredLength + currentLengthSinceLastMarker;
			// A known-length transfer must deliver exactly the remaining bytes; a shortfall
			// throws, leaving the info at its last saved mark.
			if (!unknownLength && fullSize != exp ) {
				throw new Exception("Incomplete transfer: Received: "+fullSize+", Expected: "+exp+" bytes");
			}
			// With no declared length, the expected length becomes the restore point plus the
			// bytes received in this run.
			if (unknownLength)
				ri.setExpectedLength(ri.getMarker().getRestorePoint() + fullSize);
			// The info file is removed before the payload file is returned.
			this.complete();

			debug(ri.getOrigId(), "Total data fetched in this run: " + fullSize +" bytes.");

			return ri.getPayloadFile();
        } catch (Exception e) {
            throw new RecoveryException("Couldn't process data for '"+ri.getOrigId()+"': " + e.getMessage(), e);
		} finally {
            try {
                raf.close();
            } catch (Exception e) {
            }
		}
	}
	/**
	 * Deletes the info file and unregisters the ID, except for management messages; wrapper is set
	 * only by checkout, so it is null on the receiving side.
	 */
	public void complete() {
		if (wrapper==null || !wrapper.isMgmtMsg() )
			deleteInfo(this.ri);
	}
	/**
	 * Only unregisters the ID; the saved info stays on disk so a later attempt can resume.
	 */
	public void fail() {		
		String id = this.ri == null ? null : this.ri.getOrigId();
		if (id != null) {
			this.unregister(id);		
		}
	}
	/**
	 * With a non-empty descriptor, the headers are rewritten and the payload skipped; otherwise
	 * the payload still holds the whole entity and is split first.
	 */
	private void calcOut() throws Exception {
		if (this.offset == 0) return;//nothing to do
		byte[] desc = (byte[])ri.getDescriptor();
		if (desc != null && desc.length > 0) {
			updateDescriptor();
			updatePayload();
		} else {
			//try to recompute the descriptor
			updateEntity();	
		}		
	}
	/**
	 * Rewrites the stored headers for a resume at offset; e.g. Content-Length 7 and offset 2 add
	 * "Content-Range: bytes 2-6/7" and change the length to 5. If the length is at most the
	 * offset, offset is reset to 0 and the headers stay as they were, so updatePayload skips
	 * nothing.
	 */
	private void updateDescriptor() throws Exception {
		String header = new String((byte[])ri.getDescriptor(), "ASCII");
		header = header.trim();
		StringTokenizer st = new StringTokenizer(header,"\r\n");
		StringBuffer sb = new StringBuffer();
		boolean lenSet = false;
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			// Matches any line containing "content-length" in any case; every digit run in that
			// line is replaced with the new length.
			if (line.toLowerCase().indexOf("content-length") >=0) {		
				long len = Long.parseLong(line.substring(line.indexOf(":")+1).trim());
				if (len >= 0 && len <= this.offset) { this.offset = 0; return; }
				if (len < 0) continue;
				sb.append("Content-Range: bytes "+offset+"-"+(len-1)+"/"+len+"\r\n");
				line = line.replaceAll("\\d+", Long.toString(len-offset));// replace old len with updated len
				lenSet = true;
			}
			sb.append(line+"\r\n");
		}
		// With no length header, an open-ended "bytes offset-/" range is sent, which checkin
		// treats as unknown length and total.
		if (!lenSet)
			sb.append("Content-Range: bytes "+offset+"-/"+"\r\n");
		//e.g.
		//Content-Length: 7
		//Content-Range: bytes 2-3/7
		sb.append("\r\n"); //last terminator
		ri.setDescriptor(sb.toString().getBytes("ASCII"));		 
	}
	/**
	 * A byte array is replaced by its tail after offset, a BufferedFileInputStream is repositioned
	 * offset bytes ahead, and another InputStream is skipped forward.
	 */
	private void updatePayload() throws Exception {
		Object payload = ri.getPayload();
		if (payload instanceof byte[]) {
			byte[] payloadBytes = (byte[])payload;		
			
			byte[] newPayload = new byte[payloadBytes.length-(int)this.offset];
			System.arraycopy(payloadBytes, (int)this.offset, newPayload, 0, payloadBytes.length-(int)this.offset);
			ri.setPayload(newPayload);
		} else if (payload instanceof BufferedFileInputStream) {
			BufferedFileInputStream bfis = (BufferedFileInputStream) payload;
			bfis.reset(bfis.getPosition()+this.offset);		
		} else if (payload instanceof InputStream) {
			InputStream fis = (InputStream) payload;
			long toSkip = offset;
			// skip may return 0 before end of stream, so a single read is tried; end of stream
			// before the offset is reached throws.
			while (toSkip > 0) {
				long n = fis.skip(toSkip);
				if (n <= 0) {
					if (fis.read() == -1)
						throw new Exception("Payload shorter than offset " + offset);
					n = 1;
				}
				toSkip -= n;
			}
		}
	}
	/**
	 * Used when no separate headers were stored: the payload is split into headers and body before
	 * both are adjusted.
	 */
	private void updateEntity() throws Exception {
		HeaderBody hb = HttpUtilities.splitHeaderBody(ri.getPayload());
		ri.setDescriptor(hb.getHeader());
		ri.setPayload(hb.getBody());
		updateDescriptor();
		updatePayload();		
	}

	protected boolean infoExists(boolean outbound, String rid) {
		return rid != null && fileInfo(outbound, rid).exists();    	
	}
	/**
	 * Returns null for a null ID, a missing file, or any load failure; loadInfo itself removes a
	 * damaged file.
	 */
	protected IRecoveryInfo getInfoByRecoveryId(boolean outbound, String rid) {
		if (rid == null) return null;
		File infoFile = fileInfo(outbound, rid);
        String id = infoFile.getName();
		HttpRecoveryInfoImpl ri = null;
		try {			
			if (infoFile.exists()) {
				ri = loadInfo(id, rid);
				debug(rid, "Retrieved info");
			}
        } catch (Exception e) {
        }
        return ri;
	}
    
	/**
	 * The "O" or "I" prefix keeps outbound and inbound state for the same ID in separate files;
	 * the agent name is part of the encoded name.
	 */
	private File fileInfo(boolean outbound, String rid) {
		String drid = Utils.getEncodedFilename(rid, getAgentName(), null);
		String id = (outbound ? "O" : "I") + drid;
		return new File(recoverydir, id);
	}
	
	/**
	 * The side is taken from inbound; a loaded info is no longer new, and a missing one is created
	 * new with this agent's name.
	 */
	private HttpRecoveryInfoImpl fetchInfo(String rid) throws Exception {
        if (rid == null) throw new Exception("No recovery ID");

		File infoFile = fileInfo(!inbound, rid);
        String id = infoFile.getName();    
        HttpRecoveryInfoImpl ri = null;        
        try {

			if (infoFile.exists()) {
				ri = loadInfo(id, rid);
				debug(rid, "Retrieved info");
			}
            if (ri==null) {
                ri = new HttpRecoveryInfoImpl(id, rid);
				ri.setAgent(getAgentName());
                debug(rid, "Created info");
			} 
			return ri;
        } catch (Exception e) {                
                throw e;
        }                
	}

	
	/**
	 * Reads under infoLock; a missing file gives null, and a file that fails to deserialize is
	 * deleted and treated as missing, but a failed delete throws.
	 */
	private HttpRecoveryInfoImpl loadInfo(String id, String orig) {
		HttpRecoveryInfoImpl ri = null;
		File rinfo = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ObjectInputStream ois = null;
		Exception failEx = null;
		boolean success = true;		
		synchronized(infoLock) {			
			try {
				rinfo = new File(recoverydir, id);
				if (!rinfo.exists())
					 return null;
					
				fis = new FileInputStream(rinfo);
				bis = new BufferedInputStream(fis);
				ois = new ObjectInputStream(bis);
				ri = (HttpRecoveryInfoImpl)ois.readObject();
				ri.setNew(false);//its no longer new
				return ri;
			} catch (Exception e) {
				failEx = e;
				success = false;
				return null;	
			} finally {
	    		try {
					if (ois != null) ois.close();
					if (bis != null) bis.close();
					if (fis != null) fis.close();
			    } catch (Exception e) {}
				//if there were any exceptions, we treat this info
				//gracefully as missing and remove the damaged file.

				//however, we can't ignore if we can't delete the 
				//broken file, or else some external process will
				//use it
			    if(!success && rinfo != null){
			    	if (!rinfo.delete())
				    	throw new RecoveryException("Unable to remove damaged RecoveryInfo for id '"+orig+"'", failEx);
			    	else
			    		debug("Removed damaged RecoveryInfo for id '"+orig+"'");
			    }
			}
		}
		
	}

	/**
	 * Overwrites the file named by the info's ID under infoLock; a null info is ignored.
	 */
	private void saveInfo(RecoveryInfoImpl info) {

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {			
			if (info == null) return;
			synchronized(infoLock) {
								
				File rinfo = new File(recoverydir, info.getId());			
				fos = new FileOutputStream(rinfo);
				bos = new BufferedOutputStream(fos, 2048);
				oos = new ObjectOutputStream(bos);
				oos.writeObject(info);
				oos.flush();
							
				oos.close();
				bos.flush();
				bos.close();
				fos.flush();
				fos.close();
				
			}
		} catch (Exception e) {
			throw new RecoveryException(
					"Unable to save RecoveryInfoImpl for id '" + info.getOrigId()+"'", e);
		} finally {
			try { if (oos != null) oos.close(); } catch (Exception e) {}
			try { if (bos != null) bos.close(); } catch (Exception e) {}
			try { if (fos != null) fos.close(); } catch (Exception e) {}
		}
	}	
	/**
	 * A failed delete is only logged; the ID is unregistered either way.
	 */
	private void deleteInfo(RecoveryInfoImpl info) {
		if (info == null) return;
		synchronized(infoLock) {		
			File rinfo = new File(recoverydir, info.getId());			
			if (rinfo.exists()) 
				if (rinfo.delete())
					debug(info.getOrigId(), "Deleted info");
				else
					debug(info.getOrigId(), "Couldn't delete info: "+rinfo.getAbsolutePath());
		}
		unregister(info.getOrigId());
	}	
	
	/**
	 * Sends a GET request demanding a recovery advisory in the advisory field
	 * @param id the recovery id
	 * @param target the target application, or null
	 * @return the advisory
	 * @throws Exception if an I/O error occurs
	 */
	private PeerAdvisory sendRecoveryRequest(String id, String target) throws Exception {

		// HttpClient is built over a ConnMgr given the transfer's socket; the request goes to
		// "/Recovery", or e.g. "/app/Recovery" for target "app".
		debug(id, "Requesting recovery advisory");
		HttpClient client = new HttpClient(new ConnMgr(sock));
		String uri = target == null ? "/Recovery" : "/"+target+"/Recovery";		
		HttpMethod method = new GetMethod(uri);
		method.addRequestHeader("RecoveryID", id);
		int status = client.executeMethod(method);
		if (status != 200) 
			return new PeerAdvisory(0, "Unkown position", null);
		
		Header offsetHeader = method.getResponseHeader("Offset");		
		if (offsetHeader == null) 
			return new PeerAdvisory(0, "Unkown position", null);

		String msg = method.getStatusText();
		// A non-numeric Offset value throws, and checkout wraps that in a RecoveryException.
		long offsetValue = offsetHeader == null ? -1 : Long.parseLong(offsetHeader.getValue());
		
		PeerAdvisory ra = (offsetHeader == null ? null : new PeerAdvisory(offsetValue, msg, null));
		if (ra != null) {
			debug(id, "Received recovery advisory with offset: " + offsetValue + ", comment: " + msg);
		}
		
		return ra;
	}		
	/**
	 * Advises resuming from the stored restore point; any failure gives an offset 0 advisory with
	 * no info, and the finally block saves ri whenever it is set.
	 */
	private PeerAdvisory createRecoveryAdvisory(String id) {
		try {			
			ri = fetchInfo(id);
			PeerAdvisory pa = new PeerAdvisory(ri.getMarker().getRestorePoint(), "Advise recovery from position", ri);
			ri.updateConsumerEvent(pa);
			return pa;
		} catch (Exception e) {							
			return new PeerAdvisory(0, "Unkown position", null);
		}
		finally {			
            //always save the info even if it is not reusable.
            //we still need the updated values
			if (ri != null) {	
				saveInfo(ri);
			}
		} 		
	}		
	
}
