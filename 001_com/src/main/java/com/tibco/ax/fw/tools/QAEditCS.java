/*
 * Edits one trading partner's configuration in a repository from the command line. It parses
 * flag/value pairs, opens the repository for edit, and locks the host and partner participants and
 * their business agreement. It then applies only the settings whose flags were supplied. The
 * private constructor parses arguments into fields. execute(IRepository) reads those fields and,
 * for each optional setting, scans the raw argument array again with readFromArgs to see whether a
 * change was asked for. Edits go to locked copies and are stored only when apply runs after
 * execute returns normally.
 */
package com.tibco.ax.fw.tools;

import com.tibco.ax.fw.cfg.common.BCAS1Constant;
import com.tibco.ax.fw.cfg.common.BCAS2Constant;
import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCSmtpConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IAS1Transport;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UACFactory;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

public class QAEditCS implements BCConstants {

	/**
	 * Repository connection settings and log location, filled by parseArgs from the -bc.* flags
	 * and handed to ConfigurationRepository by the no-argument execute.
	 */
	String logDir;
	String jdbcDriver;
	String jdbcUrl;
	String jdbcUser;
	String jdbcPwd;
	/**
	 * File name of the append-mode error log; it is opened only when logDir is set as well.
	 */
	String errorFile;
    /**
     * Host participant name; parseArgs resets it to null and -host is optional, so the participant
     * lookup gets whatever was supplied.
     */
    String sHost;
	String sTpName;
	String sProtocolName;
	String sTransportName;
	/**
	 * When non-null, execute replaces the signing algorithm of the host's outbound document
	 * exchange with BCSigningAlgo.fromString of this value.
	 */
	String sSigningHashAlgo;
	/**
	 * The exit code becomes 0 only if construction and execute both complete; any exception leaves
	 * it at -1. The shared error streams are flushed and closed in finally, so they are closed on
	 * failure too.
	 */
	public static void main(String[] args) {
		int rc = -1;
		
		try {
			new QAEditCS(args).execute();
			rc = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			if(ps != null)
			   ex.printStackTrace(ps);
		} finally {
			if(pw != null) {
			   pw.flush();
			   pw.close();
		    }
			if(ps != null) {
			   ps.flush();
			   ps.close();
			}
		}

		System.exit(rc);
	}

	/**
	 * Returns null on success or the exception's message on failure, instead of throwing, so a
	 * caller holding a Properties map can run the tool in-process.
	 */
	public static String mainWrapper(Properties p) {
		
		Exception e = null;
		try {
			// Each entry becomes an alternating "-key", "value" pair, so {tpName=A,
			// protocolName=B} yields four array slots, in whatever order Properties enumerates its
			// keys.
			String[] args = new String[p.size() * 2];
			int i = 0;
			for (Enumeration keys = p.keys(); keys.hasMoreElements();) {
				String k = (String) keys.nextElement();
				String v = p.getProperty(k);
				args[i++] = "-" + k;
				args[i++] = v;
			}
			
			new QAEditCS(args).execute();
		} catch (Exception ex) {
			e = ex;
			ex.printStackTrace();
			if(ps != null)  
			  ex.printStackTrace(ps);
		} finally {
			if(pw != null) {
			   pw.flush();
			   pw.close();
		    }
			if(ps != null) {
			   ps.flush();
			   ps.close();
			}
		}

		return e == null ? null : e.getMessage();
	}

