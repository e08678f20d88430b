/*
 * Builds and holds an ebMS 3.0 Messaging SOAP header model, either from a runtime message context
 * or by unmarshalling XML through JAXB. init(MessageContext) fills a Messaging element with a
 * UserMessage and/or a SignalMessage, chosen by the messagingType bit flags, and both share one
 * MessageInfo. Unmarshalling hands the parsed root to a setter found by reflection on its simple
 * class name. Header elements sit in a table keyed by element name and come back from
 * getHeaderElements in a fixed order. Attachments, signature data, decryption markers and auth
 * properties are held alongside for callers. Set messagingType before init(MessageContext) runs,
 * as the two-argument constructor does.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.EBMS3Exception;
import com.tibco.ax.ebms3.ebxmltags.AgreementRef;
import com.tibco.ax.ebms3.ebxmltags.CollaborationInfo;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Tag;
import com.tibco.ax.ebms3.ebxmltags.ErrorList;
import com.tibco.ax.ebms3.ebxmltags.From;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.ebxmltags.Messaging;
import com.tibco.ax.ebms3.ebxmltags.PartyId;
import com.tibco.ax.ebms3.ebxmltags.PartyInfo;
import com.tibco.ax.ebms3.ebxmltags.PullRequest;
import com.tibco.ax.ebms3.ebxmltags.Receipt;
import com.tibco.ax.ebms3.ebxmltags.ReferenceType;
import com.tibco.ax.ebms3.ebxmltags.SecurityHeaderType;
import com.tibco.ax.ebms3.ebxmltags.Service;
import com.tibco.ax.ebms3.ebxmltags.SignalMessage;
import com.tibco.ax.ebms3.ebxmltags.SignatureType;
import com.tibco.ax.ebms3.ebxmltags.To;
import com.tibco.ax.ebms3.ebxmltags.UserMessage;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;

/**
 * EBMS3MessageImpl class
 */
public class EBMS3MessageImpl implements EBMS3Message {

    /**
     * Root header element. Only init(MessageContext) also registers it under the "Messaging" key
     * of m_headerElements; setMessaging does not.
     */
    private Messaging messaging;
    /**
     * List taken from messaging. setUserMessages makes its first entry the userMessage reference.
     */
    private List<UserMessage> userMessages;
    private List<SignalMessage> signalMessages;

    /** <tt>userMessage</tt> references here are just for convenience */
    private UserMessage userMessage;
    /** <tt>signalMessage</tt> references here are just for convenience */
    private SignalMessage signalMessage;
    /** <tt>securityHeaderType</tt> references here are just for convenience */
    private SecurityHeaderType securityHeaderType;

    /** receipt returned in SignalMessage. */
    private Receipt receipt;
    /** error returned in SignalMessage. */
    private List<com.tibco.ax.ebms3.ebxmltags.Error> error;
    /** errorList returned out of SignalMessage. */
    private ErrorList errorList;
    /** pullRequest returned out of SignalMessage. */
    private PullRequest pullRequest;

    /** ebms version tag */
    private String m_version;

	/**
	 * init(MessageContext) later overwrites this with "3.0".
	 */
	public void setVersion(String version) {
		m_version = version;
	}

	/**
	 * Header elements keyed by local name, such as "Messaging", "Signature" or "Security". A
	 * Hashtable rejects null values, so storing a null signature or security header here throws
	 * NullPointerException.
	 */
	private Hashtable m_headerElements;
    private Object m_bodyElement;
    private SignatureType m_signature;
    private Set<String> signatureInfoUris;
    private boolean reqUserToken;

    private Set<String> decryptedInfoIds;
    private boolean isDecryptedBody;

    /**
     * True when the current transaction was initiated by the host. isRequest and isResponse
     * combine it with the RefToMessageId.
     */
    private boolean requestedMessage;;

    private List<BCAttachmentData> payloads;

    private String m_messageType;
    private List<ReferenceType> m_dsReferences;

    private BCAttachmentData m_payLoad;

    private String m_description;
    // bit flags: 1 = user message, 2 = signal message
    private int messagingType;

    private List<String> soapHeaderElementName = new ArrayList<String>();

    private UserPwdProps authProps;

    private String idInSoapBody = null;

    private byte[] receiptBytes;

    /**
     * Only prepares the empty header table and payload list. No Messaging exists until a setter or
     * a lazy getter creates one.
     */
    public EBMS3MessageImpl() {
    	super();
    	init();
    }

    /**
     * messagingType stays 0 here, so init builds a Messaging with neither a UserMessage nor a
     * SignalMessage, and the MessageInfo it fills is attached to nothing.
     */
    public EBMS3MessageImpl(MessageContext messageContext)
    	throws EBMS3BuildException {
        init( messageContext );
    }

