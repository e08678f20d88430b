package com.tibco.ax.fw.util.aemeta;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.xml5.XmlParserMiscUtil;
import com.tibco.plugin.runtime.om.transport.backoffice.TrackingID;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Converts AE-style TibrvMsg trees into plain maps and XML text.
 */
public class BoMarshaller {
	
	private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final String F_RES = "response";
	private static final String F_REQ = "request";
	private static final String CDATA = "_CDATA";
	private static final String CARET="^";
	
	@SuppressWarnings("unchecked")
	public static Map decodeTibrv(TibrvMsg msg,BCTrace tracer) throws TibrvException
	{
		Map ret = new HashMap();
		Object o = msg.get(AESchemaConstants.AE_DATA);
		
		TibrvMsg data = null;
		if (o instanceof TibrvMsg)
		{
			// we have a data element
			data = (TibrvMsg) o;
			
			// deal with F_RES
			try
			{
				if ((o = data.get(F_RES)) instanceof TibrvMsg)
				{
					String s = XML_PROLOG + BoMarshaller.parseTibrvToXml((TibrvMsg)o);
					// The old field is removed first so that the string replaces the message
					// instead of sitting beside it under the same name.
					data.removeField(F_RES);
					data.add(F_RES,s);
				}
				if ((o = data.get(F_REQ)) instanceof TibrvMsg)
				{
					String s = XML_PROLOG + BoMarshaller.parseTibrvToXml((TibrvMsg)o);
					data.removeField(F_REQ);
					data.add(F_REQ,s);
				}
			}
			catch(Exception e)
			{
				if (tracer != null)
				{
					tracer.error("Failed to reconstruct a parsed-request/response back into xml string: "+e.getMessage());
				}
			}
		}
		
		// walk and collect
		return (data == null) ? ret : walkAndCollect(ret, data);
	}
	
	@SuppressWarnings("unchecked")
	private static Map walkAndCollect(Map bag,TibrvMsg msg) throws TibrvException
	{
		// get the field count
		int flds = msg.getNumFields();
		
		for (int i=0;i < flds;i++)
		{
			TibrvMsgField fld = msg.getFieldByIndex(i);
			if (fld == null) continue;
			
			// get the field and bits
			String fieldName = fld.name;
			Object obj = fld.data;
			
			// in the bag they should be pretty, so we need to massage
			String n = fieldName;
			boolean funny = isFunny(fieldName);
			if (funny)
			{
				n = StringUtils.strip(fieldName,CARET);
				if ((n != null) && StringUtils.isNumeric(n))
				{
					// we need to convert into a real field
					funny = false;
					n = "_"+n+"_";
				}
			}
			
			// nested messages: binary values are unwrapped, others are collected recursively
			if (obj instanceof TibrvMsg)
			{
				fieldName = n;
				TibrvMsg m = (TibrvMsg)obj;
				// The cast assumes ^class^ is a string whenever it is present.
				String t = (String) m.get(AESchemaConstants.AE_CLASS);
				if (AESchemaConstants.AE_BINARY.equals(t))
				{
					obj = m.get(AESchemaConstants.AE_VALUE);
					if (obj != null) bag.put(fieldName,obj);
				}
				else
				{
					bag.put(fieldName,walkAndCollect(new HashMap(),m));
				}
			}
			else if (!funny && (obj != null))
			{
				// just put it in
				bag.put(n,obj);
			}
		}
		
		return bag;
	}
	
	
	/**
	 * Parses the binary tibrv into the xml document format
	 * @param msg
	 * @return
	 */
	public static String parseTibrvToXml(TibrvMsg msg) throws Exception {
		
		// Only top-level fields holding messages produce output. Each becomes one element, and the
		// elements are joined with no common root. Top-level scalars are ignored.
		StringBuffer xmlDoc = new StringBuffer(12400);
		
		int cnt = msg.getNumFields();
		for(int i=0;i < cnt;i++)
		{
			TibrvMsgField f = msg.getFieldByIndex(i);
			if (f.data instanceof TibrvMsg)
			{
				// parse the entire thing into the xmlDoc
				xmlDoc.append(parseTibrvToXml(f.name,(TibrvMsg)f.data));
			}
		}
		
		// return the built thing
		return xmlDoc.toString();
	}
	
	
	/**
	 * Pull the tracking id out of the given TibrvMsg instance
	 * @param msg
	 * @return
	 * @throws TibrvException
	 */
	public static TrackingID fetchTrackingID(TibrvMsg msg) throws TibrvException
	{
		Object o;
		// Returns null when ^tracking^ or its ^id^ is missing. Entries are read as ^1^, ^2^ and so
		// on up to the first missing number, so a gap ends the list. A failure after the id keeps
		// the entries read so far.
		if ((o = msg.get("^tracking^")) == null) return null;
		
		// we might have something
		TrackingID track = null;
		if (o instanceof TibrvMsg)
		{
			TibrvMsg data = (TibrvMsg)o;
			try
			{
				String id = (String) data.get("^id^");
				if (id == null) return null;
				
				// create a tracking
				track = new TrackingID(id);
				int i=1;
				while(true)
				{
					String ent;
					if ((ent = (String)data.get("^"+i+"^")) == null) break;
					
					// add this entry
					track.addTrack(ent);
					
					// increment
					i++;
				}
			}
			catch(Exception e)
			{
				// drop back with the existing track entry
			}
		}
		
		return track;
	}
	
