/*
 * Shared string keys and values for marshalled business-object messages: scalar type names,
 * caret-wrapped control field names, meta-namespace attribute names, attachment map keys and
 * interaction type names. Classes implement the interface to use these names unqualified, as
 * BoAttachment does for the attachment keys. BoMarshaller reads ^data^, ^class^ and ^value^. It
 * treats other names that both start and end with a caret as control fields and skips them, unless
 * only digits sit between the carets.
 */
package com.tibco.ax.fw.util.aemeta;

public interface AESchemaConstants {
	
	public static final String AE_TYPE_INT="integer";
	public static final String AE_TYPE_LONG="long";
	public static final String AE_TYPE_DOUBLE="double";
	public static final String AE_TYPE_STRING="string";
	public static final String AE_TYPE_BOOLEAN="boolean";
	public static final String AE_TYPE_BS64BINARY="binary";
	
	/**
	 * A field named with carets on both sides is a control field, not business data; for example
	 * "^5^" is still read as data and is renamed "_5_".
	 */
	public static final String AE_CLASS = "^class^";
	public static final String AE_DATA = "^data^";
	public static final String AE_IDX = "^idx^";
	public static final String AE_PREFIXLIST = "^prefixList^";
	public static final String AE_PFMT = "^pfmt^";
	public static final String AE_TYPE = "^type^";
	public static final String AE_VER = "^ver^";
	public static final String AE_VALUE = "^value^";
	/**
	 * Unlike the keys above, this name has no carets.
	 */
	public static final String AE_DEFAULT = "default";

	public static final String AE_SCALAR = "/tibco/public/scalar/ae";
	/**
	 * It has the same text as AE_TYPE_BS64BINARY. When a nested message's ^class^ equals it, the
	 * marshaller stores that message's ^value^ directly instead of walking into the message.
	 */
	public static final String AE_BINARY = "binary";

	public static final String AE_CARET = "^";
	
	public static final String ATTRIB_NMS="http://www.tibco.com/ns/meta";
	public static final String ATTRIB_AEDIR="aeDir";
	public static final String ATTRIB_AELOCAL="aeLocal";
	public static final String ATTRIB_DECLAEDIR="declAEDir";
	public static final String ATTRIB_DECLAETYPE="declAEType";
	public static final String ATTRIB_SEQUENCEGN="sequenceGN";
	public static final String ATTRIB_ISUFFIX="isuffix";
	public static final String ATTRIB_QOS="qos";
	
	// ae msg att names
	public static final String AE_MSGATT_STDNAME="standardID";
	/**
	 * These keys also name the entries of the map built by BoAttachment.toMap.
	 */
	public static final String AE_MSGATT_CLOSURE="closure";
	public static final String AE_MSGATT_ATTNAME="name";
	public static final String AE_MSGATT_ATTCTYPE="content-type";
	public static final String AE_MSGATT_ATTCID="content-id";
	public static final String AE_MSGATT_ATTC="content";
	
	
	// ae xsi namespace string
	public static final String AE_STD_XSD_NMS="http://www.w3.org/";
	
	//======================================
	// interaction types
	//=========================================
	public static final String BO_ITYPE_INITIATOR_REQUEST="InitiatorRequest";
	public static final String BO_ITYPE_INITIATOR_RESPONSE="InitiatorResponse";
	public static final String BO_ITYPE_RESPONDER_REQUEST="ResponderRequest";
	public static final String BO_ITYPE_RESPONDER_RESPONSE="ResponderResponse";
	
	/**
	 * This is the same string as the initiator-request type, so comparing values cannot tell the
	 * two apart.
	 */
	public static final String INTERCOMP_ITYPE_MSHTOBMH_MSG=BO_ITYPE_INITIATOR_REQUEST;
	
}