    /**
     * Example: messagingType 3 sets both bits, so the UserMessage and the SignalMessage built by
     * init share the same MessageInfo instance.
     */
    public EBMS3MessageImpl(MessageContext messageContext, int messagingType)
	throws EBMS3BuildException {
    	this.messagingType = messagingType;
    	init( messageContext );
    }

    public void init( MessageContext messageContext )
	throws EBMS3BuildException {

    	// Resets the header table and the payload list, dropping anything stored before.
    	init();

        // Null when no transaction is current. opInfo then stays null and requestedMessage is
        // false.
        EBMS3TransactionContext trx = (EBMS3TransactionContext) messageContext
                                            .getCurrentTransactionContext();
        EBMS3OperationInfo opInfo = null;
        if (trx != null) {
        	opInfo = trx.getOperationInfo();
        }

        //The message can be three : request message(me send to others), response message(send to me) and notify one-way msg.
        requestedMessage = trx != null && trx.isHostInitiated();

        messaging = new Messaging();

        MessageInfo messageInfo = new MessageInfo();
        // this should always be true
        messaging.setS12MustUnderstand(Boolean.TRUE);
        // Forces the version to "3.0", replacing any value given earlier through setVersion.
        m_version = "3.0";
        // Registered under "Messaging" so getHeaderElements returns it in the first slot.
        m_headerElements.put("Messaging", messaging);
        
		if(hasUserMessage())
	    {
		    userMessage = new UserMessage();
		    userMessages = messaging.getUserMessage();
		    userMessages.add(userMessage);
			userMessage.setMessageInfo(messageInfo);
			
			PartyInfo partyInfo = new PartyInfo();
			userMessage.setPartyInfo(partyInfo);
	
			CollaborationInfo collaborationInfo = new CollaborationInfo();
			userMessage.setCollaborationInfo( collaborationInfo );
			
			// MPC choice: a non-blank MPC from the context wins; otherwise a message to be pulled
			// gets the default MPC of the ebMS core namespace; otherwise no MPC is set.
			if ( messageContext instanceof EBMS3OBMsgContext ) {
			    EBMS3OBMsgContext msgContext = ( EBMS3OBMsgContext ) messageContext;
			    //use the specified mpc if it is not blank
			    String mpc = msgContext.getMpc();
			    if ( StringUtils.isNotBlank( mpc ) ) {
			        userMessage.setMpc( mpc );
			    } else {
			        //use default mpc if it is a pull message
			    	if ( msgContext.isToBePulled() ) {
					        userMessage
					        .setMpc( "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC" );
					    }

			    }
			}
			String role = "";
			/**
			 * PartyInfo From
			 */
			From fm = new From();
			// For an outbound request, From is the host. For an inbound context with operation
			// info, From is also the host. For an inbound one-way notification, the inbound
			// message's To party becomes From. A domain equal to "NULL" in any case becomes a null
			// type, and when the id is empty getPartyId returns null, which is what gets added.
			if ( messageContext instanceof OBMessageContext ) { // request
			    String hostDomain = trx.getHostDomain();
			    if ( hostDomain.equalsIgnoreCase( "NULL" ) ) {
			        hostDomain = null;
			    }
			    fm.getPartyId().add(getPartyId( hostDomain, trx.getHostId() ));
			} else if ( messageContext instanceof EBMS3InboundMsgInterface ) { // response
			    EBMS3InboundMsgInterface ebXMLInboundMsgInterface = (EBMS3InboundMsgInterface) messageContext;
			    if ( trx != null && trx.getOperationInfo() != null ) { // this
			        // is
			        // request
			        String hostDomain = trx.getHostDomain();
			        if ( hostDomain.equalsIgnoreCase( "NULL" ) ) {
			            hostDomain = null;
			        }
			        fm.getPartyId().add(getPartyId( hostDomain, trx.getHostId() ));
			    } else {
			        // it is a oneWay notification
			        String toDomain = ebXMLInboundMsgInterface
			                .getToDomain();
			        if ( toDomain.equalsIgnoreCase( "NULL" ) ) {
			            toDomain = null;
			        }
			        fm.getPartyId().add(getPartyId( toDomain,
			                ebXMLInboundMsgInterface.getToID() ));
			    }
			}
			// true selects the From role. A null or empty role leaves the role attribute unset.
			role = EBMS3MessagesUtil.getRole( opInfo, messageContext, true );
			if ( role != null && role.length() > 0 ) {
			    fm.setRole( role );
			}
			partyInfo.setFrom( fm );
			/**
			 * PartyInfo To
			 */
			To to = new To();
			// Mirrors the From logic with the trading partner's domain and id. For a one-way
			// notification, the inbound message's From party becomes To.
			if ( messageContext instanceof OBMessageContext ) { // request
			    String tpDomain = trx.getTpDomain();
			    if ( tpDomain.equalsIgnoreCase( "NULL" ) ) {
			        tpDomain = null;
			    }
			    to.getPartyId().add(getPartyId( tpDomain, trx.getTpId() ));
			} else if ( messageContext instanceof EBMS3InboundMsgInterface ) { // response
			    EBMS3InboundMsgInterface ebXMLInboundMsgInterface = (EBMS3InboundMsgInterface) messageContext;
			    if ( trx != null && trx.getOperationInfo() != null ) {
			        String tpDomain = trx.getTpDomain();
			        if ( tpDomain.equalsIgnoreCase( "NULL" ) ) {
			            tpDomain = null;
			        }
			        to.getPartyId().add(getPartyId( tpDomain, trx.getTpId() ));
			    } else {
			        // it is a oneWay notification
			        String fromDomain = ebXMLInboundMsgInterface
			                .getFromDomain();
			        if ( fromDomain.equalsIgnoreCase( "NULL" ) ) {
			            fromDomain = null;
			        }
			        to.getPartyId().add(getPartyId( fromDomain,
			                ebXMLInboundMsgInterface.getFromID() ));
			    }
			}
			role = EBMS3MessagesUtil.getRole( opInfo, messageContext, false );
			if ( role != null && role.length() > 0 ) {
			    to.setRole( role );
			}
			partyInfo.setTo( to );
			/**
			 * Collaboration Info
			 */
			// mandatory
			if ( opInfo != null ) {
			    AgreementRef aRef = new AgreementRef();
			    aRef.setValue( trx.getAgreementRefValue() );
			    String type = trx.getAgreementRefType();
			    // Only a non-blank type is copied, so an all-space type leaves the attribute
			    // unset.
			    if ( StringUtils.isNotBlank( type.trim() ) ) {
			        aRef.setType( type );
			    }
			    //this overwrite previous agreement ref
			    String opAgreementRef = opInfo.getAgreementRef();
			    String opAgreementRefType = opInfo.getAgreementRefType();
			    if ( StringUtils.isNotBlank( opAgreementRef ) ) {
			        aRef.setValue( opAgreementRef.trim() );
			    }
			    if ( StringUtils.isNotBlank( opAgreementRefType ) ) {
			        aRef.setType( opAgreementRefType.trim() );
			    }
			    //set pmode
			    String pmode = opInfo.getPMode();
			    if ( StringUtils.isNotBlank( pmode ) ) {
			        aRef.setPmode( pmode.trim() );
			    }
			    collaborationInfo.setAgreementRef( aRef );
			    // When both type and value equal "NULL" in any case, the agreement ref is removed
			    // entirely.
			    if ( aRef.getType() != null
	                    && aRef.getType().equalsIgnoreCase( "NULL" )
	                    && aRef.getValue() != null
	                    && aRef.getValue().equalsIgnoreCase( "NULL" ) ) {
	                collaborationInfo.setAgreementRef( null );
	            }
			    // The service type is set only when it is non-empty; the value is copied as is.
			    Service service = new Service();
			    service.setValue( opInfo.getService() );
			    if ( opInfo.getServiceType() != null
			            && opInfo.getServiceType().length() > 0 ) {
			        service.setType( opInfo.getServiceType() );
			    }
			    collaborationInfo.setService( service );
			} else if ( messageContext instanceof EBMS3InboundMsgInterface ) { // response
			    EBMS3InboundMsgInterface ebms3InboundMsgInterface = (EBMS3InboundMsgInterface) messageContext;
			    AgreementRef aRef = new AgreementRef();
			    aRef.setValue( ebms3InboundMsgInterface
			            .getAgreementRefValue() );
			    String type = ebms3InboundMsgInterface.getAgreementRefType();
			    if ( StringUtils.isNotBlank( type ) ) {
			        aRef.setType( type );
			    }
			    //set pmode
			    String pmode = ebms3InboundMsgInterface.getPMode();
			    if ( StringUtils.isNotBlank( pmode ) ) {
			        aRef.setPmode( pmode );
			    }
			    collaborationInfo.setAgreementRef( aRef );
			    Service service = new Service();
			    String serviceContent = ebms3InboundMsgInterface.getService();
			    service.setValue( serviceContent );
			    if ( ebms3InboundMsgInterface.getServiceType() != null
			            && ebms3InboundMsgInterface.getServiceType().length() > 0 ) {
			        service.setType( ebms3InboundMsgInterface.getServiceType() );
			    }
			    collaborationInfo.setService( service );
			    collaborationInfo.setConversationId( ebms3InboundMsgInterface
			            .getConversationID() );
			}
			// A non-blank conversation id from the transaction wins, replacing the one set from
			// the inbound message just above.
			if ( trx != null
			        && StringUtils.isNotBlank( trx.getConversationID() ) ) {
			    collaborationInfo.setConversationId( trx.getConversationID() );
			} else if ( messageContext instanceof EBMS3InboundMsgInterface ) {
			    collaborationInfo
			            .setConversationId( ( (EBMS3InboundMsgInterface) messageContext )
			                    .getConversationID() );
			}
	    }

        if(hasSignalMessage())
		{
			// The signal message reuses the same messageInfo, so the id, timestamp and reference
			// set below appear in both messages.
			signalMessage = new SignalMessage();
			signalMessages = messaging.getSignalMessage();
			signalMessages.add(signalMessage);
			signalMessage.setMessageInfo(messageInfo);
		}
        //======================= messageinfo
        /**
         * message info
         */
        // mandatory

        messageInfo.setMessageId( messageContext.getMessageID() );
        // mandatory
        messageInfo.setTimestamp(EBMS3MessagesUtil.getCurentTime( new Date() ));
        // mandatory
        if ( trx != null && !trx.isHostInitiated() ) {
            // A message the host did not initiate refers back to the transaction's request message
            // id.
            messageInfo.setRefToMessageId( trx.getRequestMessageID() );
        }
        //to handle pull request REF MESSAGE ID
        if (messageContext instanceof EBMS3OBMsgContext) {
        	// For a message to be pulled, a non-null reference id from the context replaces the
        	// one set just above.
        	String refMsgID4pull = ((EBMS3OBMsgContext)messageContext).getRefToMessageID();
			if (((EBMS3OBMsgContext)messageContext).isToBePulled() && refMsgID4pull != null) {
				messageInfo.setRefToMessageId(refMsgID4pull);
			}
		}

		// optional
		try {
		    // The authorization token is copied only for "pushAndPullTransaction" outbound
		    // contexts. An EBMS3Exception from this block is printed and swallowed, so init still
		    // completes.
		    if ( "pushAndPullTransaction".equals( messageContext.getOperationType() )
		    		&& (messageContext instanceof EBMS3OBMsgContext) ) {
		    	setAuthProps(((EBMS3OBMsgContext)messageContext).getAuthorizationToken());
			}

		    EBMS3MessagesUtil.getTimeToLive( messageContext );
		} catch ( EBMS3Exception e ) {
		    e.printStackTrace();
		}
	}

