package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.auth.LdapAuthHelper;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.transport.JMSSerializableMsg;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.INTStream;
import com.tibco.ax.tcm.service.ISServiceUserManager;
import com.tibco.ax.tcm.share.common.user.SServiceUserManagerFactory;
import com.tibco.pe.plugin.PluginProperties;
import com.tibco.plugin.share.ByteBuffer;
import com.tibco.tibrv.TibrvMsg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class is a place where all the common utilities are defined.
 */
public class RuntimeUtils implements RuntimeConstants, BCConstants {


	public static String sMaptoRtBoTrType(BCTransportType configTrType) {
		String rtTrType = null;
		if (configTrType.equals(BCTransportType.FILE)) {
			rtTrType = "FILE";
		} else if (configTrType.equals(BCTransportType.JMS)) {
			rtTrType = "JMS";
		}else {
			rtTrType = "RV";

		}
		return rtTrType;
	}
	public static Object sReadFileBasedOnEncoding(String file, String encoding)
	throws IOException {
		if (encoding != null && encoding.equalsIgnoreCase("binary")) {
			return ByteBuffer.getBytesFromFile(file);
		}

		Reader reader = null;
		FileInputStream fis = new FileInputStream(file);

		if (encoding == null) {
			reader = new InputStreamReader(fis);
		} else {
			try {
				reader = new InputStreamReader(fis, encoding);
			} catch (IOException ex) {
				fis.close();
				throw ex;
			}
		}

		int n = 0;
		char[] carray = new char[4096];
		StringBuffer sb = new StringBuffer(4096);

		try {
			while ((n = reader.read(carray)) > 0) {
				sb.append(carray, 0, n);
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception oex) {
			throw new RuntimeException(oex.getMessage(), oex);
		} finally {
			if (fis != null) {
				fis.close();
			}
			
			if (reader != null) {
				reader.close();
			}
		}
		return sb.toString();
	}


	/**
	 * Creates the directory (and its parents) if it does not exist yet,
	 * trying up to retry + 1 times.
	 *
	 * @param pathName the directory to create
	 * @param retry the number of extra attempts; negative values count as 0
	 * @return true if the directory exists or was created
	 */
	public static boolean sMakeDirs(String pathName, int retry) {
		boolean success = false;
		File file = new File(pathName);
		if (!(success = file.exists())) {
			retry = (retry < 0) ? 0 : retry;
			int tries = retry + 1;
			for (int i = 0; i < tries; i++) {
				if (file.mkdirs() || file.isDirectory()) {
					return (success = true);
				}
			}	
		}

		return success;
	}
	
	public static String sNormalizeDirPath(String orgPath){
		if (orgPath == null)
			return orgPath;
		
		orgPath=orgPath.trim();
		boolean unc= orgPath.startsWith("\\\\");
		String modPath =orgPath;
		
		StringTokenizer st = new StringTokenizer(orgPath, "\\");
		StringBuffer buf = new StringBuffer();

	    while (st.hasMoreTokens()) {
	    	buf.append(st.nextToken());
	    	if (st.hasMoreTokens()) {
	    		buf.append("/");
	    	}
	    }
	    
	    modPath = buf.toString();
	    
	    //add back the UNC header
	    if (unc) {
	    	modPath = "//"+modPath;
	    } else if (orgPath.startsWith("\\")) {
	    	modPath = "/"+modPath;
	    }
	    
	    return modPath;
	  
	}

	public static Object sGetObjectFromBytes(byte[] rawData) throws IOException, ClassNotFoundException{
		Object data = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(rawData);
		ObjectInputStream ois = new ObjectInputStream(bis);

		data = ois.readObject();  

		ois.close();
		return data;

	}

	public static byte[] sGetBytesFromObject(Serializable object) throws IOException{
		byte[] objectBytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);	         
		oos.writeObject(object);  

		oos.close();
		objectBytes = bos.toByteArray();
		return objectBytes;
	}


	public static String sGetStackTrace(Throwable exception) {

		if (exception == null)
			return "";
		
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		return writer.getBuffer().toString();
	}

	/**
	 * Given an InputStream, this method returns a boolean depending 
	 * upon the fact that whether the stream is binary or not
	 * @param InputStream is
	 * @return boolean
	 */
	private static boolean sIsBinary(InputStream is) {        
		int type=MimeUtility.checkAscii(is,-1,true);
		// 1 and 2 are the text results of checkAscii
		if(type==1 ||
				type==2)
			return false;
		return true;
	}

