/*
 * Serializes XML while rewriting namespace URIs, tracking the name path of each open element, and
 * substituting text values at registered paths. Names and prefix mappings pass through the remap
 * table before reaching the base serializer. While isCalcPath is true, startElement pushes onto
 * the StateStack, endElement pops it, and text looks the current path up in the XPathRegistry.
 * Parse problems arrive through the ErrorHandler methods and are kept as text with locator hints,
 * and an optional hook is notified according to its mode bits. setPathReg or setMaps must supply a
 * registry before any element or text event, because isCalcPath reads it.
 */
package com.tibco.ax.fw.xml5;

import com.tibco.util.regexpr.PatternTerm;
import com.tibco.util.regexpr.RegExpr;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlInteger;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.data.primitive.XmlUntypedAtomic;
import com.tibco.xml.data.primitive.values.XmlUntypedAtomicValue;
import com.tibco.xml.data.primitive.values.XsString;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.SmTypeFacet;
import com.tibco.xml.serialization.DefaultXmlContentSerializer;
import com.tibco.xml.xpath.serialization.XPath10Serializer;

import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <b>StreamSink</b> extends the Xml serializer in order to perform several
 * useful functions for the transform operation.  These include the ability
 * to calculate the path of a particular XmlTypedValue artifact and the ability
 * to invoke a simple callback with the path/value.
 *
 */
