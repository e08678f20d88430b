package com.tibco.ax.fw.util;

import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XiNodeUtil {
	
	public XiNodeUtil(){
	}
	
	/**
	 * serialize the input xiNode to string
	 * 
	 * @param xiNode
	 * @return string
	 * @throws IOException
	 */
	public static String XiNodeToString(XiNode xiNode)
	throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A null node yields an empty string rather than an exception.
		if (xiNode != null)
			XiSerializer.serialize(xiNode, baos, null, true);

		// The bytes are decoded with the platform default charset.
		String string = baos.toString();
		return string;
	}
}