    /**
     * Replaces the header table and the payload list with empty ones.
     */
    public void init() {
        m_headerElements = new Hashtable();
        payloads = new ArrayList<BCAttachmentData>();
    }

    /**
     * Writes only the given tag. The header table is not consulted.
     */
    public void marshal( OutputStream destination, EBMS3Tag ebxmlTag )
            throws EBMS3BuildException {
        jaxbMarshal( destination, ebxmlTag );
    }

    /**
     * After setObject routes the root to its setter, the local variable still holds any
     * JAXBElement wrapper, so it is unwrapped again before the SignatureType check that records
     * the signed-info references.
     */
    private void jaxbUnMarshal(InputStream source) throws EBMS3ParseException{
 		try {
 			JAXBContext jc = EBMS3MessagesUtil.getJAXBContext();
 			Unmarshaller u = jc.createUnmarshaller();
 			Object o = u.unmarshal(source);
 			
 			setObject( o );
 			if(o instanceof javax.xml.bind.JAXBElement){
 	 			o = ((javax.xml.bind.JAXBElement)o).getValue();
 	 		}
 			if(o instanceof SignatureType){
	 			List<ReferenceType> referenceList = ((SignatureType)o).getSignedInfo().getReference();
	 			setDsReferences( referenceList );
 	 		}
 		} catch (JAXBException e) {
 			e.printStackTrace();
			throw new EBMS3ParseException(e);
		}
	}

