/*
 * Describes a nested element inside a ComplexElemData: mDataRef holds the nested element's own
 * layout, and this type adds whether it repeats (mIsSequence), its maximum count and its declared
 * class and aeDir. A single occurrence is converted entirely by mDataRef. A repeated one uses a
 * canonical HashMap from 1-based positions to item data, which maps to fields ^1^, ^2^ and so on
 * in a TibrvMsg and to same-named sibling elements in XML. Setting declAEDir also adds it to
 * mDataRef's prefix set; in canonicalToRV that path's position in the passed prefix list gives the
 * sequence's ^idx^.
 */
package com.tibco.ax.fw.util.aemeta;

import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.xml.data.primitive.XmlNodeKind;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.jms.Message;

public class ComplexType extends SimpleType
{
	private ComplexElemData	mDataRef;
	private boolean			mIsSequence;
	private String			mDeclAEType;
	private String			mDeclAEDir;
	private int				mMaxOccurs;

	public ComplexType(ComplexElemData dataRef, String valueType,
			int minOccurs)
	{
		super(valueType, minOccurs);
		mDataRef = dataRef;
	}

	public boolean isSequence()
	{
		return mIsSequence;
	}

	@Override
	public boolean isSimpleType()
	{
		return false;
	}

	public ComplexElemData getDataRef()
	{
		return mDataRef;
	}

	public String getDeclAEType()
	{
		return mDeclAEType;
	}

	public String getDeclAEDir()
	{
		return mDeclAEDir;
	}

	public void setAttribs(String declAEDir, String declAEType,
			boolean isSequence, int maxOccurs)
	{
		mDeclAEDir = declAEDir;
		// Preserve the declaring aeDir path: it is added to the
		// prefixList of the parent message node
		if (mDataRef != null && mDeclAEDir != null)
			mDataRef.appendToPrefixList(mDeclAEDir);
		mDeclAEType = declAEType;
		mIsSequence = isSequence;
		mMaxOccurs = maxOccurs;
	}

	public void setAttribute(String attribName, String attribValue)
	{
		if (attribName == null || attribValue == null)
			return;
		if (attribName.equals("declAEDir"))
		{
			mDeclAEDir = attribValue;
			// Preserve the declaring aeDir path: it is added to the
			// prefixList of the parent message node
			if (mDataRef != null && mDeclAEDir != null)
				mDataRef.appendToPrefixList(mDeclAEDir);
		}
		else if (attribName.equals("declAEType"))
			mDeclAEType = attribValue;
		else if (attribName.equals("sequenceGN"))
			mIsSequence = attribValue.equals("true");
	}

	public void setMaxOccurances(int maxOccurs)
	{
		mMaxOccurs = maxOccurs;
	}

	/**
	 * Converts an MTree field of the parent into canonical form. Null input is an error only when
	 * required. For a sequence the item count is the field count minus the pseudo-fields: with
	 * ^class^, ^idx^, ^1^, ^2^, ^3^ present, 5 - 2 = 3 items, each read as ^n^ and stored under
	 * Integer n.
	 */
	HashMap rvToCanonical(MTree sourceData) throws BoValidationError
	{
		if (sourceData == null && isRequired())
			throw new BoValidationError("Required data missing");
		if (sourceData == null)
			return null;

		String srcAeType = (String) sourceData.getValue("^class^");
		// The class check is skipped when no declared type was set; otherwise ^class^ must match
		// exactly, and an absent ^class^ fails too.
		if (mDeclAEType != null && !mDeclAEType.equals(srcAeType))
			throw new BoValidationError("RV_TO_CANONICAL", "Incorrect data type "
					+ srcAeType + ", expected " + mDeclAEType);

		// ^idx^ value can be counted as one pseudo-element if it exists
		int pseudoCnt = 1;
		if (sourceData.getValue("^idx^") != null)
			pseudoCnt++;

		HashMap data = null;
		if (mIsSequence)
		{
			int elemCnt = sourceData.getFieldCount() - pseudoCnt;
			// A required sequence with no items, or more items than mMaxOccurs, is rejected; e.g.
			// four items with maxOccurs 3 fail.
			if ((elemCnt == 0 && isRequired()) || elemCnt > mMaxOccurs)
				throw new BoValidationError("RV_TO_CANONICAL",
						"Element "
								+ mDeclAEType
								+ " occurs "
								+ elemCnt
								+ " times which exceeds the max occurs constraint of"
								+ mMaxOccurs);
			if (elemCnt > 0)
			{
				// make data a sequence of values (1-based)
				data = new HashMap();
				Object eachElem = null;
				for (int i = 0; i < elemCnt; i++)
				{
					eachElem = sourceData.getValue("^" + (i + 1)
							+ "^");
					if (eachElem == null)
						throw new BoValidationError("RV_TO_CANONICAL",
								"Sequence of " + srcAeType
										+ " expected, sequence ^" + (i + 1)
										+ "^ element missing");
					// Items that are MTree subtrees go through mDataRef unless the value type is
					// "binary"; other items use the single-value conversion inherited from
					// SimpleType.
					if (eachElem instanceof MTree
							&& (mValueType == null || !mValueType.equals("binary")))
						eachElem = mDataRef.rvToCanonical((MTree) eachElem);
					else
						eachElem = rvToCanonical(eachElem);
					if (eachElem != null)
						// make data a sequence of values (1-based)
						data.put(new Integer(i + 1), eachElem);
				}
			}
		}
		else
			data = mDataRef.rvToCanonical(sourceData);
		return data;
	}

