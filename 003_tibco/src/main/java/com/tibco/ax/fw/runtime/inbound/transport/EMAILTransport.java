package com.tibco.ax.fw.runtime.inbound.transport;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Transport class for an incoming asynchronous message over EMAIL
 */
public interface EMAILTransport extends GatewayTransport, Serializable {

    /**
     * Interface fields are implicitly public static final. Serialization reads serialVersionUID
     * from each concrete class, so implementers need their own. The property keys below are
     * matched as exact, case-sensitive strings. "Headers" starts with a capital letter, and
     * "messageID" has the same value as the FTP-Get message id key.
     */
    long serialVersionUID = 2970326120809145494L;
    
    /**
     * Property key - Email from
     */
    public final static String PROP_EMAIL_FROM = "from";
    /**
     * Property key - Email to
     */
    public final static String PROP_EMAIL_TO = "to";
    /**
     * Property key - Email sent date
     */
    public final static String PROP_EMAIL_SENTDATE = "sentdate";
    /**
     * Property key - Email reply to
     */
    public final static String PROP_EMAIL_REPLYTO = "replyTo";
    
    /**
     * Property key - Email subject
     */
    public final static String PROP_EMAIL_SUBJECT = "subject";
    /**
     * Property key - Email headers
     */
    public final static String PROP_EMAIL_HEADERS = "Headers";
    /**
     * Property key - Email Raw Message
     */
    public final static String PROP_EMAIL_RAW_MESSAGE = "rawMessage";
    /**
     * Property key - Email File Name
     */
    public final static String PROP_EMAIL_FILE_NAME = "fileName";
    /**
     * Property key - Email Message Id
     */
    public final static String PROP_EMAIL_MESSAGEID = "messageID";    

    /**
     * From  
     * 
     * @return String
     */
    public String getFrom();
    
    /**
     * To
     * 
     * @return String
     */
    public String getTo();
    
    /**
     * SentDate
     * 
     * @return String
     */
    public String getSentDate();

    /**
     * ReplyTo
     * 
     * @return String
     */
    public String getReplyTo();
    
    /**
     * Subject
     * 
     * @return String
     */
    public String getSubject();

    /**
     * Header
     * @param name
     * @return String 
     */
    public String getHeader(String name);
    /**
     * Headers
     * @return HashMap 
     */
    public HashMap getHeaders();
        
    /**
     * infer the business protocol
     * 
     * @return the business protocol
     * @throws GtwyTransportException
     */
    public String inferBusinessProtocol() throws GtwyTransportException;
}
