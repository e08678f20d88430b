package com.tibco.ax.fw.runtime.impl;

import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

/**
 * Represents a message that is recieved by the outbound subsystem for packging
 * or sending to external recipients. Each instances references a single
 * unpackaged message (raw business data)
 */
public class BusinessMessage implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable after the class changes.
	 */
	static final long serialVersionUID = -6572667988087700388L; 
	
    /** core data representation of the message to be sent */
	private MessageData mMsg;
	private MessageData mNRMsg;
	private MessageData mNRSigningKey;
	
    /** whether acknowledgements must be generated or not */
	private boolean mIsTransportAck = false;
	
    /** whether message is signed or not */
	private boolean mIsSigned = false;
	
    /** whether message is encrypted or not */
	private boolean mIsEncrypted = false;
	
	/** whether messae is compressed or not */
	private boolean mIsCompressed = false;
	
    /** whether message being sent/received has an error or not */
	private boolean mIBMessageError = false;
	
    /** whether or not message has been pre-processed at the prepare stage.
     * typically this is for message that have been preprocessed at receive stage
     * and the prepare stage should skip this step
     */
	private boolean	mIBMessagePreprocessed = false;

    /** whether or not the message has extra CRLF added in the header. */
	private boolean mIBExtraCRLF = false;
    
    /** flag that indicates if the message is tibXMLMessage or not. Default is 'false' */
    private boolean mIBTibXMLMsg = false;
	
	/** content type of the mime wrapper if message has a mime type wrapper */
	private String mIBContentType = null;
	
	/** mime subject if message arrives with a mime subject */
	private String mIBMimeSubject = null;
	
	/**
	 * Fields prefixed IB describe the inbound message and those prefixed OB the outbound one.
	 * Every flag starts false and every reference starts null.
	 */
	private String mIBCompressionOrder = null;
	
	/** if the inbound is a mime message, then we save its original mime message ID */
	private String mIBOriginalMimeMessageId = null;
	
	private Vector mIBAttachmentFilenames = null;

	/** this map contains additional message-related information needed to be passed up
	 * to the business process during routing resolution
	 */
	private Map mIBAdditionalMsgData = null;
	

    /** whether to note sign message before sending it */
	private boolean mSign = false;
	
    /** whether to encrypt message before sending it */
	private boolean mEncrypt = false;
    
	private boolean mCompress = false;
	
	private String  mOBContentType = null;
	
	private String mOBCompressionOrder = null;
	
	private Map mOBAdditionalMsgData = null;

    /** filename of transport request information for insitu messages */
    private String mInsituRequestFile = null;

    /** array of filenames of the payloads for insitu messages */
    private String[] mInsituPayloadFile = null;

    /** the transport on which the insitu message is received */
    private String mInsituTransport = null;
	
	/**
	 * Only constructor for business message that
	 * represents a single application level message
	 * @param message core data representation of message from application
	 */
	public BusinessMessage(MessageData message) {
		// Only the message data is set. Every flag and optional value keeps its default until a
		// setter is called.
		mMsg = message;
	}
	
	/**
	 * Get message data object for the message. This format is independent of the encoding format
	 * @return the message core data representation
	 */
	public MessageData getMessage() {
		return mMsg;
	}

	/**
	 * Adds message data for an application message
	 * @param message the core data respresentation
	 */
	public void setMessage(MessageData message) {
		mMsg = message;
	}
    
	/**
	 * Determines whether an error was encountered during receive/packaging preprocessing
	 * @return flag to indicate whether the error exists
	 */
	public boolean isIBMessageError() {
		return mIBMessageError;
	}

	/** 
	 * Flags that there was a pre-process error encountered during these stages
	 * @param error flag to indicate whether there was an error during receive/packaging stages
	 */
	public void setIBMessageError(boolean error) {
		mIBMessageError = error;
	}

	/**
	 * Flags whether the message needs to be preprocessed at Prepare stage.
	 * 
	 * @return <code>true</code> if message is preprocessed
	 */
	
	public boolean isIBMessagePreprocessed() {
		return mIBMessagePreprocessed;
	}

	/**
	 * Sets a flag indicating whether the message has been preprocessed at
	 * recipient stage already.
	 * 
	 */
	public void setIBMessagePreprocessed() {
		// One-way. No method here clears the flag again.
		mIBMessagePreprocessed = true;
	}
	
	public boolean hasExtraCRLF() {
		return mIBExtraCRLF;
	}	
	
	/**
	 * Setter overload sharing the getter's name. The same pattern is used by isTransportAck and
	 * the isIB/isOB flag methods.
	 */
	public void hasExtraCRLF(boolean crlf) {
		mIBExtraCRLF = crlf;
	}	
	
	public String getIBContentType() {
	  return mIBContentType;
	}
	
	public void setIBContentType(String ct) {
	  mIBContentType = ct;
	}
	
	public String getIBMimeSubject() {
	  return mIBMimeSubject;
	}
	
	public void setIBMimeSubject(String ct) {
	  mIBMimeSubject = ct;
	}

	
	/** Does this inbound message require an acknowledgement sent back
	 * to the sender (Only transport level operation would require it
	 * so this should be false at higher levels
	 */
	public boolean isTransportAck() {
		return mIsTransportAck;
	}

	/**
     * Set whether this inbound message needs an acknowledgement sent
     * back at the transport level once processed. By default this
     * should be false so it will default to higher levels returning this
     * as false
     * @param ack whether or not to generate an ack
     */
	public void isTransportAck(boolean ack) {
		mIsTransportAck = ack;
	}

    /**
     * whether the incoming message is signed or not.
     * Will default to false at the higher levels
     * @return flag indicating whether message is signed
     */
	public boolean isIBMessageSigned() {
		return mIsSigned;		
	}
	
	public void isIBMessageSigned(boolean signed) {
		mIsSigned = signed;		
	}
	
	public boolean isIBMessageEncrypted() {
		return mIsEncrypted;		
	}
	
	public void isIBMessageEncrypted(boolean encrypted) {
		mIsEncrypted = encrypted;		
	}
	
	public boolean isIBMessageCompressed() {
        return mIsCompressed;
    }
	
	public void isIBMessageCompressed(boolean compressed) {
	        mIsCompressed = compressed;
	}
	
	public String getIBCompressionOrder() {
	  return mIBCompressionOrder;
	}
	
	public void setIBCompressionOrder(String order) {
	  mIBCompressionOrder = order;
	}
	
	public String getIBOriginalMimeMessageId() {
	  return mIBOriginalMimeMessageId;
	}
	
	public void setIBOriginalMimeMessageId(String id) {
	    // Null or single-character IDs are ignored and any earlier value is kept.
	    if ( (id != null) && (id.length() > 1) ) {
		  mIBOriginalMimeMessageId = id;
        }
	}

	public Vector getIBAttachmentFilenames() {
		// Returns the stored Vector itself, so changes made by the caller are visible in this
		// message.
		return mIBAttachmentFilenames;
	}
	
	public void setIBAttachmentFilenames(Vector filenames) {
		// Keeps the caller's Vector, not a copy.
		mIBAttachmentFilenames = filenames;
	}

	/**
	 * Gets additional message-related information associated with the inbound message
	 * @return set of additional inbound message information
	 */
	public Map getIBAdditionalMsgData() {
		// Returns the stored map itself, not a copy.
		return mIBAdditionalMsgData;
	}
	
	/**
	 * Sets a set of additional message data that may be associated with the inbound
	 * message. 
	 * @param msgData set of additional message data that is provided to the inbound
	 * business processes
	 */
	public void setIBAdditionalMsgData(Map msgData) {
		mIBAdditionalMsgData = msgData;
	}	

    public String getInsituRequestFile() {
        return mInsituRequestFile;
    }
    
    public void setInsituRequestFile(String fname) {
    	mInsituRequestFile = fname;
    }
    
    public String[] getInsituPayloadFile() {
        // Returns the stored array itself, not a copy.
        return mInsituPayloadFile;
    }
    
    public void setInsituPayloadFile(String[] fnames) {
    	mInsituPayloadFile = fnames;
    }

    public String getInsituTransport() {
        return mInsituTransport;
    }
    
    public void setInsituTransport(String trans) {
    	mInsituTransport = trans;
    }
	    
	public String getOBContentType() {
	  return mOBContentType;
	}
	
	public void setOBContentType(String ctype) {
	  mOBContentType = ctype;
	}
	
  /** return flag to indicate if this message needs to be signed or not
   *  @return sign flag
   */ 
  public boolean isOBMessageSigned() {
    return mSign;
  }
   
  public void isOBMessageSigned(boolean sign) {
    mSign = sign;
  }
  
   public boolean isOBMessageEncrypted() {
    return mEncrypt;
  }
  
  public void isOBMessageEncrypted(boolean encrypt) {
    mEncrypt = encrypt;
  }
  
  public boolean isOBMessageCompressed() {
    return mCompress;
  }
  
  public void isOBMessageCompressed(boolean compress) {
    mCompress = compress;
  }
  
  public String getOBCompressionOrder() {
    return mOBCompressionOrder;
  }
  
  public void setOBCompressionOrder(String order) {
    mOBCompressionOrder = order;
  }
  
    /**
    * Get additional message-related information associated with the outbound message
    * @return set of additional message information
    */    
  public Map getOBAdditionalMsgData() {
    return mOBAdditionalMsgData;
  }

	/**
	 * Sets a set of additional message data that may be associated with the outband
	 * message. 
	 * @param msgData set of additional message data that is provided to the outband
	 * business processes
	 */   
  public void setOBAdditionalMsgData(Map msgData) {
    mOBAdditionalMsgData = msgData;
  }
  
  public MessageData getNRMessage() {
	  return mNRMsg;
  }
	
  public void setNRMessage(MessageData message) {
	  mNRMsg = message;
  }

  public MessageData getNRKey() {
	  return mNRSigningKey;
  }

  public void setNRKey(MessageData key) {
	  mNRSigningKey = key;
  }
  
  public void isIBTibXMLMessage(boolean bval) {
      mIBTibXMLMsg = bval;
  }
  
  public boolean isIBTibXMLMessage() {
      return mIBTibXMLMsg;
  }
}