	/**
	 * Applies the parsed settings to a repository already opened for edit; committing is left to
	 * the caller. Order matters: participants are checked and locked first, then the partner's
	 * transport is edited, then the agreement is locked and its host-side binding view is changed.
	 */
	public void execute(IRepository repo) throws Exception {
		// retrieve the passed-in trading hosts and partners
		IParticipant[] pas = repo.getAnonymousReader()
				.getParticipantsByName(sHost, sTpName);
		// pas[0] holds the host and pas[1] the partner, in the same order as the names passed to
		// the lookup.
		if (pas[0] == null)
			throw new B2BException("Host not found: " + sHost);
		if (pas[1] == null)
			throw new B2BException("TP not found: " + sTpName);

		// lock the tp and hp for edit
		pas[0] = (IParticipant) repo.getPProfileStore().lockForEdit(pas[0]);
		pas[1] = (IParticipant) repo.getPProfileStore().lockForEdit(pas[1]);
        //Set TP activation flag
        boolean isEnabled = pas[1].isActive();
		// act only shows whether -activateTP was supplied. The wanted value is bActivateTP, which
		// becomes false only for "false" (any case); any other value counts as true. The flag is
		// written only when it differs from the current state.
		String act = StringUtil.trim(readFromArgs("activateTP"));
		if (act != null && (isEnabled != bActivateTP)) {
			pas[1].setActive(bActivateTP);   	
    	}
        
		// lep is the host's enabled protocol, used for the host email list and AS2 From id. rep is
		// the partner's, used for the transport list, AS2 To id and inbound email list.
		IEnabledProtocol lep = pas[0].getEnabledProtocolByName(sProtocolName);
		IEnabledProtocol rep = pas[1].getEnabledProtocolByName(sProtocolName);
		if (rep == null)
			throw new B2BException("TP '" + sTpName + "' don't support: "
					+ sProtocolName);
		
		
		//Check email address of Trading Host. Return receipt canot be requested
    	//without valid email address of Trading Host.
        String emailAddr = lep.getInboundEmailMonikersAsString();
    	// sReceiptRequested defaults to NONE, and parseArgs maps unrecognised values to NONE. So
    	// this check applies only when a known receipt type was asked for, and then the host's
    	// inbound email list must be non-empty.
    	if ( (sReceiptRequested != null) && !(sReceiptRequested.equals(BCSmtpConstant.NONE.toString())) &&
		     ((emailAddr == null) || (emailAddr.length() <= 0)))
    	{
    	    throw new B2BException("Receipt cannot be requested without having a valid email address in Trading Host");	
    	}
		
		// The transport is looked up by name among the partner's transports; its flavor then picks
		// which setter runs.
		IChannelInfo transport = rep.getTransportByName(sTransportName);
		if (transport == null)
			throw new B2BException("Transport " + sTransportName
					+ " is not a valid transport.");
		
		BCTransportType transportType = transport.getFlavor();
		String rURL = null;
		if(BCTransportType.AS2_HTTP == transportType || BCTransportType.AS2_HTTPS == transportType){
			IAS2HttpTransport as2 = (IAS2HttpTransport)transport;
			rURL = as2.getReturnReceiptUrl();
		    // With ASYNC_SIGNED or ASYNC_UNSIGNED requested, this throws whenever sReceiptURL is
		    // empty, because the last clause requires that. Example: a stored receipt URL, no
		    // -receiptURL flag and ASYNC_SIGNED still throws.
		    if( ((rURL == null) || (rURL.length()<= 0) || (sReceiptURL == null) || (sReceiptURL.length() <= 0))
		    		                                    && (sReceiptRequested != null) 
		    		&& (sReceiptRequested.equals(BCAS2Constant.ASYNC_UNSIGNED.toString()) || sReceiptRequested.equals(BCAS2Constant.ASYNC_SIGNED.toString()) )
		    		&& ((sReceiptURL == null) || (sReceiptURL.length() <= 0)))
		    	throw new Exception("ASynchronous receipt cannot be requested without a receiptURL");
			setAS2Properties(lep,rep,transport);
		
		}else if((BCTransportType.AS1_EMAIL == transportType) || (BCTransportType.SMTP == transportType)) {
			// AS1 email and plain SMTP share one setter, which branches on flavor for the
			// compression settings versus the attachment switch.
			setAS1Properties(lep,rep,transport);
		}else if((BCTransportType.HTTP == transportType) || (BCTransportType.HTTPS == transportType) || (BCTransportType.HTTPSCA == transportType)) {
			setHTTPProperties(lep,rep,transport);
		}else if(BCTransportType.FILE == transportType){
			setFILEProperties(lep,rep,transport);
		}else if((BCTransportType.FTP == transportType) || (BCTransportType.FTPS == transportType)){
			setFTPProperties(lep,rep,transport);
		}else{
			// Other flavors are rejected before the business agreement is fetched or locked.
			throw new B2BException("TransportType " + transportType
					+ " is not supported for change");
		}

		// retrieve the biz agreement connecting the participants and protocol
		// name

		IBizAgreementCatalog bac = repo.getPProfileStore().getBizAgreementCatalog();
		// The agreement is looked up with the locked participants obtained above.
		IBizAgreement ba = bac.getAgreementByParticipants(pas[0], pas[1]);

		// lock the biz agreement for edit
		ba = (IBizAgreement) repo.getPProfileStore().lockForEdit(ba);

		// retrieve the protocol binding
		IProtocolBinding pb = ba.getBindingByName(sProtocolName);
		// The host-side view holds the primary transport, the outbound signing settings and the
		// inbound transport switches changed below.
		IProtocolBindingView hv = pb.getView(pas[0]);
		
		//set primary transport
		hv.setPrimaryTransport(transport);

		// change outbound signing hash algorithm
		if (sSigningHashAlgo != null) {
			// Only the algorithm of the existing signer is replaced; the rest of the document
			// exchange is left as is.
			IDocExchange dox = hv.getOutboundDocExchange();
			ISigningInfo signer = dox.getSigner();
			BCSigningAlgo sAlgo = BCSigningAlgo.fromString(sSigningHashAlgo);
			signer.setAlgorithm(sAlgo);
		}

		// 1.allow inbound http
		act = StringUtil.trim(readFromArgs("allowhttp"));
		// Each of the seven inbound switches follows the same pattern. It changes only when its
		// flag was supplied, a transport of that type exists in the view, and the wanted value
		// differs from the current one. The wanted value is true unless the flag was "false" in
		// any case; for example "-allowhttp no" enables HTTP.
		IChannelInfo inb = hv.getInboundTransportByType(BCTransportType.HTTP);
		// A missing transport counts as disabled, but the inb != null test still blocks any write
		// to it.
		boolean bEnabled =  inb != null ? inb.isEnabled() : false ;
		if (act != null && ((bEnabled != bAllowInboundHTTP) && inb != null)) {
			inb.setEnabled(bAllowInboundHTTP);
		}

		// 2.allow inbound https
		act = StringUtil.trim(readFromArgs("allowhttps"));
		inb = hv.getInboundTransportByType(BCTransportType.HTTPS);
		bEnabled =  inb != null ? inb.isEnabled() : false ;
		if (act != null && bEnabled != bAllowInboundHTTPS && inb != null) {
			inb
					.setEnabled(bAllowInboundHTTPS);
		}
		
		// 3.allow inbound httpsca
		act = StringUtil.trim(readFromArgs("allowhttpsca"));
		inb = hv.getInboundTransportByType(BCTransportType.HTTPSCA);
		bEnabled =  inb != null ? inb.isEnabled() : false ;
		if (act != null && bEnabled != bAllowInboundHTTPSCA && inb != null) {
			inb
					.setEnabled(bAllowInboundHTTPSCA);
		}

		// 4.allow inbound smtp
		act = StringUtil.trim(readFromArgs("allowsmtp"));
		inb = hv.getInboundTransportByType(BCTransportType.SMTP);
		bEnabled =  inb != null ? inb.isEnabled() : false ;
		if (act != null && bEnabled != bAllowInboundSMTP && inb != null) {
			inb
					.setEnabled(bAllowInboundSMTP);
		}

		// 5.allow inbound ftp
		act = StringUtil.trim(readFromArgs("allowftp"));
		inb = hv.getInboundTransportByType(BCTransportType.FTP);
		bEnabled =  inb != null ? inb.isEnabled() : false ;
		if (act != null && bEnabled != bAllowInboundFTP && inb != null) {
			inb
					.setEnabled(bAllowInboundFTP);
		}

		// 6.allow inbound ftps
		act = StringUtil.trim(readFromArgs("allowftps"));
		inb = hv.getInboundTransportByType(BCTransportType.FTPS);
		bEnabled =  inb != null ? inb.isEnabled() : false ;
		if (act != null && bEnabled != bAllowInboundFTPS && inb != null) {
			inb
					.setEnabled(bAllowInboundFTPS);
		}
		// 7.allow inbound file
		act = StringUtil.trim(readFromArgs("allowfile"));
		inb = hv.getInboundTransportByType(BCTransportType.FILE);
		bEnabled =  inb != null ? inb.isEnabled() : false ;
		if (act != null && bEnabled != bAllowInboundFILE && inb != null) {
			inb
					.setEnabled(bAllowInboundFILE);
		}
		
		// 8.valid smtp email
		act = StringUtil.trim(readFromArgs("validemail"));
		// A null stored list is compared as blank, so an empty -validemail against no stored list
		// writes nothing. Any other difference replaces the partner's whole list with the string
		// as given.
		String vlist = MiscUtil.nullToBlank(rep.getInboundEmailMonikersAsString());
		if (act != null && !vlist.equals(sInboundEmailList)) {
			rep.setInboundEmailMonikers(sInboundEmailList);
		}
		
	}