public final class StreamSink extends DefaultXmlContentSerializer
	implements ErrorHandler {
	private OutputStreamWriter mWriter;
	private Locator mLocator;
	private StringBuffer mErrors = new StringBuffer();
	private StringBuffer mWarnings = new StringBuffer();
	private StringBuffer mInfo = new StringBuffer();
	/**
	 * Remaining error budget: with the default of 100, calls 1 to 100 are recorded, and later
	 * calls find zero or less and are dropped.
	 */
	private int mMaxErrors = 100;
	private StateStack mStateStack = new StateStack();
	/**
	 * Maps each namespace URI to the prefix last bound to it, so a remapped URI can keep the old
	 * prefix.
	 */
	private HashMap mPrefixMap = new HashMap();
	/**
	 * Old namespace URI to replacement URI; it is shared by reference when maps are migrated from
	 * another sink.
	 */
	private Hashtable mNewNsMap = new Hashtable();
	private String mOutEnc;
	private String mDoctype;
	private InterestCallback mCB;
	private XPathRegistry mPathReg;
	private ISerializerHook mHook;
	/**
	 * Name path to the concatenated messages of errors raised while that element was open.
	 */
	private HashMap mErrorElements = new HashMap();

	/**
	 * Constructor for StreamSink.
	 * @param writer
	 * @param encoding
	 */
	public StreamSink(OutputStreamWriter writer, String encoding) {
		super(writer, encoding);
		setAtomicValueSerializer(XPath10Serializer.getInstance());
		mWriter = writer;
	}

	public void close() {
		try {
			try {
				// The nested finally closes the writer even if flush throws; in that case the
				// clearing steps are skipped and the failure is appended to the existing errors.
				mWriter.flush();
			} finally {
				mWriter.close();
			}
			mErrors.setLength(0);
			mWarnings.setLength(0);
			mInfo.setLength(0);
			// This nulls the state stack's internal stacks, so the sink must not receive element
			// events after close.
			mStateStack.close();
			mPrefixMap.clear();
		} catch (Exception e) {
			mErrors.append(
				"Error in closing the output: " + e.getMessage() + "\r\n");
		}
	}

	XPathRegistry getPathReg() {
		return mPathReg;
	}
	
	void setPathReg(XPathRegistry pathreg) {
		mPathReg = pathreg;
	}
	
	void remapNamespace(String oldNs, String newNs) {
		mNewNsMap.put(oldNs, newNs);
	}

	boolean removeNamespaceRemap(String ns) {
		return mNewNsMap.remove(ns) != null;
	}
	
	Hashtable getNamespaceRemapMap() {
		return mNewNsMap;
	}
	
	public InterestCallback getInterestCB() {
		return mCB;
	}

	boolean isCalcPath() {
		// Path tracking is on when the registry holds any path, or when the hook has mode bit 1.
		return mPathReg.getPathMap().size() > 0 || isHook(1);
	}
  
    public void setInterestCB(InterestCallback icb) {
		mCB = icb;
	}

	/**
	 * @see com.tibco.xml.serialization.DefaultXmlContentSerializer#prefixMapping(String, String)
	 */
	public void prefixMapping(String prefix, String uri) throws SAXException {
	    // The URI is remapped before it is recorded and declared. After remapNamespace("urn:a",
	    // "urn:b"), prefixMapping("p", "urn:a") binds p to urn:b.
	    String newns = uri == null ? null : (String) mNewNsMap.get(uri);
	    uri = newns == null ? uri : newns;	    
		trackNsMaps(prefix, uri);
		super.prefixMapping(prefix, uri);
	}

	/**
	 * @see com.tibco.xml.serialization.XmlContentSerializer#attribute(ExpandedName, XmlTypedValue, SmAttribute)
	 */
	public void attribute(
		ExpandedName name,
		XmlTypedValue value,
		SmAttribute declaration)
		throws SAXException {
	    if(isHook(1)) {
	        // The hook sees the attribute under its original name, before adjustName rewrites it.
	        mHook.receivedAttribute(name, value, declaration, 1);
	    };

	    name = adjustName(name);
		super.attribute(name, value, declaration);
	}

	/**
	 * @see com.tibco.xml.serialization.XmlContentSerializer#attribute(ExpandedName, String, SmAttribute)
	 */
	public void attribute(
		ExpandedName name,
		String value,
		SmAttribute declaration)
		throws SAXException {
	    if(isHook(1)) {
	        mHook.receivedAttribute(name, value, declaration, 1);
	        
	    }
	    name = adjustName(name);
		super.attribute(name, value, declaration);
	}

	/**
	 * @see com.tibco.xml.serialization.DefaultXmlContentSerializer#startDocument()
	 */
	public void startDocument() throws SAXException {
		try {
			// For non-UTF-8 output the declaration is written here; setEncodeOut turns off the
			// base serializer's own declaration for such encodings, so only one is written.
			if (!"UTF-8".equals(mOutEnc)) {
				mWriter.write(
					"<?xml version=\""
						+ "1.0"
						+ "\" encoding=\""
						+ mOutEnc
						+ "\"?>");
			}

		    if(isHook(3)) {
		        mHook.startedDocument();
		    };
		} catch (Exception e) {
			throw new SAXException(
				"Error in writing the XML declaration: " + e.getMessage());
		} finally {
			// Runs in finally, so the base serializer starts the document even when the
			// declaration or hook fails.
			super.startDocument();
		}
	}

	/**
	 * @see com.tibco.xml.serialization.XmlContentSerializer#startElement(ExpandedName, SmElement, SmType)
	 */
	public void startElement(
		ExpandedName name,
		SmElement declaration,
		SmType type)
		throws SAXException {
		try {
			name = adjustName(name);
			// The first element's local name, after remapping, becomes the doctype.
			if (mDoctype == null)
				mDoctype = name.getLocalName();
			if (isCalcPath()) {
				// Pushed before the hook call, so the name path given to the hook includes this
				// element.
				mStateStack.push(name, declaration, type);
			}
		
			if (isHook(1)) {	
			    mHook.receivedElement(name, declaration, type, mStateStack.getNamePath(), 1);
			}
		} catch (Exception e) {
		    throw new SAXException(e);
		} finally {
			// The base serializer still gets the element when tracking or the hook throws; the
			// SAXException follows.
			super.startElement(name, declaration, type);
		}
	}
	
	/**
	 * @see com.tibco.xml.serialization.XmlContentSerializer#endDocument()
	 */
	public void endDocument() throws SAXException {
	    if(isHook(3)) {
	        mHook.endedDocument();
	    };
	    
		super.endDocument();
	}

	/**
	 * @see com.tibco.xml.serialization.XmlContentSerializer#endElement(ExpandedName, SmElement, SmType)
	 */
	public void endElement(
		ExpandedName name,
		SmElement declaration,
		SmType type)
		throws SAXException {
		if (isHook(3)) {
		    // The hook is told before serialization, and it receives the name as passed in,
		    // without remapping.
		    mHook.endedElement(name, declaration, type, 3);
		}

		super.endElement(name, declaration, type);
		// Pops only under the same condition that pushed, so isCalcPath must not change between an
		// element's start and end, or the stacks become unbalanced.
		if (isCalcPath())
			mStateStack.pop();
	}

	/**
	 * This method may do value subistitutions, i.e. when the schema is present
	 * AND the path returned from the matcher exists in the supplied xpath.
	 * @see com.tibco.xml.serialization.XmlContentSerializer#text(XmlTypedValue, boolean)
	 */
	public void text(XmlTypedValue value, boolean reserved)
		throws SAXException {
		XmlTypedValue current = value;
		String matcher = null;
		String namepath = null;
		if (isCalcPath()) {
			namepath = mStateStack.getNamePath();
			// A null matcher means no substitution at this path.
			matcher = mPathReg.matcher(namepath);
		}

		if (null != matcher) {
			try {
				SmType type =
					(SmType) mStateStack.peekType(); // yes we can do this it comes from our overriding
				XmlTypedValue old = current;
				// With a schema type, the value becomes the callback's answer to its serialized
				// form, or the matcher string when no callback is set, and is then validated with
				// this sink passed in. Untyped atomic values get the same replacement as untyped
				// values, without validation.
				if (null != type) {
					if (mCB != null) {
						String nv = current.getSerializedForm(this);
						current = new XsString(mCB.onInterest(namepath, nv));
					} else {
						current = new XsString(matcher);
					}

					// under certian circumstances, this may yield -00 hence the transform
					// may fail on the received end, thus we need to handle the the case of
					// returns as integers as something special.
					if (old instanceof XmlInteger)
						current = maybeSpecialHandleInteger(current);

					type.validate(current, this);
				} else if (current instanceof XmlUntypedAtomic) {
					if (mCB != null) {
						String nv = ((XmlUntypedAtomic) current).castAsString();
						current =
							new XmlUntypedAtomicValue(
								mCB.onInterest(namepath, nv));
					} else {
						current = new XmlUntypedAtomicValue(matcher);
					}
				}
			} catch (Exception e) {
				// The failure is logged under the element's path, and whatever value current holds
				// at this point is still written.
				mErrors.append(
					"Substitution failed: "
						+ mStateStack.getNamePath()
						+ ": "
						+ e.getMessage()
						+ "\r\n");
			}
		} else if (current instanceof XmlInteger) {
			// Integers outside registered paths are still padded to the pattern length.
			current = maybeSpecialHandleInteger(current);
		}

		super.text(current, reserved);
	}
	
	/**
	 * Returns the value unchanged on any failure, such as an empty type stack when tracking is off
	 * or a type without a pattern facet.
	 */
	private XmlTypedValue maybeSpecialHandleInteger(XmlTypedValue value) {
		XmlTypedValue current = value;
		try {
			String nv = value.getSerializedForm(this);
			SmTypeFacet stf =
				((SmType) mStateStack.peekType()).getFacet(
					SmTypeFacet.FACET_PATTERN_NAME);
			PatternTerm pt = RegExpr.parse(stf.getStringValue());
			// The pattern's minimum occurrence acts as the minimum length. With a minimum of 5,
			// "42" becomes "00042"; on success the result is always an XsString, even without
			// padding.
			int mind = pt.getMinOccurrence();

			// pad with leading zeros up to the pattern's minimum length
			if (nv != null && nv.length() < mind) {
				int prep = mind - nv.length();
				StringBuffer sb = new StringBuffer();
				while (prep-- > 0) {
					sb.append('0');
				}
				sb.append(nv);
				nv = sb.toString();
			}

			current = new XsString(nv);
		} catch (Exception e) {
			//ignore
		}
		return current;
	}

	/**
	 * @see com.tibco.xml.serialization.XmlContentSerializer#text(String, boolean)
	 */
	public void text(String s, boolean isCData) throws SAXException {
		super.text(s, isCData);
	}

	/** 
	 * @see com.tibco.xml.serialization.DefaultXmlContentSerializer#setDocumentLocator(Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		mLocator = locator;
		super.setDocumentLocator(locator);
	}

	protected Locator getLocator() {
		return mLocator;
	}

	public String getErrors() {
		return mErrors.length() == 0 ? "" : mErrors.toString();
	}

	public String getWarnings() {
		return mWarnings.length() == 0
			? ""
			: mWarnings.toString();
	}

	public String getInfo() {
		return mInfo.length() == 0 ? "" : mInfo.toString();
	}

	String getDoctype() {
		return mDoctype;
	}

	/**
	 * @see org.xml.sax.ErrorHandler#error(SAXParseException)
	 */
	public void error(SAXParseException e) {
		if (mMaxErrors-- <= 0)
			return;
		String msg = e.getMessage();
		if (isCalcPath())
			updateErrorElements(msg);
		mErrors.append(msg + getLocatorHint() + "\r\n");
	}

	public void resetErrors() {
		mErrors.setLength(0);
	}

	/** 
	 * @see org.xml.sax.ErrorHandler#fatalError(SAXParseException)
	 */
	public void fatalError(SAXParseException e) {
		// Unlike error, a fatal error records its path whether or not tracking is on; with an
		// empty stack the path is "".
		if (mMaxErrors-- <= 0)
			return;
		String msg = e.getMessage();
		updateErrorElements(msg);
		mErrors.append(msg + getLocatorHint() + "\r\n");
	}

	/** 
	 * @see org.xml.sax.ErrorHandler#warning(SAXParseException)
	 */
	public void warning(SAXParseException e) {
		String msg = e.getMessage();
		mWarnings.append(msg + getLocatorHint() + "\r\n");
	}

	void setMaxErrors(int max) {
		mMaxErrors = max;
	}

	int getMaxErrors() {
		return mMaxErrors;
	}

	protected String getLocatorHint() {
		String hint = "";
		if (mLocator != null) {
			int ln = mLocator.getLineNumber();
			int cn = mLocator.getColumnNumber();
			hint =
				" [Line: "
					+ ln
					+ (cn >= 0 ? ", Column: " + cn : " ")
					+ "]";
		}
		return hint;
	}

	protected void updateErrorElements(String msg) {
		String loc = mStateStack.getNamePath();
		StringBuffer msgs = null;
		if ((msgs = (StringBuffer) mErrorElements.get(loc)) == null) {

			mErrorElements.put(
				mStateStack.getNamePath(),
				new StringBuffer(msg));
		} else {
			// Messages for the same path are joined with no separator.
			msgs.append(msg);
		}
	}

	protected ExpandedName adjustName(ExpandedName name) {
		String nsuri = name.getNamespaceURI();
		String newnsuri;
		if (nsuri != null
			&& (newnsuri = (String) mNewNsMap.get(nsuri)) != null) {
			name = new ExpandedName(newnsuri, name.getLocalName());
			// The prefix last seen for the old URI is carried to the new one, so the serializer
			// prefers the same prefix. A null prefix is recorded without setting a preference.
			String oldprefix = (String) mPrefixMap.get(nsuri);
			trackNsMaps(oldprefix, newnsuri);
		}
		return name;
	}

	void setEncodeOut(String enc) {
		mOutEnc = enc;
		if (!"UTF-8".equals(mOutEnc)) {
			setOmitXmlDeclaration(Boolean.TRUE);
		}
	}

	Map getErrorElements() {
		return mErrorElements;
	}

	protected void trackNsMaps(String prefix, String uri) {
		mPrefixMap.put(uri, prefix);
		// Null prefixes and URIs are still stored in the map, but a preference is set only when
		// both exist.
		if (null != prefix && null != uri) {
			setNamespaceMappingPreference(uri, prefix);
		}
	}

	protected void migrateMaps(StreamSink ss) {
		setMaps(ss.getNamespaceRemapMap(), ss.getPathReg());
	}
	
	protected void setMaps(Hashtable nsmap, XPathRegistry paths) {
		// These are references, not copies, so remaps or paths added through either sink affect
		// both.
		mNewNsMap = nsmap;
		mPathReg = paths;
	}
	
	protected void setHook(ISerializerHook hook) {
	    mHook = hook;
	}
	
	private boolean isHook(int mode) {
	    // Mode is a bit mask: a hook with mode 2 passes isHook(3) but not isHook(1), so it gets
	    // document events and endedElement but not start-element or attribute events.
	    return mHook != null && (mHook.getMode() & mode) > 0;
	}
	
	class StateStack {
		private Stack mNameStack = new Stack();
		private Stack mDeclStack = new Stack();
		private Stack mTypeStack = new Stack();

		private ExpandedName mLastName;
		private int mLastIndex;

		protected StateStack() {
		}

		protected void push(
			ExpandedName n,
			SmElement d,
			SmType t) {
			// The index counts consecutive same-named siblings only: <b/><b/> gives positions 1
			// and 2, but <b/><c/><b/> gives 1 for each.
			Integer index =
				n.equals(mLastName)
					? new Integer(mLastIndex + 1)
					: new Integer(0);
			// Cleared on push so children start counting afresh. In <x/><y><x/></y>, the inner x
			// would otherwise see the popped outer x and get index 1.
			mLastName = null;
			mNameStack.push(index);
			mNameStack.push(n);
			mDeclStack.push(d);
			mTypeStack.push(t);
		}

		protected void pop() {
			mLastName = (ExpandedName) mNameStack.pop();
			mLastIndex = ((Integer) mNameStack.pop()).intValue();
			mDeclStack.pop();
			mTypeStack.pop();
		}

		protected String getNamePath() {
			StringBuffer path = new StringBuffer();
			int pos = mNameStack.size();

			// the name stack holds index/name pairs
			for (int i = 0; i < pos; i++) {
				// The name stack alternates an Integer index and its name, so each pass consumes
				// two entries.
				int index = ((Integer) mNameStack.get(i++)).intValue();
				ExpandedName name = (ExpandedName) mNameStack.get(i);

				String prefix = null;
				prefix =
					(prefix != null && !"".equals(prefix))
						? prefix + ":"
						: "";
				// Paths use local names with 1-based positions, for example /order[1]/item[2].
				path.append(
					"/"
						+ prefix
						+ name.getLocalName()
						+ "["
						+ (index + 1)
						+ "]");
			}

			return path.toString();
		}

		protected Object peekName() {
			return mNameStack.peek();
		}

		protected Object peekDecl() {
			return mDeclStack.peek();
		}

		protected Object peekType() {
			return mTypeStack.peek();
		}

		protected void close() {
			mNameStack.clear();
			mDeclStack.clear();
			mTypeStack.clear();
			mNameStack = null;
			mDeclStack = null;
			mTypeStack = null;
		}
	}
}
