/*
 * Converts message data for one complex element between three forms: a TibrvMsg (read through
 * MTree), an XML XiNode tree, and a canonical HashMap keyed by child element name. Each conversion
 * walks mChildren in the order the children were added and converts each child through its
 * SimpleType; a ComplexType child recurses into its own ComplexElemData, so nested elements reuse
 * this code. The prefix set, filled by setAttribute("aeDir") and appendToPrefixList, is frozen
 * into an ordered Vector by createRVMsg and used for both the ^prefixList^ field and each ^idx^
 * number. Attributes, namespace and children should be set before converting, since mAELocal and
 * mNamespaceURI pick the root element and the expected ^class^.
 */
package com.tibco.ax.fw.util.aemeta;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.sax.EmptyEntityResolver;
import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.jms.Message;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ComplexElemData implements AESchemaConstants
{
	public static final String	DEF_AEDIR		= "";
	public static final String	NS_PREFIX		= "ns0";

	private String				mNamespaceURI;
	// stores all the children of a complex element. The children
	// can either be simple type or complex type
	private HashMap				mChildren;
	// Used to store the unique prefix list - the aeDir paths
	// of each message type contained in the parent message element
	private HashMap				mPrefixList;

	private String				mAEDir;
	private String				mAELocal;
	private String				mTypeName;
	private String				mISuffix;
	private int					mQOS;
	private String	mTmpDir;

	public ComplexElemData(String typeName)
	{
		mTypeName = typeName;
		// A LinkedHashMap keeps children in insertion order, which is the order fields are written
		// to the XML element and the TibrvMsg and read back.
		mChildren = new LinkedHashMap(3);
		// Used as a set: only keys matter, every value is an empty string, and adding the same
		// path twice leaves one entry. Its iteration order is hash order, not insertion order.
		mPrefixList = new HashMap(3);
	}

	public String getAEClassName()
	{
		return mAELocal;
	}

	public String getAEClassDir()
	{
		return mAEDir;
	}

	public String getNamespace()
	{
		return mNamespaceURI;
	}

	public void appendToPrefixList(String prefix)
	{
		mPrefixList.put(prefix, "");
	}

	public void appendToPrefixList(HashMap prefixes)
	{
		Iterator prefixList = prefixes.keySet().iterator();
		while (prefixList.hasNext())
			mPrefixList.put(prefixList.next(), "");
	}

	public HashMap getPrefixList()
	{
		return mPrefixList;
	}

	public void addChild(String name, SimpleType child)
	{
		if (name != null && child != null)
			mChildren.put(name, child);
	}

	public void setAttribute(String attName, String attValue)
	{
		// Unknown attribute names are ignored. aeDir also enters the prefix set, so it later gets
		// a ^prefixList^ number; a non-numeric qos value makes Integer.parseInt throw
		// NumberFormatException.
		if (attName.equals("aeDir"))
		{
			mAEDir = attValue;
			mPrefixList.put(attValue, "");
		}
		else if (attName.equals("aeLocal"))
			mAELocal = attValue;
		else if (attName.equals("isuffix"))
			mISuffix = attValue;
		else if (attName.equals("qos"))
			mQOS = Integer.parseInt(attValue);
	}

	public void setNamespace(String uri)
	{
		mNamespaceURI = uri;
	}

	public HashMap createCanonicalMsg(TibrvMsg message)
			throws BoValidationError
	{
		MTree dataNode = (MTree) new MTree("", message).getValue("^data^");
		return rvToCanonical(dataNode);
	}

	public HashMap createCanonicalMsg(String xmlSourceMsg)
			throws BoValidationError
	{
		XiNode parsedDoc = null;

		XiParser parser = XiParserFactory.newInstance();
		Reader reader=new StringReader(xmlSourceMsg);
		InputSource source = new InputSource(reader);
		parser.setParserHandlers(new EmptyEntityResolver(), null);

		try
		{
			parsedDoc = parser.parse(source);
		}
		catch (SAXException saxe)
		{
			throw new BoValidationError("XML_TO_CANONICAL",
					"Error parsing incoming xml message", saxe);
		}
		catch (IOException e)
		{
			throw new BoValidationError("XML_TO_CANONICAL",
					"Error in incoming xml message", e);
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				// object will be garbage collected.
			}
		}

		return createCanonicalMsg(parsedDoc);
	}

	public HashMap createCanonicalMsg(XiNode parsedDoc)
			throws BoValidationError
	{

		// The root element is looked up as a direct child of the document, by mNamespaceURI and
		// mAELocal; with an empty or null namespace it is matched by local name only (see
		// sToExpName).
		XiNode msgNode = XiChild.getChild(parsedDoc, sToExpName(
				mNamespaceURI, mAELocal));
		if (msgNode == null)
			throw new BoValidationError("XML_TO_CANONICAL", "Root element "
					+ mAELocal + " not found in namespace " + mNamespaceURI);
		return xmlToCanonical(msgNode);
	}

	public TibrvMsg createRVMsg(HashMap canonicalData)
			throws BoValidationError
	{

		TibrvMsg msgRoot = new TibrvMsg();
		// The prefix set is copied once into a Vector so that the ^prefixList^ numbering and every
		// ^idx^ computed in canonicalToRV read the same order within this message.
		Iterator prefixIt = mPrefixList.keySet().iterator();
		// vector containing all the aeClass values which will be used
		// for finding out the ^idx^ value
		Vector prefixList = new Vector();
		while (prefixIt.hasNext())
			prefixList.add(prefixIt.next());
		prefixIt = null;

		try
		{
			// Header fields go in first with fixed short values, followed by the prefix table and
			// then the converted data tree under ^data^.
			msgRoot.add("^pfmt^", new Short((short) 10));
			msgRoot.add("^ver^", new Short((short) 30));
			msgRoot.add("^type^", new Short((short) 1));
			msgRoot.add("^prefixList^", makePrefixList(prefixList));
			msgRoot.add("^data^", canonicalToRV(canonicalData, prefixList));
			return msgRoot;
		}
		catch (Exception e)
		{
			throw new BoValidationError("CANONICAL_TO_RV",
					"Data validation failed for element " + mTypeName, e);
		}
	}

	/**
	 * Builds the same document as createXMLMsg, with a root element named mAELocal, but returns
	 * the XiNode tree instead of serializing it.
	 */
	public XiNode getXMLMsgNode(HashMap canonicalData, Message emptyJMSMsg, BCTrace trace)
			throws BoValidationError
	{
		String finalMsg = null;
		XiFactory fact = XiFactoryFactory.newInstance();
		XiNode xmldoc = fact.createDocument();
				XiNode rootElem = canonicalToXML(fact, mAELocal,
						canonicalData, emptyJMSMsg);
		xmldoc.appendChild(rootElem);
		try
		{
			// The file dump is written only when tracing is at debug level; the file name joins
			// mTmpDir, a fixed stem and the current time in milliseconds, and any failure while
			// writing is printed and swallowed.
			if(trace.isDebug())
			{
				FileOutputStream dumpOut = new FileOutputStream(mTmpDir+ "createdxmlmsg-"
						+ System.currentTimeMillis() + ".xml");
				try
				{
					XiSerializer.serialize(xmldoc, dumpOut, null, true);
				}
				finally
				{
					dumpOut.close();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return xmldoc;
	}
	
	public String createXMLMsg(HashMap canonicalData, Message emptyJMSMsg, BCTrace trace)
			throws BoValidationError
	{
		String finalMsg = null;
		XiFactory fact = XiFactoryFactory.newInstance();
		XiNode xmldoc = fact.createDocument();
		XiNode rootElem = canonicalToXML(fact, mAELocal,
				canonicalData, emptyJMSMsg);
		xmldoc.appendChild(rootElem);

		StringWriter stringWriter = new StringWriter();
		try
		{
			// If the debug dump fails, the exception is printed and ignored. A serialization
			// failure is thrown as a BoValidationError.
			if(trace.isDebug())
			{
				FileOutputStream dumpOut = new FileOutputStream(mTmpDir+ "createdxmlmsg-"
						+ System.currentTimeMillis() + ".xml");
				try
				{
					XiSerializer.serialize(xmldoc, dumpOut, null, true);
				}
				finally
				{
					dumpOut.close();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			XiSerializer.serialize(xmldoc, stringWriter);
		}
		catch (Exception ex)
		{
			throw new BoValidationError("CANONICAL_TO_XML",
					"Data validation failed for element " + mTypeName, ex);
		}
		finalMsg = stringWriter.toString();
		return finalMsg;
	}

	/**
	 * Reads one element's fields from an MTree into a canonical map keyed by child name. The
	 * ^class^ field must equal mAELocal, e.g. ^class^ "Item" against mAELocal "Order" fails with
	 * "Unexpected message element Item, expected Order". Children whose conversion returns null
	 * are left out of the map.
	 */
	HashMap rvToCanonical(MTree dataNode) throws BoValidationError
	{

		String srcAeType = (String) dataNode.getValue("^class^");
		if (srcAeType == null || !srcAeType.equals(mAELocal))
			throw new BoValidationError("RV_TO_CANONICAL",
					"Unexpected message element " + srcAeType
							+ ", expected " + mAELocal);

		String childName = null;
		SimpleType childValue = null;
		Object data = null;
		HashMap dataMap = new HashMap();
		Iterator childKeys = mChildren.keySet().iterator();
		try
		{
			while (childKeys.hasNext())
			{
				childName = (String) childKeys.next();
				childValue = (SimpleType) mChildren.get(childName);
				data = dataNode.getValue(childName);
				// A complex child's field is cast to MTree; if it holds something else the
				// ClassCastException is caught below and reported as an RV_TO_CANONICAL error
				// naming the child.
				if (childValue.isSimpleType())
					data = childValue.rvToCanonical(data);
				else
					data = ((ComplexType) childValue)
							.rvToCanonical((MTree) data);
				if (data != null)
					dataMap.put(childName, data);
			}
			return dataMap;
		}
		catch (BoValidationError ex)
		{
			// A child's validation error is wrapped with the child name and source class, and each
			// enclosing level wraps it again, so nested failures carry their context.
			String errorMsg = "Child name = '" + childName + "' AE_CLASS = '"
					+ srcAeType + "'";
			throw new BoValidationError(errorMsg, ex);
		}
		catch (Exception e)
		{
			throw new BoValidationError("RV_TO_CANONICAL",
					"Data validation failed for element " + childName, e);
		}
	}

	/**
	 * Builds the canonical map from the children of an XML element. Simple children are found by
	 * name in this element's namespace and must exist if required; complex children receive the
	 * whole element so they can collect repeated siblings with their name and apply their own
	 * required check. Validation errors pass through unchanged.
	 */
	HashMap xmlToCanonical(XiNode rootNode) throws BoValidationError
	{

		String childName = null;
		SimpleType childValue = null;
		Object data = null;
		HashMap dataMap = new HashMap();
		Iterator childKeys = mChildren.keySet().iterator();
		try
		{
			while (childKeys.hasNext())
			{
				childName = (String) childKeys.next();
				childValue = (SimpleType) mChildren.get(childName);
				if (childValue.isSimpleType())
				{
					data = XiChild.getChild(rootNode, sToExpName(
							mNamespaceURI, childName));
					if (data == null && childValue.isRequired())
						throw new BoValidationError("XML_TO_CANONICAL",
								"Data validation failed for element "
										+ childName, null);
					if (data != null)
						data = childValue.xmlToCanonical((XiNode) data);
				}
				else
					data = ((ComplexType) childValue).xmlToCanonical(
							childName, rootNode);
				if (data != null)
					dataMap.put(childName, data);
			}
		}
		catch (BoValidationError ex)
		{
			throw ex;
		}
		catch (Exception e)
		{
			throw new BoValidationError("XML_TO_CANONICAL",
					"Data validation failed for element " + childName, e);
		}
		// dataMap is never null here; an element that yields no child data returns null, so the
		// caller omits it from its own map instead of storing an empty map.
		return (dataMap != null && dataMap.size() > 0) ? dataMap : null;
	}

	/**
	 * Builds an element named thisNodeName in mNamespaceURI, while each simple child is named in
	 * its own namespace. A required child with no data fails; optional missing children are
	 * skipped. A null canonicalData map fails on the first child lookup and is reported as a
	 * CANONICAL_TO_XML error.
	 */
	XiNode canonicalToXML(XiFactory factory, String thisNodeName,
			HashMap canonicalData, Message emptyJMSMsg) throws BoValidationError
	{
		XiNode thisNode = factory.createElement(sToExpName(
				mNamespaceURI, thisNodeName));
		try
		{
			Iterator childKeys = mChildren.keySet().iterator();
			SimpleType child = null;
			String childName = null;
			HashMap dataMap = canonicalData;
			Object data = null;
			XiNode childNode = null;

			while (childKeys.hasNext())
			{
				childName = (String) childKeys.next();
				child = (SimpleType) mChildren.get(childName);
				data = dataMap.get(childName);
				if (data == null && child.isRequired())
					throw new BoValidationError("CANONICAL_TO_XML",
							"Data for element "+childName+" with parent element "+thisNodeName+" cannot be NULL");
				if (data != null)
				{
					if (child.isSimpleType())
					{
						data = child.canonicalToXML(data, childName, emptyJMSMsg);
						if (data != null)
						{
							// byte[] values are written through XiChild.setBytes; any other value
							// becomes the text of a new child element via toString().
							if (data instanceof byte[])
								XiChild.setBytes(thisNode, sToExpName(child
										.getNamespaceURI(), childName),
										(byte[]) data);
							else
							{
								childNode = factory
										.createElement(sToExpName(child
												.getNamespaceURI(), childName));
								childNode.setStringValue(data.toString());
								thisNode.appendChild(childNode);
							}
						}
					}
					else
						((ComplexType) child).canonicalToXML(factory, thisNode,
								childName, (HashMap) data, emptyJMSMsg);
				}
			}
			return thisNode;
		}
		catch (BoValidationError ex)
		{
			throw ex;
		}
		catch (Exception e)
		{
			throw new BoValidationError("CANONICAL_TO_XML",
					"Data validation failed for element " + mTypeName, e);
		}
	}

	/**
	 * Builds the TibrvMsg for one element: ^class^ and ^idx^ first, then one field per child that
	 * has data, in child order. Required children with null data fail.
	 */
	TibrvMsg canonicalToRV(HashMap canonicalData, Vector prefixList)
			throws BoValidationError
	{
		TibrvMsg msgData = new TibrvMsg();
		try
		{
			if (mAELocal != null)
			{
				msgData.add("^class^", mAELocal);
				// ^idx^ is this element's 1-based position in prefixList, matching the keys
				// makePrefixList writes: with prefixList [/a, /b] and mAEDir /b it is 2. An aeDir
				// missing from the list gives 0.
				msgData.add("^idx^", new Integer(prefixList.indexOf(mAEDir) + 1));
			}
			Iterator childKeys = mChildren.keySet().iterator();
			SimpleType child = null;
			String childName = null;
			HashMap dataMap = canonicalData;
			Object data = null;

			while (childKeys.hasNext())
			{
				childName = (String) childKeys.next();
				child = (SimpleType) mChildren.get(childName);
				data = dataMap.get(childName);
				if (data == null && child.isRequired())
					throw new BoValidationError("CANONICAL_TO_RV",
							"Data for element "+childName+" with parent element "+mAELocal+" cannot be NULL");
				if (data != null)
				{
					if (child.isSimpleType())
						data = child.canonicalToRV(data);
					else
						data = ((ComplexType) child).canonicalToRV(
								(HashMap) data, prefixList);
					if (data != null)
						msgData.add(childName, data);
				}
			}
			return msgData;
		}
		catch (BoValidationError ex)
		{
			throw ex;
		}
		catch (Exception e)
		{
			throw new BoValidationError("CANONICAL_TO_RV",
					"Data validation failed for element " + mTypeName, e);
		}
	}

	/**
	 * Writes "default", then entries "1".."n" for the prefix paths in Vector order, then one more
	 * entry with the same fixed path as default. For two paths /a and /b the keys are default,
	 * 1=/a, 2=/b, 3=fixed path; after the loop i equals sz, so the last key is sz+1.
	 */
	private TibrvMsg makePrefixList(Vector prefixList)
			throws TibrvException
	{
		TibrvMsg prefixListMsg = new TibrvMsg();

		prefixListMsg.add("default", "/tibco/public/scalar/ae");
		int i, sz = prefixList.size();
		for (i = 0; i < sz; i++)
			prefixListMsg.add(String.valueOf(i + 1), prefixList
					.elementAt(i));
		prefixListMsg.add(String.valueOf(i + 1), "/tibco/public/scalar/ae");
		return prefixListMsg;
	}

	public static ExpandedName sToExpName(String uri, String localName)
	{
		return (sIsValid(uri) ? ExpandedName.makeName(uri, localName)
				: ExpandedName.makeName(localName));
	}

	public static boolean sIsValid(String string)
	{
		return (string != null && string.length() > 0);
	}

	public HashMap getChildren()
	{
		return mChildren;
	}

	public String getMsgName()
	{
		return mAELocal;
	}

}