	/**
	 * Edits AS2 transport settings in numbered steps. Each step writes only when its flag is in
	 * the raw arguments, using the value parseArgs normalised into a field.
	 */
	private void setAS2Properties(IEnabledProtocol lep,IEnabledProtocol rep, IChannelInfo out) throws Exception{
		IAS2HttpTransport as2 = (IAS2HttpTransport) out;
		// 1.uri
		String url = out.getUrl();
		String v = StringUtil.trim(readFromArgs("url"));
		// The URL changes only when -url was supplied, its scheme-stripped value is non-empty, and
		// it differs from the stored URL.
		if (sURL != null && sURL.length() > 0 && v != null && !sURL.equals(url)) {
			out.setUrl(sURL);
		}
		if(as2!= null){
		// 2.non-repudiation receipt
		v = StringUtil.trim(readFromArgs("NRReceipt"));
		boolean nrr = as2.getNRR();
		if (v != null && nrr != bNRReceipt) {
			as2.setNRR(bNRReceipt);
		}

		// 3.encrypt
		v = StringUtil.trim(readFromArgs("encrypt"));
		boolean encr = as2.getEncrypt();
		// Turning encryption on or off also resets the RSA scheme to PKCS1 v1.5, so any other
		// scheme needs -encryptionscheme as well.
		if (v != null && encr != bEncrypt) {
			as2.setEncrypt(bEncrypt);
			as2.setRSAEncryptionScheme("RSA-PKCS1-v1_5");
		}
		
		// The scheme flag takes effect only while encryption is on, whether it was just turned on
		// or already was. Matching ignores case: "rsa-oaep-sha256" stores "RSA-OAEP-SHA256". An
		// unrecognised name leaves the scheme unchanged.
		if(as2.getEncrypt()){	
			String encryptionScheme = StringUtil.trim(readFromArgs("encryptionscheme"));
			if(encryptionScheme != null){
			String encUpper = encryptionScheme.toUpperCase();
			switch(encUpper){
			    case "RSA-PKCS1-V1_5" : as2.setRSAEncryptionScheme("RSA-PKCS1-v1_5");
			              break;
			    case "RSA-OAEP" : as2.setRSAEncryptionScheme("RSA-OAEP");
			              break;
			    case "RSA-OAEP-SHA256" : as2.setRSAEncryptionScheme("RSA-OAEP-SHA256");
			              break;
			    case "RSA-OAEP-SHA384" : as2.setRSAEncryptionScheme("RSA-OAEP-SHA384");
			              break;
			    case "RSA-OAEP-SHA512" : as2.setRSAEncryptionScheme("RSA-OAEP-SHA512");
			              break;
			    default:
			              break;
			}
			}
		}

		// 4.compress
		v = StringUtil.trim(readFromArgs("compress"));
		boolean compress = as2.getCompress();
		if (v != null && compress != bCompress) {
			as2.setCompress(bCompress);
		}

		// 5.sign
		v = StringUtil.trim(readFromArgs("sign"));
		boolean sign = as2.getSign();
		// Changing the sign state resets the sign scheme to RSA; a -signscheme flag processed next
		// can override it.
		if (v != null && sign != bSign) {
			as2.setSign(bSign);
			as2.setSignScheme(SignScheme.RSA.name());
		}
		
		if(as2.getSign()){
			String signScheme = StringUtil.trim(readFromArgs("signscheme"));
			if(signScheme != null){
				try {
					// The name is upper-cased and matched to a SignScheme constant, so "rsa"
					// selects RSA. A name with no constant makes valueOf throw
					// IllegalArgumentException, which is caught so the current scheme stays.
					as2.setSignScheme(SignScheme.valueOf(signScheme.toUpperCase()).name());
				} catch(IllegalArgumentException n){
					// unknown sign scheme is ignored
				}
			}
		}

		// 6.Compression order
		v = StringUtil.trim(readFromArgs("compressionorder"));
		if (v != null) {
			// parseArgs has already reduced sCompressOrder to AFTER_SIGNING or BEFORE_SIGNING; any
			// value other than after-signing means before signing.
			as2.setCompressionChoice(BCAS2Constant.fromString(sCompressOrder));
		}


		v = StringUtil.trim(readFromArgs("receiptRequest"));
		if (v != null) {
			as2.setRequestReceipt(BCAS2Constant.fromString(sReceiptRequested));
		}
		v = StringUtil.trim(readFromArgs("receiptURL"));
		if (v != null) {
			as2.setReturnReceiptUrl(sReceiptURL);
		}
		v = StringUtil.trim(readFromArgs("subject"));
		if (v != null) {
			as2.setMimeSubject(sSubject);
		}
		v = StringUtil.trim(readFromArgs("receipttimeout"));
		if (v != null) {
			// Long.parseLong throws NumberFormatException for a non-numeric value, which ends
			// execute before any caller reaches apply.
			as2.setReceiptTimeout(Long.parseLong(sReceiptTimeout));
		}
		
		IDomainId domid = rep.getDefaultAS2DomainId();
		v = StringUtil.trim(readFromArgs("as2to"));
		if (v != null) {
			// The partner's default AS2 id is replaced by the AS2_ID entry with the -as2to name,
			// looked up in the partner's own profile.
			domid = rep.getProfile().getDomainIdByName("AS2_ID", sAS2To);
			rep.setDefaultAS2DomainId(domid);
		}
		
		v = StringUtil.trim(readFromArgs("as2from"));
		domid = lep.getDefaultAS2DomainId();
		if (v != null) {
			// The host side gets the same treatment: the AS2_ID entry with the -as2from name,
			// looked up in the host's profile.
			domid = lep.getProfile().getDomainIdByName("AS2_ID", sAS2From);
			lep.setDefaultAS2DomainId(domid);
		}
		
		}
	}
	