	/**
	 * This method returns is a boolean depending upon the fact that
	 * is the input stream XML in nature or not.
	 * @param InputStream is
	 * @return boolean
	 */
	public static boolean sIsXML(InputStream is)
	throws IOException {

		boolean isXML = false;
		BufferedReader buffReader = null;

		String contentType = null;
		String carray = null;
		try {
			buffReader = new BufferedReader(new InputStreamReader(is));
			char[] carr = new char[4096];
			int b1 = buffReader.read(carr);
			if (b1 == -1)
				throw new IOException("Unexpected end-of-stream encountered");

			carray = new String(carr, 0, b1);
			StringBuffer sb = new StringBuffer(0);
			int n = carray.length();
			for (int i = 0; i < n; i++) {
				char c = carray.charAt(i);
				if (c >= ' ' && c <= '\u007f')
					sb.append(c);
			}

			String s = sb.substring(0).toUpperCase();

			int xmlIndex = s.indexOf("<?XML", 0);
			if (xmlIndex == -1) {
				sb = null;
				return isXML;
			}


			isXML = true;
			sb = null;
			s = null;
		} finally {
			if (buffReader != null) {
				buffReader.close();
			}
		}

		return isXML;

	}	

	/**
	 *  Returns true if the given string is not null and the first character is
	 * "2"
	 * 
	 */
	public static boolean sIsGoodStatus(String statusCode) {
		if (statusCode == null)
			return false;
		if (statusCode.trim().startsWith("2")) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean sMoveFile(File file, String newFileName)
	throws Exception {
		return sMoveFile(file, newFileName, true);

	}

	/**
	 * Renaims the given file and moves it to a new directory. To rename the
	 * file, pass newFileName as "file.old" For the file to be moved, pass
	 * newFileName as "C:\temp\file.old"
	 * 
	 */

	public static boolean sMoveFile(File file, String newFileName,
			boolean deleteOrig) throws Exception {
		return FileUtil.sMoveFile(file, newFileName, deleteOrig);

	}
	
	/**
	 * This function takes in 1 argument and returns the 
	 * the value of it's Content-Type.
	 * @param file the file to inspect
	 */
	public static String sInferContentType(File file)
	throws IOException {
		FileInputStream is1 = null;
		FileInputStream is2 = null;
		try{
			if(file !=null
					&& (file.length() == 0)){
				return "application/octet-stream";
			}
			String cType = "text/plain";
			is1 = new FileInputStream(file);
			if (sIsBinary(is1)) {
				cType = "application/octet-stream";
			} else {
				is2 = new FileInputStream(file);
				if (sIsXML(is2))
					cType = "text/xml";
			}
			return cType;
		} catch (Exception e) {
			throw new IOException("Error reading file: "+file.getAbsolutePath()+", "+e.getMessage());
		} finally {    
			if (is1 != null) {
				is1.close();
			}

			if (is2 != null) {
				is2.close();
			}
		}
	}

	public static String sInferContentType(byte[] bytes) throws IOException{
		return sInferContentType(new ByteArrayInputStream(bytes));
	}
	
	/**
	 * This function takes in 1 argument and returns the 
	 * the value of it's Content-Type.
	 * @param is the stream to inspect
	 */
	private static String sInferContentType(InputStream is)
	throws IOException {
		try{
		
			String cType = "text/plain";
			if (sIsBinary(is)) {
				cType = "application/octet-stream";
			} else {
				if (is.markSupported()) {
					is.reset();
				}
				if (sIsXML(is))
					cType = "text/xml";
			}
			return cType;
		} catch (Exception e) {
			throw new IOException("Error reading byte array data, "+e.getMessage());
		} 
	}
	
	public static String sInferContentType(MessageData data) throws IOException{
		String cType = null;
		if (data.isMsgAReference()){
			cType = RuntimeUtils.sInferContentType(new File(data.getMsgReference()));
		} else {
			Object msg = data.getMessage();
			if (msg instanceof byte[]){
				cType = RuntimeUtils.sInferContentType((byte[]) msg);
			} else if (msg instanceof String){
				cType = RuntimeUtils.sInferContentType(data.getMsgAsBytes());
			} else if (msg instanceof InputStream) {
				cType = RuntimeUtils.sInferContentType(data.getMsgAsBytes());
			} else {
				cType = RuntimeUtils.sInferContentType(data.getMsgAsBytes());
			}
		}
		return cType;
	}


	/**
	 * This function takes in 1 argument and returns the 
	 * encoding declared in the file's XML header.
	 * @param fileName Name of the file
	 */
	public static String sFindEncoding(String fileName) throws IOException {

		FileInputStream fis = new FileInputStream(fileName);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader br = new BufferedReader(isr);

		String encodingOrBinary = null;
		try {	            
			char[] carray = new char[4096];
			int n = br.read(carray);
			encodingOrBinary = (n == -1) ? "UTF-8"
					: sGetEncoding(new String(carray, 0, n));

		} finally {
			if (fis != null) {
				fis.close();
			}

			if (isr != null) {
				isr.close();
			}

			if (br != null) {
				br.close();
			}

		}
		return encodingOrBinary;
	}    

	public static String sGetEncoding(byte[] bytes) {
		if (bytes == null)
			return null;
		int n = bytes.length;
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < n; i++) {
			char c = (char) bytes[i];
			if (c >= ' ' && c <= '\u007f')
				sb.append(c);
		}
		String s = sb.toString().toUpperCase();
		return sGetEncoding(s);
	}

	
	/**
	 * This function takes in a string argument and looks for the 
	 * xml version & encoding and returns the declared encoding,
	 * "UTF-8" if none is declared, or null if the text is not XML.
	 */
	public static String sGetEncoding(String msg) {
		if (msg == null)
			return null;

		String encodingOrBinary = null;
		StringBuffer sb = new StringBuffer(0);
		int n = msg.length();
		for (int i = 0; i < n; i++) {
			char c = msg.charAt(i);
			if (c >= ' ' && c <= '\u007f')
				sb.append(c);
		}
		String index = "\"";
		String s = sb.substring(0).toUpperCase();

		int xmlIndex = s.indexOf("<?XML", 0);
		if (xmlIndex == -1) {
			sb = null;
			return encodingOrBinary;
		}

		int xmlEndIndex = s.indexOf("?>", 0);
		boolean found = false;

		int encodeIndex = s.indexOf("ENCODING", xmlIndex);

		int startIndex = 0;
		if (encodeIndex != -1) {
			startIndex = s.indexOf("\"", encodeIndex);
			if (startIndex != -1 && startIndex + 1 < xmlEndIndex) {
				startIndex++;
				found = true;
			} else {
				startIndex = s.indexOf("'", encodeIndex);
				if (startIndex != -1 && startIndex < xmlEndIndex) {
					index = "'";
					found = true;
					startIndex++;
				}
			}
		}

		if (!found) {
			encodingOrBinary = "UTF-8";
			sb = null;
			return encodingOrBinary;
		}

		int endAngleIndex = s.indexOf(index, startIndex);
		if (endAngleIndex == -1 || endAngleIndex > xmlEndIndex) {
			encodingOrBinary = "UTF-8";
		} else {
			String substring = s.substring(startIndex, endAngleIndex);

			if (substring.trim().length() == 0) {
				substring = "UTF-8";
			}
			encodingOrBinary = substring;
			sb = null;
			s = null;

		}
		return encodingOrBinary;
	}
	/**
	 * @param resendObj Serialized JMSSerializableMsg or TibrvMsg bytes
	 * @param originalBCTransID BCTransID to Update
	 */
	public static Object updateForResend(Object resendObj, String originalBCTransID ) {
		if (!(resendObj instanceof byte[])) {
			return resendObj ;
		} 
	   // not sure what type this is, so try each.
		final byte[] bits = (byte[]) resendObj;
		JMSSerializableMsg jms = fromJMSBytes(bits);
		TibrvMsg rv = fromTibrvBytes(bits);

		if (jms != null) {
			return updateJMS(jms, "originalMessage", originalBCTransID);
		}
		if (rv != null) {
			return updateTibrv(rv, "originalMessage", originalBCTransID);
		}
		 // cannot handle it.
		return resendObj ;
	}
	
	