    /**
     * A fresh Marshaller is made from the shared context on each call. If the JAXB implementation
     * does not support the prefix-mapper property, the resulting PropertyException surfaces as
     * EBMS3BuildException.
     */
    private void jaxbMarshal(OutputStream os, Object obj) throws EBMS3BuildException{
 		try {
 			JAXBContext jc = EBMS3MessagesUtil.getJAXBContext();
 			Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new EBMS3NamespacePrefixMapper());
            marshaller.marshal(obj, os);
 			
		} catch (JAXBException e) {
			throw new EBMS3BuildException(e);
		}
	}

    public boolean computeResponseType() {
        return false;
    }

    public boolean containsError() {

        return false;
    }

    public boolean containsMessageHeader() {

        return false;
    }

    public boolean containsMskAck() {

        return false;
    }

    public boolean containsPayLoads() {

        return false;
    }

    public boolean containsRecieptAck() {

        return false;
    }

    public boolean isAcceptanceAckOnly() {
        return false;
    }

    public boolean isConfidential() {

        return false;
    }

    /**
     * error is set only by setSignalMessage, so this is true whenever that call stored a non-null
     * list, even an empty one.
     */
    public boolean isErrorMessage() {
        if(error != null){
            return true;
        }
        return false;
    }

    public List<com.tibco.ax.ebms3.ebxmltags.Error> getError() {
        return error;
    }

    public ErrorList getErrorList() {
        return errorList;
    }
    
    public void setErrorList(ErrorList errorList) {
        this.errorList = errorList;
    }

    /**
     * Compares the action to "Exception" ignoring case. It needs the user message's collaboration
     * info and action to be present.
     */
    public boolean isException() {

        if(userMessage != null){
            return userMessage.getCollaborationInfo().getAction().equalsIgnoreCase("Exception");
        }

        return false;
    }

    public boolean isInSequence() {

        return false;
    }

    /**
     * Compares the service value to the ebMS message-service URN, ignoring case.
     */
    public boolean isMessageService() {


        if(userMessage!=null)
        {
            return userMessage.getCollaborationInfo().getService().getValue().equalsIgnoreCase("urn:oasis:names:tc:ebxml-msg:service");
        }

        return false;
    }

    /**
     * receipt comes from the last signal message passed to setSignalMessage.
     */
    public boolean isMshAckOnly() {
        if(receipt != null){
            return true;
        }
        return false;
    }

    public boolean isRecieptOnly() {
        return false;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    /**
     * Parsing fills this instance in place through setObject. It does not build a new message.
     */
    public void unMarshal( InputStream source ) throws EBMS3ParseException {
        jaxbUnMarshal( source );
    }

    public void setDescription( String description ) {
        m_description = description;
    }

    public String getDescription() {
        return m_description;
    }

    public static void main( String[] args ) {

    }

    public String getNamespace() {
		return "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
    }

    /**
     * The array is sized to the table, and each slot takes the next key still present, in the
     * order Messaging, AckRequested, Acknowledgment, Signature, Security. Other keys leave
     * trailing null slots. Example: {Security, Signature, Custom} gives [Signature, Security,
     * null].
     */
    public EBMS3Tag[] getHeaderElements() {
        EBMS3Tag[] rt = new EBMS3Tag[m_headerElements.size()];
        Hashtable tmp = (Hashtable) m_headerElements.clone();
        for ( int i = 0; i < rt.length; i++ ) {
            if ( tmp.containsKey( "Messaging" ) ) {
                rt[i] = (EBMS3Tag) m_headerElements.get( "Messaging" );
                tmp.remove( "Messaging" );
            } else if ( tmp.containsKey( "AckRequested" ) ) {
                rt[i] = (EBMS3Tag) m_headerElements.get( "AckRequested" );
                tmp.remove( "AckRequested" );
            } else if ( tmp.containsKey( "Acknowledgment" ) ) {
                rt[i] = (EBMS3Tag) m_headerElements.get( "Acknowledgment" );
                tmp.remove( "Acknowledgment" );
            }else if ( tmp.containsKey( "Signature" ) ) {
                rt[i] = (EBMS3Tag) m_headerElements.get( "Signature" );
                tmp.remove( "Signature" );
            }else if ( tmp.containsKey( "Security" ) ) {
                rt[i] = (EBMS3Tag) m_headerElements.get( "Security" );
                tmp.remove( "Security" );
            }
        }
        return rt;
    }

    /**
     * Falls back to "3.0" when no version was set.
     */
    public String getVersion() {
        if ( m_version == null ) {
            return "3.0";
        }
        return m_version;
    }

    /**
     * The setter name comes from the last dot-separated token of Class.toString(). Example: "class
     * x.y.Messaging" gives setMessaging(Messaging). The parameter type must match the object's
     * exact class, so a subclass or a nested class, whose name contains '$', finds no setter, and
     * the failure is wrapped in EBMS3ParseException.
     */
    public void setObject( Object object ) throws EBMS3ParseException {
        if ( object instanceof JAXBElement ) {
            JAXBElement element = (JAXBElement) object;
            object = element.getValue();
        }
        Method setMet = null;
        String setingClassName = null;
        StringTokenizer st = new StringTokenizer( object.getClass()
                .toString(), "." );
        while ( st.hasMoreTokens() ) {
            setingClassName = st.nextToken();
        }
        if ( setingClassName == null )
            throw new EBMS3ParseException( "invalid Object" );
        try {
            setMet = getClass().getMethod( "set" + setingClassName,
                    new Class[] { object.getClass() } );
            setMet.invoke( this, new Object[] { object } );
        } catch ( SecurityException e ) {
            throw new EBMS3ParseException( e );
        } catch ( NoSuchMethodException e ) {
            throw new EBMS3ParseException( e );
        } catch ( IllegalArgumentException e ) {
            throw new EBMS3ParseException( e );
        } catch ( IllegalAccessException e ) {
            throw new EBMS3ParseException( e );
        } catch ( InvocationTargetException e ) {
            throw new EBMS3ParseException( e );
        }
    }

    public Object getBodyElement() {
        return m_bodyElement;
    }

    public void setBodyElement( Object element ) {
        m_bodyElement = element;
    }

    /**
     * Reads the user message's info when the user bit is set, otherwise the signal message's.
     * Example: host initiated gives true; otherwise true only when RefToMessageId is blank.
     */
    public boolean isRequest() {
        MessageInfo messageInfo = null;
        if(hasUserMessage()){
            messageInfo = userMessage.getMessageInfo();
        }else{
            messageInfo = signalMessage.getMessageInfo();
        }
        return this.requestedMessage
                || StringUtils.isBlank( messageInfo
                        .getRefToMessageId() );
    }

    /**
     * Example: not host initiated gives true; a host-initiated message is a response only when it
     * carries a non-blank RefToMessageId.
     */
    public boolean isResponse() {
        MessageInfo messageInfo = null;
        if(hasUserMessage()){
            messageInfo = userMessage.getMessageInfo();
        }else{
            messageInfo = signalMessage.getMessageInfo();
        }
        return !this.requestedMessage
                || StringUtils.isNotBlank( messageInfo
                        .getRefToMessageId() );
    }

    public boolean isPullRequest() {
        if (pullRequest != null) {
            return true;
        } else {
            return false;
        }
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public boolean isSigned() {
        return m_signature != null;
    }

    public SignatureType getSignatureType() {
        return m_signature;
    }

    /**
     * Also stored under "Signature" in the header table, replacing any earlier signature.
     */
    public void setSignatureType( SignatureType signature ) {
        m_signature = signature;
        m_headerElements.put( "Signature", m_signature );
    }

    /**
     * Keeps the caller's list itself rather than a copy. The list is assigned before validation,
     * so it stays set even when a missing file then raises InternalErrorException with code
     * EBMS3-173402, naming that file.
     */
    public void addAttachements( List<BCAttachmentData> payloads ) {
        this.payloads = payloads;
        if ( payloads.size() > 0 ) {
            for ( int i = 0; i < payloads.size(); i++ ) {
                BCAttachmentData data = (BCAttachmentData) payloads.get( i );
                if ( data.isFileReference() && !data.fileReference().exists() ) {
                    String args[] = new String[1];
                    args[0] = "File " + data.fileReference().getName()
                            + " doesn't exist";
                    throw new InternalErrorException(EBMS3Util.getErrorCode("EBMS3-173402"), EBMS3Util
                            .getErrorDescription( "EBMS3-173402", args ) );
                }
            }
        }
    }

    public List<BCAttachmentData> getAttachements() {
        return payloads;
    }

    /**
     * Content ids are matched ignoring case. Returns false when no payload list is set.
     */
    public boolean containAttachement( String cid ) {
        if(payloads == null) {
            return false;
        }
        Iterator<BCAttachmentData> i = payloads.iterator();
        while ( i.hasNext() ) {
            BCAttachmentData payload = (BCAttachmentData) i.next();
            if ( payload.contentID().equalsIgnoreCase( cid ) )
                return true;
        }
        return false;
    }

    /**
     * Returns the first payload whose content id matches ignoring case, or null when none does.
     */
    public BCAttachmentData getAttachement( String cid ) {
        int seq = 0;
        Iterator<BCAttachmentData> i = payloads.iterator();
        while ( i.hasNext() ) {
            BCAttachmentData payload = (BCAttachmentData) i.next();
            if ( payload.contentID().equalsIgnoreCase( cid ) )
                return payload;
            seq++;
        }
        return null;
    }

    public String getMessageType() {
        return m_messageType;
    }

    public void setMessageType( String messagetype ) {
        m_messageType = messagetype;
    }

    /**
     * Returns null when Id is null or empty. The domain becomes the type attribute and may be
     * null.
     */
    PartyId getPartyId( String domain, String Id ) {
        if ( !StringUtils.isEmpty( Id ) ) {
            PartyId partyId = new PartyId();
            partyId.setValue(Id);
            partyId.setType(domain);
            return partyId;
        } else {
            return null;
        }

    }

    /**
     * Wraps each content id in EBMS3AttachementID, keeping the list order. Returns null, not an
     * empty array, when there are no attachments.
     */
    public String[] getReferenceId() {
        if ( getAttachements().size() > 0 ) {
            String[] ret = new String[getAttachements().size()];
            int j = 0;
            Iterator<BCAttachmentData> i = getAttachements().iterator();
            while ( i.hasNext() ) {
                BCAttachmentData payload = (BCAttachmentData) i.next();
                ret[j++] = new EBMS3AttachementID( payload.contentID() )
                .toString();
            }
            return ret;
        }
        return null;
    }

    /**
     * Marshals the header entry stored under elementName and decodes it with the platform default
     * charset. Returns null for a missing key or a marshal failure.
     */
    public String getElementAsString( String elementName ) {
        if ( m_headerElements.containsKey( elementName ) ) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                jaxbMarshal( baos, m_headerElements.get( elementName ) );
                return new String( baos.toByteArray() );
            } catch ( EBMS3BuildException e ) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * seq is a zero-based index into the attachment list; an index past its end fails in List.get.
     * Returns null when the list is empty.
     */
    public String getPayloadCid( int seq ) {
        if ( getAttachements().size() > 0 ) {
            BCAttachmentData data = (BCAttachmentData) getAttachements().get(
                    seq );
            return new EBMS3AttachementID( data.contentID() ).toString();
        }
        return null;
    }

    public void addAttachement( BCAttachmentData o ) {

        payloads.add( o );

    }

    public void removeAttachement( BCAttachmentData o ) {

        payloads.remove( o );

    }

    public List<ReferenceType> getDsReferences() {
        return m_dsReferences;
    }

    public void setDsReferences( List<ReferenceType> dsReferences ) {
        this.m_dsReferences = dsReferences;
    }

    /**
     * m_payLoad is separate from the attachment list and is set only through setPayload.
     */
    public String getPayloadAsString() {
        if ( m_payLoad != null ) {
            return EBMS3MessagesUtil.readBCAttachmentDataAsString( m_payLoad );
        }
        return null;
    }

    public void setPayload( BCAttachmentData load ) {
        m_payLoad = load;
    }

    public Messaging getMessaging() {
        return messaging;
    }

    /**
     * Adopts both lists, making their first entries the convenience references. Because the signal
     * setter runs last, messagingType ends at 2 if any signal message exists, else 1 if a user
     * message exists, else it is unchanged. The two bits are never combined here.
     */
    public void setMessaging( Messaging aMessaging ) {
        messaging = aMessaging;
        setUserMessages(messaging.getUserMessage());
        setSignalMessages(messaging.getSignalMessage());
    }
    
    public List<UserMessage> getUserMessages()
    {
    	return userMessages;
    }
    
    /**
     * An empty or null list leaves the previous userMessage reference in place.
     */
    public void setUserMessages( List<UserMessage> userMessages )
    {
    	this.userMessages = userMessages;
    	if(this.userMessages != null && this.userMessages.size() > 0)
    	{
    		setUserMessage(userMessages.get(0));
    	}
    }

    public List<SignalMessage> getSignalMessages()
    {
    	return signalMessages;
    }
    
    public void setSignalMessages( List<SignalMessage> signalMessages )
    {
    	this.signalMessages = signalMessages;
    	if(signalMessages != null && signalMessages.size() > 0)
    	{
    		setSignalMessage(signalMessages.get(0));
    	}
    }
    
    /**
     * Creates the user message lazily, along with a Messaging if none exists, and appends it to
     * that Messaging. messagingType is not changed.
     */
    public UserMessage getUserMessage() {
    	if(null == userMessage)
    	{
    		 userMessage = new UserMessage();
    		 if(messaging == null)
    		 {
    			 messaging = new Messaging();
    		 }
    		 messaging.getUserMessage().add(userMessage);
	    }
        return userMessage;
    }

    /**
     * Appends the message to Messaging unless it is already there. It sets messagingType to
     * exactly 1, which clears the signal bit.
     */
    public void setUserMessage( UserMessage aUserMessage ) {
    	userMessage = aUserMessage;
    	if(messaging == null)
    	{
           messaging = new Messaging();
    	}
    	
        if ( !messaging.getUserMessage().contains(userMessage)) {
        	messaging.getUserMessage().add(userMessage);
        }
		messagingType = 1;
    }

    /**
     * Creates the signal message lazily and also repoints signalMessages at the Messaging's list.
     */
    public SignalMessage getSignalMessage(){
		if(null == signalMessage)
		{
			signalMessage = new SignalMessage();
			if(messaging == null)
			{
				messaging = new Messaging();
			}
			signalMessages = messaging.getSignalMessage();
			signalMessages.add(signalMessage);
		}
		return signalMessage;
	}
    
    /**
     * Sets messagingType to exactly 2. It caches the receipt, error and pullRequest references as
     * they are now, so later replacements on the SignalMessage are not reflected in these fields.
     */
    public void setSignalMessage( SignalMessage aSignalMessage ){
    	signalMessage = aSignalMessage;
    	if(messaging == null)
    	{
    		messaging = new Messaging();
    	}
    	if ( !messaging.getSignalMessage().contains(signalMessage)) {
    	    messaging.getSignalMessage().add(signalMessage);
        }
    	messagingType = 2;
		receipt = signalMessage.getReceipt();
		error = signalMessage.getError();
		pullRequest = signalMessage.getPullRequest();
	}

    /**
     * Bit test. Example: messagingType 3 makes both hasUserMessage and hasSignalMessage true.
     */
    public boolean hasUserMessage() {
        return 1 == ( messagingType & 1 );
    }

    public boolean hasSignalMessage() {
        return 2 == ( messagingType & 2 );
    }

    public void setMessagingType(int messagingType)
    {
        this.messagingType = messagingType;
    }
    public int getMessagingType()
    {
        return this.messagingType;
    }

    /**
     * Any key is accepted, but getHeaderElements returns only the five keys it knows.
     */
    public void putHeaderElement( String key, Object value ) {
        m_headerElements.put( key, value );
    }

    public SecurityHeaderType getSecurityHeaderType() {
        return securityHeaderType;
    }

    /**
     * Also stored under "Security" in the header table, replacing any earlier entry.
     */
    public void setSecurityHeaderType( com.tibco.ax.ebms3.ebxmltags.SecurityHeaderType aSecurityHeaderType ) {
        securityHeaderType = aSecurityHeaderType;
        m_headerElements.put( "Security", securityHeaderType );
    }

    public UserPwdProps getAuthProps() {
        return authProps;
    }

    public void setAuthProps(UserPwdProps authProps) {
        this.authProps = authProps;
    }

    /**
     * Names accumulate in insertion order, and duplicates are kept. The getter returns this same
     * list.
     */
    public void addSOAPHeaderElementName(String soapHeaderElementName)
    {
    	this.soapHeaderElementName.add(soapHeaderElementName);
    }
    
    public List<String> getAllSOAPHeaderElementName()
    {
    	return this.soapHeaderElementName;
    }

	public String getIdInSoapBody() {
		return idInSoapBody;
	}

	public void setIdInSoapBody(String idInSoapBody) {
		this.idInSoapBody = idInSoapBody;
	}

	/**
	 * The array is stored by reference, not copied.
	 */
	public void setReceiptBytes( byte[] receipt ) {
		receiptBytes = receipt;

	}
	
	public byte[] getReceiptBytes() {
		return receiptBytes;
	}

	/**
	 * The set is stored as given; no copy is made.
	 */
	@Override
	public void setSignedInfoUris(Set<String> signedInfoUris) {
		this.signatureInfoUris = signedInfoUris;
	}

	@Override
	public Set<String> getSignedInfoUris() {
		return this.signatureInfoUris;
	}

	@Override
	public void setReqUserToken(boolean isUserToken) {
		this.reqUserToken = isUserToken;	
	}

	@Override
	public boolean isReqUserToken() {
		return this.reqUserToken;
	}

	/**
	 * Stored as given, together with the body flag below; both are plain markers held for callers.
	 */
	public void setDecryptedInfoIds( Set<String> decryptedInfoIds ) {
		this.decryptedInfoIds = decryptedInfoIds;		
	}

	public Set<String> getDecryptedInfoIds() {
		return decryptedInfoIds;
	}

	public void setDecryptedBody( boolean isDecryptedBody ) {
		this.isDecryptedBody = isDecryptedBody;
		
	}

	public boolean isDecryptedBody() {
		return this.isDecryptedBody;
	}


}