	//set properties for AS1 and SMTP transports
	private void setAS1Properties(IEnabledProtocol rep,IEnabledProtocol lep,IChannelInfo out) throws Exception{
		// AS1 and SMTP transports are both handled through ISmtpTransport; the IAS1Transport cast
		// happens only for the AS1 flavor.
		ISmtpTransport smtp = (ISmtpTransport) out;
		IAS1Transport as1 = null;
		//1.uri
		String v = StringUtil.trim(readFromArgs("url"));
		String url = out.getUrl();
	    // This URL update does not test for the -url flag. Because sURL defaults to empty, it
	    // still fires only when a non-empty parsed URL differs from the stored one.
	    if(sURL != null && sURL.length() > 0 && !sURL.equals(url)){
	    	out.setUrl(sURL);
	    }
	    
	    
	    //2. NR
	    v = StringUtil.trim(readFromArgs("NRReceipt"));
		// On this path the flag alone causes a write, even when the value matches the current
		// setting.
		if (v != null) {
			smtp.setNRRequired(bNRReceipt);
		}
		
		//3.encrypt
		v = StringUtil.trim(readFromArgs("encrypt"));
		if (v != null) {
			// Any -encrypt flag resets the RSA scheme to PKCS1 v1.5, even when the encryption
			// state stays the same.
			smtp.setEncrypt(bEncrypt);
			smtp.setRSAEncryptionScheme("RSA-PKCS1-v1_5");
		}
		
		// Same case-insensitive scheme mapping as the AS2 path, and again only while encryption is
		// on.
		if(smtp.getEncrypt()){
			String encryptionScheme = StringUtil.trim(readFromArgs("encryptionscheme"));
			if(encryptionScheme != null){
			String encUpper = encryptionScheme.toUpperCase();
			
			switch(encUpper){
			    case "RSA-PKCS1-V1_5" : smtp.setRSAEncryptionScheme("RSA-PKCS1-v1_5");
			              break;
			    case "RSA-OAEP" : smtp.setRSAEncryptionScheme("RSA-OAEP");
			              break;
			    case "RSA-OAEP-SHA256" : smtp.setRSAEncryptionScheme("RSA-OAEP-SHA256");
			              break;
			    case "RSA-OAEP-SHA384" : smtp.setRSAEncryptionScheme("RSA-OAEP-SHA384");
			              break;
			    case "RSA-OAEP-SHA512" : smtp.setRSAEncryptionScheme("RSA-OAEP-SHA512");
			              break;
			    default:
			              break;
			}
			}

		}
		//4.sign
		v = StringUtil.trim(readFromArgs("sign"));
		if (v != null) {
			// Any -sign flag resets the sign scheme to RSA before the optional -signscheme is
			// applied.
			smtp.setSign(bSign);
			smtp.setSignScheme(SignScheme.RSA.name());
		}
		
		if(smtp.getSign()){
			String signScheme = StringUtil.trim(readFromArgs("signscheme"));
			if(signScheme != null){
				try {
					smtp.setSignScheme(SignScheme.valueOf(signScheme.toUpperCase()).name());
				} catch(IllegalArgumentException n){
					// unknown sign scheme is ignored
				}
			}
		}
		
		//5.base64
		v = StringUtil.trim(readFromArgs("base64"));
		if(v != null)
			smtp.setBase64Encode(bBase64);
		
		//6.request receipt
		v = StringUtil.trim(readFromArgs("receiptRequest"));
		if(v != null)
		   smtp.setRequestReceipt(BCSmtpConstant.fromString(sReceiptRequested));
		
		//7.subject line
		v = StringUtil.trim(readFromArgs("subject"));
		if (v != null) {
			smtp.setSubject(sSubject);
		}
		
		//8.receiptTimeout
		v = StringUtil.trim(readFromArgs("receipttimeout"));
		if (v != null) {
			smtp.setReceiptTimeout(Long.parseLong(sReceiptTimeout));
		}
		
		// Compression settings exist only on AS1 transports; plain SMTP gets the attachment switch
		// instead.
		if(BCTransportType.AS1_EMAIL == out.getFlavor() ){
			as1 = (IAS1Transport) out;
		//9.compress
		v = StringUtil.trim(readFromArgs("compress"));
		if (v != null) {
			as1.setCompress(bCompress);
		}
		
		//10.compress order
		v = StringUtil.trim(readFromArgs("compressionorder"));
		if (v != null) {
			as1.setCompressionChoice(BCAS1Constant.fromString(sCompressOrder));
		}
		}else {
		//9.send_attach
		v = StringUtil.trim(readFromArgs("send_attach"));
		if (v != null)
			smtp.setSendAttachment(bAttachment);
		}
		
	}
	