	/**
	 * Collects the direct element children of parentData whose local name equals elementName,
	 * ignoring their namespace, then checks the count: none is an error only when required, more
	 * than one is an error unless this is a sequence, and a sequence may not exceed mMaxOccurs.
	 */
	HashMap xmlToCanonical(String elementName, XiNode parentData)
			throws Exception
	{
		if (parentData == null && isRequired())
			throw new BoValidationError("XML_TO_CANONICAL", "Element "
					+ elementName + " is a required attribute");
		if (parentData == null)
			return null;

		Vector thisTypeElems = new Vector();
		String childName = null;
		for (XiNode child = parentData.getFirstChild(); child != null; child = child
				.getNextSibling())
		{
			if (child.getNodeKind() == XmlNodeKind.ELEMENT)
			{
				childName = child.getName().getLocalName();
				if (childName.equals(elementName))
					thisTypeElems.addElement(child);
			}
		}
		int elemCnt = thisTypeElems.size();
		if (elemCnt == 0 && isRequired())
			throw new BoValidationError("XML_TO_CANONICAL", "Element "
					+ elementName + " is a required attribute");
		if (elemCnt == 0)
			return null;

		if (!mIsSequence && elemCnt > 1)
			throw new BoValidationError("XML_TO_CANONICAL", "Element "
					+ elementName + " should not be a repeating element");
		if (mIsSequence && elemCnt > mMaxOccurs)
			throw new BoValidationError("XML_TO_CANONICAL", "Element "
					+ elementName + " occurs " + elemCnt
					+ " times which exceeds the max occurs constraint of"
					+ mMaxOccurs);

		HashMap data = null;
		if (mIsSequence)
		{
			// make data a sequence of values (1-based)
			data = new HashMap();
			Object eachElem = null;
			for (int i = 0; i < elemCnt; i++)
			{
				eachElem = thisTypeElems.elementAt(i);
				// When the referenced element declares no children, each item is treated as a
				// single value and converted by the inherited xmlToCanonical.
				if (mDataRef.getChildren().size() == 0)
					eachElem = xmlToCanonical((XiNode) eachElem);
				else
					eachElem = mDataRef.xmlToCanonical((XiNode) eachElem);
				if (eachElem != null)
					// make data a sequence of values (1-based)
					data.put(new Integer(i + 1), eachElem);
			}
		}
		else
			data = mDataRef
					.xmlToCanonical((XiNode) thisTypeElems.elementAt(0));
		// An empty result, for instance when every item converted to null, is returned as null so
		// the parent drops the entry.
		return (data != null && data.size() > 0) ? data : null;
	}

