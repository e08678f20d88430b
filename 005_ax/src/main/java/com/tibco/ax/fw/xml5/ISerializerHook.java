package com.tibco.ax.fw.xml5;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.schema.SmAttribute;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmType;

/**
 * Observer of the events StreamSink serializes. getMode() is a bit mask of the events wanted:
 * 1 attributes and element starts, 2 documents, so 3 for all of them with element ends; the
 * last argument of each call is the mode bit it was sent for.
 */
public interface ISerializerHook {

	public int getMode();

	public void startedDocument();

	public void endedDocument();

	public void receivedElement(ExpandedName name, SmElement declaration, SmType type, String namePath, int mode);

	public void endedElement(ExpandedName name, SmElement declaration, SmType type, int mode);

	public void receivedAttribute(ExpandedName name, XmlTypedValue value, SmAttribute declaration, int mode);

	public void receivedAttribute(ExpandedName name, String value, SmAttribute declaration, int mode);
}