	/**
	 * @param resendObj Serialized JMSSerializableMsg or TibrvMsg bytes
	 * @param fieldName fieldName to Update
	 * @param originalBCTransID Value to Update
	 */
	public static Object updateMsgField(Object resendObj, String fieldName, String originalBCTransID ) {
		if (!(resendObj instanceof byte[])) {
			return resendObj ;
		} 
		// not sure what type this is, so try each.
		final byte[] bits = (byte[]) resendObj;
		JMSSerializableMsg jms = fromJMSBytes(bits);
		TibrvMsg rv = fromTibrvBytes(bits);

		if (jms != null) {
			return updateJMS(jms, fieldName, originalBCTransID);
		}
		if (rv != null) {
			return updateTibrv(rv, fieldName, originalBCTransID);
		}
		 // cannot handle it.
		return resendObj ;
	}

	/**
	 * Sets the original message on the JMS message, adds the field to its
	 * HashMap payload when missing and returns the serialized bytes.
	 */
	private static Object updateJMS(JMSSerializableMsg jms, String fieldName, String fieldValue) {
		byte[] bits = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
			ObjectOutput oo = new ObjectOutputStream(out);

			jms.setOriginalMsg(fieldValue);

			//Check if the field is set else set it
			Object mObjMsg = jms.getObjectMsg();
			Object s = null;
			if (mObjMsg instanceof HashMap) {
				if (mObjMsg != null) {
					s = ((HashMap) mObjMsg).get(fieldName);
				}
				if (s == null) {
					((HashMap) mObjMsg).put(fieldName, fieldValue);
				}
			}

			oo.writeObject(jms);
			oo.close();
			bits = out.toByteArray();
		} catch (Exception ex) {
			// ignore
		}
		return bits;
	}

	/**
	 * Update the given field of the tibrv message's data element to be the
	 * given value. All other elements are left unchanged.
	 * 
	 * @param msg
	 * @param fieldName
	 * @param fieldValue
	 * @return the bytes of the updated message.
	 */

	private static Object updateTibrv(TibrvMsg msg, String fieldName, String fieldValue) {
		byte[] bits = null;
		try {
			TibrvMsg rv = (TibrvMsg) msg
			.get("^data^");
			if (rv.get(fieldName) == null) {
				rv.add(fieldName, fieldValue);
			} else {
				rv.update(fieldName, fieldValue);
			}
			bits = msg.getAsBytes();
		} catch (Exception ex) {
			// ignore... cannot handle.
		}
		return bits;
	}

	// JMSSerializableMsg
	private static JMSSerializableMsg fromJMSBytes(final byte[] bits) {
		JMSSerializableMsg jms = null;
		try {
			ByteArrayInputStream inp = new ByteArrayInputStream(bits);
			ObjectInputStream s = new ObjectInputStream(inp);
			jms = (JMSSerializableMsg) s.readObject();
		} catch (Exception ex) {
			jms = null;
		}

		return jms;
	}

	private static TibrvMsg fromTibrvBytes(final byte[] bits) {
		TibrvMsg rv = null;
		try {
			rv = new TibrvMsg(bits);
		} catch (Exception ex) {
			rv = null;
		}

		return rv;
	}
	/*
	 * Closes the given stream if it is an InputStream. A BufferedFileInputStream
	 * additionally has its file deleted (as requested by delete) and an
	 * INTStream is told to delete itself. Errors are ignored.
	 */
	public static void sCleanupStream(Object stream, final boolean delete) {
		// if streams are null, do nothing.
		if (stream == null)
			return;
		
		// if the stream is an InputStream, then close it.
		if (stream instanceof InputStream) {
			try {
				((InputStream)stream).close();
			
				if (stream instanceof BufferedFileInputStream){
					((BufferedFileInputStream) stream).deleteFile(delete);
				}
				if (stream instanceof INTStream){
					((INTStream) stream).delete();
				}
			} catch (final Exception ex) {
				// ignore
			}
			// kill the reference so that the gc can remove it
		    //note: only this reference (in this method) is deleted.
			stream = null;
		}
	}
	
	public static String getTRAPropertyAsString(String property) { 
		return property == null ? null : PluginProperties.getProperty(property);
	}
	/*===================================================================
	http Basic authentication
      ===================================================================*/
	public static boolean isBizAgreementNeedHttpBasicAuthentication (IBMessageContext context){
		boolean obj_return = false ;
		GatewayTransport transport = null ;
		if ( context!=null&&context.getTransport()!=null){
			transport = context.getTransport() ;
		}
		if ( transport !=null &&("HTTP".equals(transport.getType())||"HTTPS".equals(transport.getType())||"HTTPSCA".equals(transport.getType())))
		{
			IParticipant partner= context.getFromParticipant();
			IParticipant host = context.getToParticipant();
			String protocolName = context.getProtocolName();		
			IProtocolBindingView protocolBindingView= context.getConfigReader().getProtocolBindingView(host, partner, protocolName);
			if ( protocolBindingView!=null){
				IHttpTransport transportConfiguration = null ;
				if ("HTTP".equals(transport.getType())){
					transportConfiguration = (IHttpTransport)protocolBindingView.getInboundTransportByType(BCTransportType.HTTP);
				}else if ( "HTTPS".equals(transport.getType())) {
					transportConfiguration = (IHttpTransport)protocolBindingView.getInboundTransportByType(BCTransportType.HTTPS);
				}else{
					transportConfiguration = (IHttpTransport)protocolBindingView.getInboundTransportByType(BCTransportType.HTTPSCA);
				}
				if ( transportConfiguration.isInboundMessageNeedHTTPBasicAuthentication()){
					obj_return = true ;
				}			
			}
		}
		return obj_return ; 
	}
	public static boolean isInboundMessageContainHttpBasicAuthentication(IBMessageContext context){
		boolean obj_return = false ;
		GatewayTransport transport = null;
		if ( context != null &&context.getTransport()!=null)
		{
			transport =context.getTransport();
		}
		if ( transport!= null && ("HTTP".equals(transport.getType())||"HTTPS".equals(transport.getType())||"HTTPSCA".equals(transport.getType()))){
			HttpTransport httpTransport = (HttpTransport)transport ;
			if ( httpTransport.getHeader("Authorization")!=null){
				obj_return = true ;
			}		
		}
		return obj_return ;
	}
	public static String getTPNameOnlyByInboundHttpBasicAuthenticationUser(IBMessageContext context){
		String obj_return = null ;
		try{
			if( context==null){
				throw new Exception("inbound MessageContext is null .");
			}
			HttpTransport transport = (HttpTransport)context.getTransport(); 
			if ( transport ==null){
				throw new Exception("inbound MessageContext does not contain transport .");
			}		
			String authorization = transport.getHeader("Authorization");
			if ( authorization ==null ){
				throw new Exception("Authorization required .");
			}
			if (authorization.indexOf(" ")<0){
				throw new Exception("Authorization format invalid .");
			}   
			String authorizationType = authorization.substring(0,authorization.indexOf(" "));
			if (!authorizationType.equalsIgnoreCase("Basic")){
				throw new Exception("Authorization type not supported , currently only support Basic type");
			}
			String encodedUserAndPassword = authorization.substring(authorization.indexOf(" ")+1);		
			String decodedUserAndPassword = new String(Base64.decode(encodedUserAndPassword), "utf-8");
			if (decodedUserAndPassword.indexOf(":")<0){
				throw new Exception("Authorization data , userId:password format invalid . be short of : ") ;
			}
			String userId = decodedUserAndPassword.substring(0,decodedUserAndPassword.indexOf(":"));
			ISServiceUserManager sManager = SServiceUserManagerFactory.getInstance(context.getConfigReader().repo());	  
			obj_return = sManager.getTPNameByExternalUserName(userId);		
		}catch(Exception e){
		  //ignore the exception 
		}
		return  obj_return ;
	}
	public static void doHttpBasicAuthenticationByTPNameAndUserIdAndPassword(IBMessageContext context) throws Exception {
		if ( context==null){
			throw new Exception("inbound MessageContext is null .");
		}
		HttpTransport transport = (HttpTransport)context.getTransport(); 
		if ( transport ==null){
			throw new Exception("inbound MessageContext does not contain transport .");
		}		
		String authorization = transport.getHeader("Authorization");
		if ( authorization ==null ){
			throw new Exception("Authorization required .");
		}
		if (authorization.indexOf(" ")<0){
			throw new Exception("Authorization format invalid .");
		}   
		String authorizationType = authorization.substring(0,authorization.indexOf(" "));
		if (!authorizationType.equalsIgnoreCase("Basic")){
			throw new Exception("Authorization type not supported , currently only support Basic type");
		}
		String encodedUserAndPassword = authorization.substring(authorization.indexOf(" ")+1);		
		String decodedUserAndPassword = new String(Base64.decode(encodedUserAndPassword), "utf-8");
		if (decodedUserAndPassword.indexOf(":")<0){
			throw new Exception("Authorization data , userId:password format invalid . be short of : ") ;
		}
		String userId = decodedUserAndPassword.substring(0,decodedUserAndPassword.indexOf(":"));
		String password = decodedUserAndPassword.substring(decodedUserAndPassword.indexOf(":")+1);
	    try{
			LdapAuthHelper.authenticateExternal(context.getConfigReader().repo(), context.getFromParticipant().getName(), userId, password);
	    }catch(Exception e){
	    	throw new Exception("Authorization denied . ");
	    }
		
	}
}
