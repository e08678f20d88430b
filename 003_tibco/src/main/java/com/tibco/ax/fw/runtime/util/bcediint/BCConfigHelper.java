/*
 * Resolves partner configuration for a message from its MessageContext. The context's direction
 * decides which participant is the host: the from participant for outbound, the to participant for
 * inbound. The context's config reader is asked for the protocol binding between host and partner,
 * and the host's view of that binding supplies transports, document-exchange settings, signing and
 * encryption credentials and identities. For outbound transport and document exchange, an
 * operation binding found by the context's operation ID can override the binding's defaults. Null
 * links in the chain are checked and passed on as a null result, and several methods also catch
 * and drop exceptions. The NoMSH variants find the inbound participants by names that the gateway
 * transport infers, not from the context.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.pprofiles.IUserSigningInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.security.Identity;

public class BCConfigHelper {
	
	/**
	 * Private because the class holds only static helpers and is not meant to be instantiated.
	 */
	private BCConfigHelper( ) {
		
	}

	//host is the from participant, partner the to participant
	public static IProtocolBinding getOBProtocolBinding( MessageContext msgCxt ) {
		IProtocolBinding protocol = null;
		IParticipant host = msgCxt.getFromParticipant( );
		IParticipant tp = msgCxt.getToParticipant( );
		// The context must supply a config reader and participants; nothing here checks for null,
		// so a context without a reader throws NullPointerException.
		IConfigReader reader = msgCxt.getConfigReader( );
		protocol = reader.getProtocolBinding( host, tp );
		return protocol;
	}
	
	//host is the to participant, partner the from participant
	public static IProtocolBinding getIBProtocolBinding( MessageContext msgCxt ) {
		IProtocolBinding protocol = null;
		IParticipant host = msgCxt.getToParticipant( );
		IParticipant tp = msgCxt.getFromParticipant( );
		IConfigReader reader = msgCxt.getConfigReader( );
		protocol = reader.getProtocolBinding( host, tp );
		return protocol;
	}
	
	public static IProtocolBindingView getProtocolBindingView( IParticipant party, IProtocolBinding protocol ) {
		IProtocolBindingView pview = null;
		// If either argument is missing the view stays null, and every caller in this class treats
		// that as no configuration.
		if( party != null && protocol != null)
			pview = protocol.getView( party );
		return pview;
	}
	
	public static IProtocolBindingView getOBHostProtocolBindingView( MessageContext msgCxt ) {
		IProtocolBindingView pview = null;
		IParticipant host = msgCxt.getFromParticipant( );
		IProtocolBinding protocol = getOBProtocolBinding( msgCxt );
		// The view is taken for the same participant that served as host in the binding lookup,
		// here the from participant.
		pview = getProtocolBindingView( host, protocol );
		return pview;
	}
	
	public static IProtocolBindingView getIBHostProtocolBindingView( MessageContext msgCxt ) {
		IProtocolBindingView pview = null;
		IParticipant host = msgCxt.getToParticipant( );
		IProtocolBinding protocol = getIBProtocolBinding( msgCxt );
		pview = getProtocolBindingView( host, protocol );
		return pview;
	}

	//an operation-level transport override takes precedence over the binding's primary transport
	public static IChannelInfo getPrimaryOBTransport( MessageContext msgCxt ) {
		IChannelInfo transport = null;
		IProtocolBindingView protocolView = getOBHostProtocolBindingView( msgCxt );
		if( protocolView != null ) {
			String operationPath = msgCxt.getOperationID( );
			// Without an operation ID only the binding's default transport can be used.
			if( operationPath != null ) {
				IOperationBinding ob = protocolView.getOperationByPath( operationPath );
				// An operation binding that exists but is not flagged as overridden is ignored. An
				// override that yields a null transport is also ignored. Both cases fall through
				// to the view's own primary transport below.
				if( ob != null && ob.isTransportOverriden( ) ) {
					transport = ob.getPrimaryTransport( );
				}
			}
			if( transport == null ){
				transport = protocolView.getPrimaryTransport( );
			}
		}
		return transport;
	}

	/**
	 * Unlike the outbound version, no operation-level override is checked; the inbound host view's
	 * primary transport is returned directly.
	 */
	public static IChannelInfo getPrimaryIBTransport( MessageContext msgCxt ) {
		IChannelInfo transport = null;
		IProtocolBindingView protocolView = getIBHostProtocolBindingView( msgCxt );
		if( protocolView != null ) {
			transport = protocolView.getPrimaryTransport( );
		}
		return transport;
	}

	/**
	 * Picks the inbound transport of the requested type from the inbound host view; returns null
	 * when no binding or view exists.
	 */
	public static IChannelInfo getIBTransport( MessageContext msgCxt, BCTransportType trType ) {
		IChannelInfo transport = null;
		IProtocolBindingView protocolView = getIBHostProtocolBindingView( msgCxt );
		if( protocolView != null ) {
			transport = protocolView.getInboundTransportByType( trType );
		}
		return transport;
	}

	//IB docex info are like our OB docex info (from the gateway's perspective) i.e. we care about items like how the message was signed
	//and encrypted, etc.
	public static IDocExchange getIBDocExchangeInfo( OBMessageContext msgCxt ) {
		IDocExchange dInfo = null;
		// Uses the outbound host view (host is the from participant) but reads its inbound doc
		// exchange, with no operation override.
		IProtocolBindingView pview = getOBHostProtocolBindingView( msgCxt );
		if( pview != null ) {
			dInfo = pview.getInboundDocExchange( );
		}
		return dInfo;
	}

	/**
	 * Mirror of the method above: inbound host view, outbound doc exchange. Overloads are chosen
	 * by static type, so a caller holding an IBMessageContext reference gets this method rather
	 * than the MessageContext overload below, and so gets no operation-level override.
	 */
	public static IDocExchange getOBDocExchangeInfo( IBMessageContext msgCxt ) {
		IDocExchange dInfo = null;
		IProtocolBindingView pview = getIBHostProtocolBindingView( msgCxt );
		if( pview != null ) {
			dInfo = pview.getOutboundDocExchange( );
		}
		return dInfo;
	}

	/**
	 * Applies the same override rule as getPrimaryOBTransport, but keyed on isDocExOverriden and
	 * returning the operation's outbound doc exchange.
	 */
	public static IDocExchange getOBDocExchangeInfo(MessageContext msgCxt ) {
		IDocExchange dInfo = null;
		IProtocolBindingView pview = getOBHostProtocolBindingView( msgCxt );
		if( pview != null ) {
			String operationPath = msgCxt.getOperationID( );
			if( operationPath != null ) {
				IOperationBinding ob = pview.getOperationByPath( operationPath );
				if( ob != null && ob.isDocExOverriden( ) ) {
					dInfo = ob.getOutboundDocExchange( );
				}
			}
			if( dInfo == null )
				dInfo = pview.getOutboundDocExchange( );
		}
		return dInfo;
	}

	public static IDocExchange getIBDocExchangeInfo( MessageContext msgCxt ) {
		IDocExchange dInfo = null;
		IProtocolBindingView pview = getIBHostProtocolBindingView( msgCxt );
		if( pview != null ) {
			String operationPath = msgCxt.getOperationID( );
			if( operationPath != null ) {
				IOperationBinding ob = pview.getOperationByPath( operationPath );
				if( ob != null && ob.isDocExOverriden( ) ) {
					dInfo = ob.getInboundDocExchange( );
				}
			}
			// If there is no operation ID, no matching operation, or no override, the view's
			// default inbound doc exchange is used.
			if( dInfo == null )
				dInfo = pview.getInboundDocExchange( );
		}
		return dInfo;
	}

	public static ISigningInfo getSigningInfo( IDocExchange dInfo ) {
		ISigningInfo sInfo = null;
		// Null-safe so that callers can pass a doc exchange lookup straight in without checking it
		// first.
		if( dInfo != null ) {
			sInfo = dInfo.getSigner( );
		}
		return sInfo;
	}
	
	public static IUserSigningInfo getUserSignatureInfo( IDocExchange dInfo ) {
		IUserSigningInfo sInfo = null;
		if( dInfo != null ) {
			sInfo = dInfo.getUserSigner( );
		}
		return sInfo;
	}	

	public static IEncryptionInfo getEncryptionInfo( IDocExchange dInfo ) {
		IEncryptionInfo eInfo = null;
		if( dInfo != null ) {
			eInfo = dInfo.getEncrypter( );
		}
		return eInfo;
	}

	public static Identity getSigningIdentity( IDocExchange dInfo ) {
		Identity ident = null;
		ISigningInfo sInfo = getSigningInfo( dInfo );
		if( sInfo != null) {
			Object temp = sInfo.getCredential( );
			if( temp != null ) {
				// The credential is typed Object; here it is cast to a private key, so a
				// certificate credential in the signer slot throws ClassCastException.
				IPrivateKeyCredential signerCredential = ( IPrivateKeyCredential )temp;
				if( signerCredential != null ) {
					ident = signerCredential.getIdentity( );
				}
			}
		}
		return ident;
	}
	
	public static Identity getUserSignatureIdentity(IDocExchange dInfo ) {
		Identity ident = null;
		IUserSigningInfo sInfo = getUserSignatureInfo(dInfo);
		if( sInfo != null) {
			Object temp = sInfo.getCredential( );
			if( temp != null ) {
				// Same cast rule as getSigningIdentity, applied to the user signer's credential.
				IPrivateKeyCredential signerCredential = ( IPrivateKeyCredential )temp;
				if( signerCredential != null ) {
					ident = signerCredential.getIdentity( );
				}
			}
		}
		return ident;
	}

	public static IPrivateKeyCredential getSigningKey( IDocExchange dInfo ) {
		IPrivateKeyCredential pk = null;
		ISigningInfo sInfo = getSigningInfo( dInfo );
		if( sInfo != null) {
			Object temp = sInfo.getCredential( );
			if( temp != null ) {
				// The signer slot is read as a private key here, whereas getIBTPCertificate reads
				// the same slot as a certificate. The caller must pass a doc exchange whose signer
				// holds the matching credential type.
				pk = ( IPrivateKeyCredential )temp;
			}
		}
		return pk;
	}

	public static IPrivateKeyCredential getSigningKey( MessageContext msgCxt ) {
		IPrivateKeyCredential pk = null;
		// msgCxt is typed MessageContext here, so this always calls the override-aware
		// getOBDocExchangeInfo, even when an IBMessageContext is passed in.
		IDocExchange dInfo = getOBDocExchangeInfo( msgCxt );
		if( dInfo != null ) {
			ISigningInfo sInfo = getSigningInfo( dInfo );
			if( sInfo != null) {
				Object temp = sInfo.getCredential( );
				if( temp != null ) { 
					pk = ( IPrivateKeyCredential ) temp;
				}
			}
		}
		return pk;
	}
	
	public static IPrivateKeyCredential getUserSignatureKey( IDocExchange dInfo ) {
		IPrivateKeyCredential pk = null;
		IUserSigningInfo sInfo = getUserSignatureInfo( dInfo );
		if( sInfo != null) {
			Object temp = sInfo.getCredential( );
			if( temp != null ) {
				pk = ( IPrivateKeyCredential )temp;
			}
		}
		return pk;
	}

	public static IPrivateKeyCredential getUserSignatureKey( MessageContext msgCxt ) {
		IPrivateKeyCredential pk = null;
		// Same path as getSigningKey(MessageContext): outbound doc exchange with operation
		// override, then the user signer's credential.
		IDocExchange dInfo = getOBDocExchangeInfo( msgCxt );
		if( dInfo != null ) {
			IUserSigningInfo sInfo = getUserSignatureInfo( dInfo );
			if( sInfo != null) {
				Object temp = sInfo.getCredential( );
				if( temp != null ) { 
					pk = ( IPrivateKeyCredential ) temp;
				}
			}
		}
		return pk;
	}

	public static String getSigningAlgorithm( IDocExchange dInfo ) {
		String salg = null;
		// Returns null when there is no doc exchange or no signer; otherwise the algorithm's
		// string form.
		ISigningInfo sInfo = getSigningInfo( dInfo );
		if( sInfo != null) {
			salg = sInfo.getAlgorithm( ).toString( );
		}
		//the algorithm name is returned in lowercase
		if( salg != null) salg = salg.toLowerCase( );
		return salg;
	}

	public static Identity getDecryptionIdentity( IDocExchange dInfo ) {
		Identity ident = null;
		IEncryptionInfo eInfo = getEncryptionInfo( dInfo );
		if( eInfo != null) {
			Object temp = eInfo.getCredential( );
			if( temp != null ) {
				// The encrypter's credential is read as a private key, so this is the key pair
				// whose identity decrypts incoming data.
				IPrivateKeyCredential encryptionCredential = ( IPrivateKeyCredential )temp;
				ident = encryptionCredential.getIdentity( );
			}
		}
		return ident;
	}

	public static ICertificateCredential getOBTPCertificate( IDocExchange dInfo ) {
		ICertificateCredential tpCert = null;
		IEncryptionInfo eInfo = getEncryptionInfo( dInfo );
		if( eInfo != null) {
			Object temp = eInfo.getCredential( );
			if( temp != null ) {
				// The same encrypter slot that getDecryptionIdentity casts to a private key is
				// cast here to a certificate. Whichever type the slot actually holds decides which
				// method succeeds; the other throws ClassCastException.
				tpCert = ( ICertificateCredential )temp;
			}
		}
		return tpCert;
	}

	//partner certificate taken from the signing info
	public static ICertificateCredential getIBTPCertificate( IDocExchange dInfo ) {
		ICertificateCredential tpCert = null;
		ISigningInfo sInfo = getSigningInfo( dInfo );
		if( sInfo != null) {
			Object temp = sInfo.getCredential( );
			if( temp != null ) {
				// The signer slot is read as a certificate, unlike getSigningKey, which reads the
				// same slot as a private key.
				tpCert = ( ICertificateCredential )temp;
			}
		}
		return tpCert;
	}

	public static String getAS2Identifier( IProtocolBindingView inView ) {
		String as2Id = null;
		if( inView != null) {
			// Null when there is no view or no AS2 domain identity configured.
			IDomainId did = inView.getAS2DomainIdentity( );
			if( did != null ) {
				as2Id = did.getIdentity( );
			}
		}
		return as2Id;
	}

	public static String sGetSMTPProxyServer( MessageContext msgCxt, IParticipant tp ) {
		String server = null;
		IProxyInfo pi = null;

		// Any exception is swallowed and leaves server null. A null msgCxt also ends here, because
		// the NullPointerException from getConfigReader is caught.
		try {
			IConfigReader reader = msgCxt.getConfigReader( );
			if( reader != null ) {
				pi = reader.getPreferredSmtpProxy( tp );
			}
			if( pi != null ) { 
				server = pi.getHost( );
			}
		}
		catch( Exception ex ) {
		}

		return server;
	}

	public static IProxyInfo sGetSMTPProxyInfo( MessageContext msgCxt, IParticipant tp ) {
		IProxyInfo pi = null;
		// Same lookup as sGetSMTPProxyServer, but returns the whole proxy record; failures give
		// null.
		try {
			IConfigReader reader = msgCxt.getConfigReader( );
			if( reader != null ) {
				pi = reader.getPreferredSmtpProxy( tp );
			}
		}
		catch( Exception ex ) {
		}
		return pi;
	}

	public static IProxyInfo sGetHTTPProxyInfo( MessageContext msgCxt, IParticipant tp ) {
		IProxyInfo pi = null;
		// Failures give null, including a null msgCxt or reader errors.
		try {
			IConfigReader reader = msgCxt.getConfigReader( );
			if( reader != null ) {
				pi = reader.getPreferredHttpProxy( tp );
			}
		}
		catch( Exception ex ) {
		}
		return pi;
	}

	public static ICertificateCredential getIBTPSSLCertificate( MessageContext msgCxt ) {
		ICertificateCredential sslCert = null;

		if( msgCxt != null ) {			
			try {
				IParticipant tp = msgCxt.getFromParticipant( );
				IParticipant h = msgCxt.getToParticipant( );
				// Builds the inbound binding directly, with the to participant as host as in
				// getIBProtocolBinding, but inside a try so any failure yields null.
				IProtocolBinding pb = msgCxt.getConfigReader( ).getProtocolBinding( h, tp );
				// A missing binding gives a null view, so no certificate is read.
				IProtocolBindingView hv = ( pb == null ) ? null : pb.getView( h );

				if( hv != null ) {
					sslCert = hv.getRemoteServerCredential( );
				}
			}
			catch( Exception ex ) {
			}
		}
		return sslCert;
	}

	//returns the host's authentication key (private key credential) from the inbound binding view
	public static IPrivateKeyCredential getIBHTTPSCACertificate( MessageContext msgCxt ) {
		IPrivateKeyCredential HTTPSCAKey = null;

		if( msgCxt != null ) {	
			try {
				IParticipant tp = msgCxt.getFromParticipant( );
				IParticipant h = msgCxt.getToParticipant( );
				// Same inbound binding lookup as getIBTPSSLCertificate; any failure, including a
				// missing config reader, leaves the key null.
				IProtocolBinding pb = msgCxt.getConfigReader( ).getProtocolBinding( h, tp );
				IProtocolBindingView hv = ( pb == null ) ? null : pb.getView( h );

				if( hv != null ) {
					HTTPSCAKey = hv.getAuthenticationKey( );
				}
			}
			catch( Exception ex ) {
			}
		}
		return HTTPSCAKey;
	}

	//IBMessageContext passed in to this method
	public static void setNRConfig( IBMessageContext msgCxt, IMIMEConfig config ) {
		// Set NR of Receipt configuration
		IChannelInfo chInfo = getPrimaryIBTransport( msgCxt );
		if( chInfo != null ) {
			// Only AS2 HTTP and SMTP transports carry the receipt flag. For any other transport
			// type, or when no transport is found, config is left unchanged.
			if( chInfo instanceof IAS2HttpTransport ) {
				config.NRofReceipt( ( ( IAS2HttpTransport ) chInfo ).getNRR( ) );
			}
			else if( chInfo instanceof ISmtpTransport ) {
				config.NRofReceipt( ( ( ISmtpTransport ) chInfo ).getNRRequired( ) );
			}
		}
	}

	public static boolean sIncludeMessageInAuditLog( ) {
		boolean logMsg = false;
		// Walks runtime, repository, system store, server info and monitoring settings in turn.
		// Any null link or exception leaves the default false, so the flag is only true when it is
		// configured.
		try {
			RuntimeBootstrap runtime = RuntimeBootstrap.sGetInstance( );
			if( runtime != null ) {
				IRepository repo = runtime.getConfigHandle( );
				if( repo != null ) {
					ISystemStore sstore = repo.getSystemStore( );
					if( sstore != null ) {
						IServerInfo sinfo = sstore.getServerInfo( );
						if( sinfo != null ) {
							IMonitoringAndLog mAndL = sinfo.getMonAndLog( );
							if( mAndL != null ) {
								logMsg = mAndL.getLogWithMsg( );
							}
						}
					}
				}

			}
		}
		catch( Exception ex ) {
		}
		return logMsg;
	}

	//IB context
	public static boolean sNRofRequest( IBMessageContext msgCxt ) {
		// Defaults to true, so when no inbound binding is found, non-repudiation of the request is
		// treated as enabled.
		boolean nrOfReq = true;
		IProtocolBinding protocol = BCConfigHelper.getIBProtocolBinding( msgCxt );
		IParticipant host = msgCxt.getToParticipant( );
		getProtocolBindingView( host, protocol );
		if( protocol != null ) {
			nrOfReq = protocol.isNREnabled( );
		}
		return nrOfReq;
	}

	public static boolean[] sGetEZCommSecurityForOpId( MessageContext msgCxt ) {
		boolean[] secSettings = null;
		IConfigReader reader = msgCxt.getConfigReader( );
		IParticipant host = msgCxt.getFromParticipant( );
		IParticipant tp = msgCxt.getToParticipant( );
		String opId = msgCxt.getOperationID( );
		// Returns null unless host, partner, operation ID and config reader are all present. Uses
		// outbound orientation (host is the from participant); the array's contents come from the
		// reader.
		if( host != null && tp != null && opId != null && reader != null) {
			secSettings = reader.getEncryptDigsigForEZComm( host, tp, opId );
		}
		return secSettings;
	}

	public static IPrivateKeyCredential getDecryptionPrivateKey( IDocExchange dInfo ) {
		IPrivateKeyCredential pkey = null;
		IEncryptionInfo eInfo = getEncryptionInfo( dInfo );
		if( eInfo != null) {
			// Same encrypter slot and cast as getDecryptionIdentity, but returns the credential
			// itself instead of its identity.
			Object temp = eInfo.getCredential( );
			if( temp != null ) {
				pkey = ( IPrivateKeyCredential )temp;
			}
		}
		return pkey;
	}
	
	
	public static IParticipant getIBHostParticipantNoMSH( IBMessageContext msgCxt ) {
		IParticipant host = null;
		if(  msgCxt == null  )
			return host;
		String toPartnerName = null;
		// Infers the host from the transport, not from the context's to participant. Null if the
		// transport, participant store or inferred name is missing, or if no profile has that
		// name.
		GatewayTransport gtwyTr = msgCxt.getTransport( );
		if( gtwyTr != null ) {
			toPartnerName = gtwyTr.inferToPartner( );
			IPProfileStore pstore = msgCxt.getParticipantStore( );
			if( pstore != null && toPartnerName != null ) {
				host = pstore.getProfileByName( toPartnerName );
			}	
		}
		return host;
	}
	
	
	public static IParticipant getIBFromParticipantNoMSH( IBMessageContext msgCxt ) {
		IParticipant tp = null;
		if(  msgCxt == null  )
			return tp;
		String fromPartnerName = null;
		GatewayTransport gtwyTr = msgCxt.getTransport( );
		if( gtwyTr != null ) {
			// Mirror of getIBHostParticipantNoMSH for the sending partner, using the name the
			// transport infers as sender.
			fromPartnerName = gtwyTr.inferFromPartner( );
			IPProfileStore pstore = msgCxt.getParticipantStore( );
			if( pstore != null && fromPartnerName != null ) {
				tp = pstore.getProfileByName( fromPartnerName );
			}	
		}
		return tp;
	}
	
	
	
	
	public static IChannelInfo getIBTransportNoMSH( IBMessageContext msgCxt, 
			BCTransportType bctype ) {
		IChannelInfo transport = null;
		// Same as getIBTransport, but the view comes from transport-inferred participants rather
		// than the context's.
		IProtocolBindingView protocolView = getIBHostProtocolBindingViewNoMSH( msgCxt );
		if( protocolView != null ) {
			transport = protocolView.getInboundTransportByType( bctype );
		}
		return transport;
	}
	
	
	public static IProtocolBindingView getIBHostProtocolBindingViewNoMSH( IBMessageContext msgCxt ) {
		IProtocolBindingView pview = null;
		// Each NoMSH helper infers its participants again. One view lookup therefore asks the
		// transport for the to-partner twice (here and inside getIBProtocolBindingNoMSH) and for
		// the from-partner once.
		IParticipant host = getIBHostParticipantNoMSH( msgCxt );
		IProtocolBinding protocol = getIBProtocolBindingNoMSH( msgCxt );
		pview = getProtocolBindingView( host, protocol );
		return pview;
	}
	
	
	public static IProtocolBinding getIBProtocolBindingNoMSH(  IBMessageContext msgCxt ) {
		IProtocolBinding protocol = null;
		IParticipant fromPartner = getIBFromParticipantNoMSH( msgCxt );
		IParticipant toPartner = getIBHostParticipantNoMSH( msgCxt );
		// The participant helpers tolerate a null msgCxt, but this call does not, so msgCxt must
		// be non-null here.
		IConfigReader reader = msgCxt.getConfigReader( );
		if( reader != null && toPartner != null && fromPartner != null ) {
			// The inferred to-partner is passed as host, matching the argument order in
			// getIBProtocolBinding.
			protocol = reader.getProtocolBinding( toPartner, fromPartner );
		}	
		return protocol;
	}

	

}