	/**
	 * Set the tracking id into the given TibrvMsg record
	 * @param msg
	 * @param id
	 */
	public static void setTrackingID(TibrvMsg msg,TrackingID id)
	{
		try
		{
			if ((msg == null) || (id == null)) return;
			
			// Numbers entries from 1 to match fetchTrackingID, so tracks [a, b] become ^1^=a and
			// ^2^=b. The node is added to msg last, so a failure leaves msg unchanged.
			TibrvMsg tnode = new TibrvMsg();
			tnode.add("^id^",id.getID());
			List tracks = id.getTracks();
			for (int i=0;i < tracks.size();i++)
			{
				tnode.add("^"+(i+1)+"^",tracks.get(i));
			}
			
			// add to the msg
			msg.add("^tracking^",tnode);
		}
		catch(Exception e)
		{
			// just ignore these errors
		}
	}
	
	
	private static StringBuffer parseTibrvToXml(String fldname, TibrvMsg msg) throws Exception
	{
		StringBuffer element = new StringBuffer(4096);
		StringBuffer attrs = new StringBuffer(4096);
		StringBuffer data = new StringBuffer(4096);
		int cnt = msg.getNumFields();
		
		// initialize
		String xsi = "";
		String schemaLocation = "";
		// Only null suppresses schemaVersion, so an empty value is still emitted. xmlns is emitted
		// only when it is not blank.
		String schemaVersion = null;	// watchout for BOs without a schemaversion attribute
		String xmlns = "";
		
		for(int i=0;i < cnt;i++)
		{
			TibrvMsgField fld = msg.getFieldByIndex(i);
			if (fld == null) continue;
			
			// clean up
			String fn;
			String n = fn = fld.name;
			boolean funny = isFunny(fn);
			if (funny)
			{
				n = StringUtils.strip(fn,CARET);
				if ((n != null) && StringUtils.isNumeric(n))
				{
					// we need to convert into a real field
					funny = false;
					n = "_"+n+"_";
				}
			}
			
			// if it is still a funny - ignore as it is normally an ae thing or sets
			if (funny) continue;
			
			Object obj = fld.data;
			fn = n;
			if (obj instanceof TibrvMsg)
			{
				// this is the recursive thing
				data.append(parseTibrvToXml(fn,(TibrvMsg)obj));
			}
			else if (CDATA.equals(fn))
			{
				// this is a CDATA entry
				if (obj != null)
				{
					String ss = obj.toString().trim();
					ss = XmlParserMiscUtil.entityEscape(ss);
					data.append(ss);
				}
			}
			else if (obj != null)
			{
				// it is an attribute
				if ("schemaVersion".equalsIgnoreCase(fn))
				{
					schemaVersion = obj.toString();
				}
				else if ("xmlns".equalsIgnoreCase(fn))
				{
					// we have this
					xmlns = obj.toString();
				}
				else if (fn.lastIndexOf(":schemaLocation") > 0)
				{
					// remember the xsi prefix and the schema location
					xsi = StringUtils.substringBefore(fn,":");
					schemaLocation = obj.toString();
				}
				else
				{
					// build the fld name
					String ss = obj.toString().trim();
					attrs.append(" ").append(fn).append("=\"").append(StringEscapeUtils.escapeXml(ss)).append("\"");
				}
			}
		}
		
		// we need to make up for some attributes
		element.append("<").append(fldname);
		if (schemaVersion != null)
		{
			// append bo schema version
			element.append(" schemaVersion=\"").append(StringEscapeUtils.escapeXml(schemaVersion)).append("\"");
		}
		if (StringUtils.isNotBlank(xmlns))
		{
			// we have the xmlns
			element.append(" xmlns=\"").append(StringEscapeUtils.escapeXml(xmlns)).append("\"");
		}
		if (attrs.length() > 0) element.append(attrs);
		
		if (StringUtils.isNotBlank(schemaLocation))
		{
			// we emit the xmlns:<xsi>
			element.append(" ");
			// Binds the remembered prefix to the XML Schema instance namespace so the
			// schemaLocation attribute resolves.
			element.append("xmlns:").append(xsi).append("=\"http://www.w3.org/2001/XMLSchema-instance\"");
			
			
			// we emit the schema location
			element.append(" ");
			element.append(xsi).append(":schemaLocation=\"").append(StringEscapeUtils.escapeXml(schemaLocation)).append("\"");
		}
		
		// finish of the attributes and emit the data up
		element.append(">");
		element.append(data);
		element.append("</").append(fldname).append(">\r\n");
		
		return element;
	}
	
	private static boolean isFunny(String n)
	{
		// A lone "^" also counts, since it both starts and ends with a caret.
		return ((n != null) && n.startsWith(CARET) && n.endsWith(CARET));
	}
	  
	@SuppressWarnings("unused")
	private static void main(String[] args)
	{
		try
		{
			TibrvMsg msg = new TibrvMsg(CompressionUtil.readFileAsBytes("c:/ppreq.rvmsg.bin"));
			BoMarshaller.decodeTibrv(msg,null);
			int i = 0;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	} 
}