	//set properties for HTTP transport
	private void setHTTPProperties(IEnabledProtocol rep,IEnabledProtocol lep,IChannelInfo out) throws Exception{
		
		// HTTP, HTTPS and HTTPSCA transports take only a URL. It is written whenever -url is
		// supplied, even if it is empty after scheme stripping or equal to the stored value.
		String v = StringUtil.trim(readFromArgs("url"));
		if(v != null)
			out.setUrl(sURL);
	}
	
	//set properties for FILE transport
	private void setFILEProperties(IEnabledProtocol rep,IEnabledProtocol lep,IChannelInfo out) throws Exception{
		
		// FILE transports likewise take only the URL, written whenever the flag is present.
		String v = StringUtil.trim(readFromArgs("url"));
		if(v != null)
			out.setUrl(sURL);
	}
	
	//set properties for FTP transport
	private void setFTPProperties(IEnabledProtocol rep,IEnabledProtocol lep,IChannelInfo out) throws Exception{
		// Writes the URL and the transfer mode. parseArgs has normalised the mode to ASCII or BIN,
		// and anything other than ascii becomes BIN.
		IFtpTransport ftp = (IFtpTransport) out;
	
		String v = null;
		String url = out.getUrl();
		v = StringUtil.trim(readFromArgs("url"));
		if(v != null)
			out.setUrl(sURL);
				
		//1.transfer mode
		v = StringUtil.trim(readFromArgs("transfermode"));
		if (v != null) {
			ftp.setTransferMode(BCFtpConstant.fromString(sTransferMode));
		}		
	}

	/**
	 * Scans the raw arguments for "-key", ignoring case, and returns the trimmed value that
	 * follows; null means the flag is absent. A later occurrence overrides an earlier one. For
	 * ["-sign","true","-url","x"] and key "url", the loop skips "true" and returns "x".
	 */
	private String readFromArgs(String key) {
		String v = null;
		if (argv != null) {
			for (int i = 0; i < argv.length; i++) {
				String n = argv[i].trim();
				// An entry that does not start with '-', or is only one character long, is passed
				// over without consuming a value.
				if (n.length() > 1 && n.charAt(0) == '-') {
					n = n.substring(1);
					if (n.equalsIgnoreCase(key)) {
						// A trailing flag with no value makes argv[++i] index past the end and
						// throw ArrayIndexOutOfBoundsException.
						v = argv[++i].trim();
					} else
						i++;
				}
			}
		}
		return v;
	}