	/**
	 * Sequence items are appended straight to parentNode as siblings named thisNodeName, with no
	 * wrapping element; map items are built by mDataRef, byte[] values via setBytes, and others as
	 * text from toString(). A non-sequence value is one element built by mDataRef.
	 */
	void canonicalToXML(XiFactory factory, XiNode parentNode,
			String thisNodeName, HashMap dataMap, Message emptyJMSMsg) throws Exception
	{
		XiNode thisNode = null;
		if (mIsSequence)
		{
			int elemCnt = dataMap.size();
			if ((elemCnt == 0 && isRequired()) || elemCnt > mMaxOccurs)
				throw new BoValidationError("CANONICAL_TO_XML", "Element "
						+ mDeclAEType + " occurs " + elemCnt
						+ " times which exceeds the max occurs constraint of"
						+ mMaxOccurs);
			if (elemCnt > 0)
			{
				Object eachElem = null;
				Vector keys = sequenceKeys(dataMap);
				for (int i = 0; i < keys.size(); i++)
				{
					// get elements of the sequence (1-based)
					int key = ((Integer) keys.elementAt(i)).intValue();
					eachElem = dataMap.get(new Integer(key));
					// Keys may be Integer or their String form. They are read in ascending numeric
					// order, so a gap in the keys is skipped.
					if (eachElem == null)
						eachElem = dataMap.get(String.valueOf(key));
					if (eachElem instanceof HashMap)
						parentNode
								.appendChild(mDataRef.canonicalToXML(factory,
										thisNodeName, (HashMap) eachElem, emptyJMSMsg));
					else
					{
						eachElem = canonicalToXML(eachElem, thisNodeName, emptyJMSMsg);
						if (eachElem instanceof byte[])
						{
							XiChild.setBytes(parentNode, ComplexElemData.sToExpName(
									getNamespaceURI(), thisNodeName),
									(byte[]) eachElem);
						}
						else
						{
							thisNode = factory.createElement(ComplexElemData.sToExpName(
									getNamespaceURI(), thisNodeName));
							thisNode.setStringValue(eachElem.toString());
							parentNode.appendChild(thisNode);
						}
					}
				}
			}
		}
		else
		{
			thisNode = mDataRef.canonicalToXML(factory, thisNodeName, dataMap, emptyJMSMsg);
			if (thisNode != null)
				parentNode.appendChild(thisNode);
		}
	}

	/**
	 * Returns the TibrvMsg that becomes this child's field in the parent. A sequence message
	 * carries ^class^ and ^idx^ when a declared type is set, then items in ascending key order
	 * numbered from the loop position, so keys {1, 3} are written as ^1^ and ^2^.
	 */
	TibrvMsg canonicalToRV(HashMap dataMap, Vector prefixList)
			throws BoValidationError, Exception
	{
		TibrvMsg msgData = null;
		if (mIsSequence)
		{
			int elemCnt = dataMap.size();
			if ((elemCnt == 0 && isRequired()) || elemCnt > mMaxOccurs)
				throw new BoValidationError("CANONICAL_TO_RV", "Element "
						+ mDeclAEType + " occurs " + elemCnt
						+ " times which exceeds the max occurs constraint of"
						+ mMaxOccurs);

			msgData = new TibrvMsg();
			if (mDeclAEType != null)
			{
				msgData.add("^class^", mDeclAEType);
				int idx = prefixList.indexOf(mDeclAEDir) + 1;
				// If mDeclAEDir is not in prefixList, indexOf gives -1 and idx falls back to the
				// list size: with [/a, /b] and /c the value is 2.
				idx = (idx == 0) ? prefixList.size() : idx;
				msgData.add("^idx^", new Integer(idx));
			}
			Object eachElem = null;
			Vector keys = sequenceKeys(dataMap);
			for (int i = 0; i < keys.size(); i++)
			{
				// get elements of the sequence (1-based)
				int key = ((Integer) keys.elementAt(i)).intValue();
				eachElem = dataMap.get(new Integer(key));
				if (eachElem == null)
					eachElem = dataMap.get(String.valueOf(key));
				if (eachElem instanceof HashMap)
					msgData.add("^" + (i + 1) + "^", mDataRef
							.canonicalToRV((HashMap) eachElem, prefixList));
				else
					msgData.add("^" + (i + 1) + "^",
							canonicalToRV(eachElem));
			}
		}
		else
			msgData = mDataRef.canonicalToRV(dataMap, prefixList);
		return msgData;
	}

	/**
	 * Parses every key's toString() as an Integer and sorts them in a TreeSet, so Integer 1 and
	 * String "1" collapse to one key; {"10", 2} yields [2, 10]. A non-numeric key throws
	 * NumberFormatException.
	 */
	private static Vector sequenceKeys(HashMap dataMap)
	{
		TreeSet keys = new TreeSet();
		for (Iterator it = dataMap.keySet().iterator(); it.hasNext();)
			keys.add(Integer.valueOf(it.next().toString()));
		return new Vector(keys);
	}

}