	/**
	 * Keeps the raw array for readFromArgs, then walks it in flag/value pairs, setting fields and
	 * building an echo message with the password masked. Matching ignores case and each recognised
	 * flag consumes the next entry. Enable-style flags become true only for "true", and
	 * allow/activate flags become false only for "false", so field defaults decide every other
	 * value.
	 */
	private void parseArgs(String[] args) throws Exception {
		argv = args;
		sHost = null;
		
		// Returns after printing usage, without the required-name checks below.
		if (args.length <= 0) {
			usage();
			return;
		}
		String msg = "";
		for (int i = 0; i < args.length; i++) {
			msg += (" Argument passed " + args[i]);
			if (args[i].equalsIgnoreCase("-bc.log.dir")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				logDir = v;
				i++;
			} else if (args[i].equalsIgnoreCase("-bc.repo.db.driver")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				jdbcDriver = v;
				i++;
			} else if (args[i].equalsIgnoreCase("-bc.repo.db.url")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				jdbcUrl = v;
				i++;
			} else if (args[i].equalsIgnoreCase("-bc.repo.db.user")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				jdbcUser = v;
				i++;
			} else if (args[i].equalsIgnoreCase("-bc.repo.db.password")) {
				String v = args[i + 1];
				msg += (" Value ****\r\n");
				jdbcPwd = v;
				i++;
			} else if (args[i].equalsIgnoreCase("-NRReceipt")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("true".equalsIgnoreCase(v))
					bNRReceipt = true;
				i++;
			} else if (args[i].equalsIgnoreCase("-encrypt")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("true".equalsIgnoreCase(v))
					bEncrypt = true;
				i++;
			} else if (args[i].equalsIgnoreCase("-sign")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("true".equalsIgnoreCase(v))
					bSign = true;
				i++;
			} else if (args[i].equalsIgnoreCase("-compress")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("true".equalsIgnoreCase(v))
					bCompress = true;
				i++;
			} else if (args[i].equalsIgnoreCase("-base64")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("true".equalsIgnoreCase(v))
					bBase64 = true;
				i++;
			} else if (args[i].equalsIgnoreCase("-send_attach")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("true".equalsIgnoreCase(v))
					bAttachment = true;
				i++;
			} else if (args[i].equalsIgnoreCase("-tpName")) {
				sTpName = args[i + 1];
				msg += (" Value " + sTpName + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-host")) {
				sHost = args[i + 1];
				msg += (" Value " + sHost + "\r\n");
				i++;	
			} else if (args[i].equalsIgnoreCase("-protocolName")) {
				sProtocolName = args[i + 1];
				msg += (" Value " + sProtocolName + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-transportName")) {
				sTransportName = args[i + 1];
				msg += (" Value " + sTransportName + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-signingHashAlgo")) {
				sSigningHashAlgo = args[i + 1];
				msg += (" Value " + sSigningHashAlgo + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-activateTP")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bActivateTP = false;
				i++;
			} else if (args[i].equalsIgnoreCase("-url")) {
				sURL = args[i + 1];
				int ind = sURL.indexOf("http://");
				if(ind != -1)
					sURL = sURL.substring(ind+7);
				
				ind = sURL.indexOf("HTTP://");
				if(ind != -1)
					sURL = sURL.substring(ind+7);
				
				ind = sURL.indexOf("https://");
				if(ind != -1)
					sURL = sURL.substring(ind+8);

				ind = sURL.indexOf("HTTPS://");
				if(ind != -1)
					sURL = sURL.substring(ind+8);
				
				ind = sURL.indexOf("FTP://");
				if(ind != -1)
					sURL = sURL.substring(ind+6);

				ind = sURL.indexOf("ftp://");
				if(ind != -1)
					sURL = sURL.substring(ind+6);
				
				ind = sURL.indexOf("FILE://");
				if(ind != -1)
					sURL = sURL.substring(ind+7);

				ind = sURL.indexOf("file://");
				if(ind != -1)
					sURL = sURL.substring(ind+7);
				
				msg += (" Value " + sURL + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-transfermode")) {
				sTransferMode = args[i + 1];
				// Stores the canonical ASCII string for a case-insensitive match; every other
				// value, including an empty one, becomes BIN.
				if(BCFtpConstant.ASCII.toString().equalsIgnoreCase(sTransferMode))
					sTransferMode = BCFtpConstant.ASCII.toString();
				else 
					sTransferMode = BCFtpConstant.BIN.toString();
				msg += (" Value " + sTransferMode + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-receiptURL")) {
				sReceiptURL = args[i + 1];
				msg += (" Value " + sReceiptURL + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-compressionorder")) {
				sCompressOrder = args[i + 1];
				// Only a case-insensitive match on after-signing keeps that order; everything else
				// becomes before-signing.
				if(BCAS2Constant.AFTER_SIGNING.toString().equalsIgnoreCase(sCompressOrder))
					sCompressOrder = BCAS2Constant.AFTER_SIGNING.toString();
				else 
					sCompressOrder = BCAS2Constant.BEFORE_SIGNING.toString();
				msg += (" Value " + sCompressOrder + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-receipttimeout")) {
				sReceiptTimeout = args[i + 1];
				msg += (" Value " + sReceiptTimeout + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-subject")) {
				sSubject = args[i + 1];
				msg += (" Value " + sSubject + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-as2to")) {
				sAS2To = args[i + 1];
				msg += (" Value " + sAS2To + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-as2from")) {
				sAS2From = args[i + 1];
				msg += (" Value " + sAS2From + "\r\n");
				i++;
			} else if (args[i].equalsIgnoreCase("-receiptrequest")) {
				sReceiptRequested = args[i + 1];
				msg += (" Value " + sReceiptRequested + "\r\n");
				
				// Maps the value, ignoring case, to the canonical name of a known receipt type.
				// Anything unrecognised, such as a typo, becomes NONE, which also skips the host
				// email check in execute.
				if(BCAS2Constant.ASYNC_UNSIGNED.toString().equalsIgnoreCase(sReceiptRequested))
					sReceiptRequested = BCAS2Constant.ASYNC_UNSIGNED.toString();
				else if(BCSmtpConstant.SIGNED.toString().equalsIgnoreCase(sReceiptRequested))
					sReceiptRequested = BCSmtpConstant.SIGNED.toString();
				else if(BCSmtpConstant.UNSIGNED.toString().equalsIgnoreCase(sReceiptRequested))
					sReceiptRequested = BCSmtpConstant.UNSIGNED.toString();
				else if(BCAS2Constant.SYNC_SIGNED.toString().equalsIgnoreCase(sReceiptRequested))
					sReceiptRequested = BCAS2Constant.SYNC_SIGNED.toString();
				else if(BCAS2Constant.SYNC_UNSIGNED.toString().equalsIgnoreCase(sReceiptRequested))
					sReceiptRequested = BCAS2Constant.SYNC_UNSIGNED.toString();
				else if(BCAS2Constant.ASYNC_SIGNED.toString().equalsIgnoreCase(sReceiptRequested))
					sReceiptRequested = BCAS2Constant.ASYNC_SIGNED.toString();
				else
					sReceiptRequested = BCSmtpConstant.NONE.toString();
				i++;
			} else if (args[i].equalsIgnoreCase("-allowhttp")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundHTTP = false;
				i++;
			} else if (args[i].equalsIgnoreCase("-allowhttp")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundHTTP = false;
				i++;
			} else if (args[i].equalsIgnoreCase("-allowhttps")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundHTTPS = false;
				i++;
			} else if (args[i].equalsIgnoreCase("-allowhttpsca")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundHTTPSCA = false;
				i++;
			} else if (args[i].equalsIgnoreCase("-allowsmtp")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundSMTP = false;
				i++;				
			}else if (args[i].equalsIgnoreCase("-allowftp")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundFTP = false;
				i++;
			}else if (args[i].equalsIgnoreCase("-allowftps")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundFTPS = false;
				i++;	
			}else if (args[i].equalsIgnoreCase("-allowfile")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				if ("false".equalsIgnoreCase(v))
					bAllowInboundFILE = false;
				i++;
			}else if (args[i].equalsIgnoreCase("-validemail")) {
				sInboundEmailList = args[i + 1];
				msg += (" Value " + sInboundEmailList + "\r\n");
				i++;
			}else if (args[i].equalsIgnoreCase("-user.error.file")) {
				String v = args[i + 1];
				msg += (" Value " + v + "\r\n");
				errorFile = v;
				i++;
			}else {
				// Parsing goes on after an unknown flag without skipping an entry, so the next
				// argument is then read as a flag itself.
				System.out.println("Argument invalid: " + args[i]);
				usage();
			}
		}
		if(logDir != null && errorFile != null ){
			// The log opens in append mode at logDir/errorFile. Both streams are static, so they
			// are shared across instances and closed by main or mainWrapper.
			ps = new PrintStream(new FileOutputStream(logDir+"/"+errorFile,true));
			pw = new PrintWriter(ps);
		}

		// tpName and protocolName are the only names required here; their absence throws, which
		// the constructor reports with usage.
		if(sTpName != null && sTpName.length() > 0 ){
			if(sProtocolName != null && sProtocolName.length() > 0){
				
			} else {
				throw new Exception("Protocol Standard cannot be null");
				
			}
		}else {
			throw new Exception("Trading Partner Name cannot be null");
		}
		
		// The echo goes to standard output and, when the error log is open, to that file as well.
		System.out.println(msg);
		if(pw != null)
		   pw.println(msg);
		
	}

	/**
	 * Prints to standard output only and does not exit; callers decide whether to go on.
	 */
	private void usage() {
		System.out.println("[USAGE] java com.tibco.ax.edi.tools.AutomateHelper ");

		System.out
				.println("        -bc.repo.db.driver <jdbc-driver> (Required)");
		System.out.println("        -bc.repo.db.url <jdbc-url> (Required)");
		System.out.println("        -bc.repo.db.user <jdbc-user> (Required)");
		System.out
				.println("        -bc.repo.db.password <jdbc-password> (Required)");
		System.out.println("        -bc.log.dir <lof-dir> (Required)");
		System.out.println("        -user.error.file <userDefinedErrorFile> (Required)");
		System.out.println("        -tpName <Trading PartnerName> (Required)");
		System.out.println("        -protocolName <Protocol Name> (Required)");
		System.out.println("        -transportName <Transport Alias Name> (Required) if changing outbound transport properties");
		System.out.println("        [ -host <Local HostName> (Optional)]");
		System.out.println("        [ -NRReceipt <true|false> (Optional)]");
		System.out.println("        [ -activateTP <true|false> (Optional)]");
		System.out.println("        [ -encrypt <true|false> (Optional)]");
		System.out.println("        [ -sign <true|false> (Optional)]");
		System.out.println("        [ -signscheme <rsa|rsapss> (Optional) -sign should be true * default value is rsa)]");
		System.out.println("        [ -encryptionscheme <RSA-PKCS1-v1_5|RSA-OAEP|RSA-OAEP-sha256> (Optional) default value is RSA-PKCS1-v1_5)]");
		System.out.println("        [ -compress <true|false> (Optional)]");
		System.out.println("        [ -send_attach <true|false> (Optional)]");
		System.out.println("        [ -base64 <true|false> (Optional)]");
		System.out.println("        [ -subject <Mime Subject> (Optional)]");			
		System.out.println("        [ -transfermode <FTP Transfer Mode> (Optional)]");
		System.out.println("        [ -compressionorder <Before Signing|After Signing> (Optional)]");
		System.out.println("        [ -receiptURL <Receipt URL> (Optional if receiptRequest is None)]");
		System.out.println("        [ -url <URL> (Optional since transport requires when creating it)]");
		System.out.println("        [ -receipttimeout <integer in minutes (5 min by default)> (Optional)]");
		System.out.println("        [ -receiptRequest <None|Signed|Unsigned|Sync Signed|Sync Unsigned|ASync Signed|ASync Unsigned> (Optional)]");
		System.out.println("        [ -signingHashAlgo <SHA-1|SHA-256|SHA-384|SHA-512> (Optional outbound signature hash algorithm)]");
		System.out.println("        [ -allowhttp <true|false> (Optional Partner to Host Allow Inbound HTTP)]");
		System.out.println("        [ -allowhttps <true|false> (Optional Partner to Host Allow Inbound HTTPS)]");
		System.out.println("        [ -allowhttpsca <true|false> (Optional Partner to Host Allow Inbound HTTPS_CA)]");
		System.out.println("        [ -allowsmtp <true|false> (Optional Partner to Host Allow Inbound HTTP)]");		
		System.out.println("        [ -allowsftp <true|false> (Optional Partner to Host Allow Inbound FTP)]");
		System.out.println("        [ -allowsftps <true|false> (Optional Partner to Host Allow Inbound FTPS)]");
		System.out.println("        [ -allowfile <true|false> (Optional Partner to Host Allow Inbound FILE)]");
		System.out.println("        [ -validemail <Email List> (Optional Partner to Host Email List)]");
		System.out.println("        [ -as2to <AS2-To> (Optional )]");
		System.out.println("        [ -as2from <AS2-From> (Optional)]");
		System.out.println("        Only values relevant to that transport type would be set. Others will be ignored");
        		

	}

	/**
	 * Leaves every field at its default and argv null, so readFromArgs reports every flag as
	 * absent. A runtime caller sets names with setArgu, then calls executeFromRuntime, which
	 * changes only the primary transport and, if set, the signing algorithm.
	 */
	public QAEditCS() {
		super();
	}

	/**
	 * Help flags throw deliberately to reach the usage output, and an empty array ends up there
	 * too. Errors here are printed with usage and then rethrown, so no object is created.
	 */
	private QAEditCS(String[] args) throws Exception {
		try {
			if (args[0].equals("-h") || args[0].equals("-help")
					|| args[0].equals("-?")) {
				throw new Exception("Usage requested");
			}
			ConfigurationRepository.initEnvVarsOnly();
			parseArgs(args);
		} catch (Exception e) {
			 e.printStackTrace(System.err);
			 if(ps != null)
                 e.printStackTrace(ps);
			usage();
			// Rethrowing keeps main's exit code at -1 and lets mainWrapper return the message.
			throw e;
		}
	}
	/**
	 * Sets only the four names used by execute(IRepository); other names are ignored. Values go
	 * straight into fields, skipping the normalisation in parseArgs.
	 */
	public void setArgu(String name,String value){
		if(name.equalsIgnoreCase("tpName"))
			sTpName = value;
		else if(name.equalsIgnoreCase("protocolName"))
			sProtocolName = value;
		else if(name.equalsIgnoreCase("transportName"))
			sTransportName = value;
		else if(name.equalsIgnoreCase("signingHashAlgo"))
			sSigningHashAlgo = value;
	}
	/**
	 * Builds a dedicated repository from the parsed connection settings and opens it for edit. It
	 * commits with apply only when execute(IRepository) returned normally, and closes both the
	 * edit view and the ConfigurationRepository in finally.
	 */
	private void execute() throws Exception {
		Properties p = new Properties();
		p.put("bc.repo.db.driver", jdbcDriver);
		p.put("bc.repo.db.url", jdbcUrl);
		p.put("bc.repo.db.user", jdbcUser);
		p.put("bc.repo.db.password", jdbcPwd);
		p.put("bc.log.dir", logDir);
		ConfigurationRepository cr = new ConfigurationRepository(p);
		IRepository r = null;

		System.out.println("Connecting to repository instance: " + jdbcUrl);
		try {
			r = cr.openForEdit(UACFactory.dft().createContext(
					"QAEditCS"));
			execute(r);
			r.apply();
		} finally {
			BCUtils.safeClose(r);
			BCUtils.safeClose(cr);
		}
	}

	/**
	 * Uses the default ConfigurationRepository rather than one built from JDBC flags. Only the
	 * edit view is closed afterwards; the default instance is left open.
	 */
	public void executeFromRuntime() throws Exception {

		IRepository r = null;
		ConfigurationRepository cr = null;

		try {
			cr = ConfigurationRepository.dft();
			r = cr.openForEdit(UACFactory.dft().createContext(
					"QAEditCS"));
			execute(r);
			r.apply();
		} finally {
			BCUtils.safeClose(r);
		}
	}

	// assuming the default values as values
	// if not provided by Script, should be unchanged in database
	boolean bActivateTP = true;
	/**
	 * Enable-style switches default to false. Each setter writes them only when their flag is
	 * present, so the default matters only when the flag's value was not "true".
	 */
	boolean bNRReceipt = false;
	boolean bEncrypt = false;
	boolean bSign = false;
	boolean bCompress = false;
	boolean bBase64 = false;
	boolean bAttachment = false;
	String sReceiptURL = "";
	String sCompressOrder = BCAS2Constant.BEFORE_SIGNING.toString();
	String sURL = "";
	String sReceiptTimeout = "5";
	String sSubject = "";
	/**
	 * Defaults to NONE, so without -receiptRequest the host email check in execute is skipped.
	 */
	String sReceiptRequested = BCSmtpConstant.NONE.toString();
	String sAS2To = "";
	String sAS2From = "";
	String sTransferMode = "";

	/**
	 * Allow switches default to true, so a supplied allow flag enables the transport unless its
	 * value is "false".
	 */
	boolean bAllowInboundHTTP = true;
	boolean bAllowInboundHTTPS = true;
	boolean bAllowInboundHTTPSCA = true;
	boolean bAllowInboundSMTP = true;
	boolean bAllowInboundFTP = true;
	boolean bAllowInboundFTPS = true;
	boolean bAllowInboundFILE = true;
	String sInboundEmailList = "";

	/**
	 * Raw argument array that readFromArgs searches; it stays null for objects made with the
	 * public constructor.
	 */
	String[] argv = null;
	/**
	 * Static error-log streams, opened by parseArgs and shared by every instance in the process.
	 */
	static PrintStream ps = null;
	static PrintWriter pw = null;
}
