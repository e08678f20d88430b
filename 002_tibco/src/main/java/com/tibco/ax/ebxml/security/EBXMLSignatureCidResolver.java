/*
 * Lets the XML Security library resolve signature reference URIs to attachments of one ebXML
 * message passed at construction. A URI that starts with "cid:" has that prefix stripped, and any
 * other non-empty URI is used as it stands as the attachment id. The resolver claims a URI only
 * when the message holds an attachment under that id. Resolution reads the attachment either from
 * its referenced file or from its in-memory bytes and tags the result with the original URI. The
 * Attr-based methods and the ResourceResolverContext-based methods apply the same logic for the
 * two library interfaces.
 */
package com.tibco.ax.ebxml.security;

import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * The pupose of this class is resolve the signing attachement,which are
 * dealwith the URI scheme "cid".
 */
public class EBXMLSignatureCidResolver extends ResourceResolverSpi {

	private EBXMLMSMessage m_Message;

	public final String REF_TYPE = "cid";

	public EBXMLSignatureCidResolver(EBXMLMSMessage message) {
		m_Message = message;
	}

	public boolean engineCanResolve(Attr uri, String BaseURI) {

		String URI = uri.getNodeValue();

		if (URI != null && URI.length() > 0) {

			String cid = URI;

			// For example, "cid:part1" is looked up as "part1", while "part1" without the prefix
			// is looked up unchanged.
			if (URI.startsWith(REF_TYPE + ":")) {
				cid = URI.substring((REF_TYPE + ":").length());
			}

			if (m_Message.containAttachement(cid)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Assumes engineCanResolve has already confirmed that the attachment exists, since the data
	 * returned by getAttachement is used without a null check.
	 */
	public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {

		String URI = uri.getNodeValue();
		if (URI != null && URI.length() > 0) {

			String cid = URI;

			if (URI.startsWith(REF_TYPE + ":")) {
				cid = URI.substring((REF_TYPE + ":").length());
			}
			
			BCAttachmentData data = m_Message.getAttachement(cid);
			
			XMLSignatureInput result;
			
			// File-backed attachments are streamed from disk, and others are passed as their byte
			// content, which must be a byte array.
			if(data.isFileReference()){
				try {
					result = new XMLSignatureInput(new FileInputStream(data.fileReference()));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// A missing attachment file is reported as the library's resolver exception,
					// carrying the URI.
					throw new ResourceResolverException(null, e, null, URI);
				}
			}else
				result = new XMLSignatureInput((byte[])data.content());
			// Keeps the original URI, prefix included, as the input's source so that it matches
			// the reference.
			result.setSourceURI(URI);

			return result;
		}

		// Reached only for a null or empty URI.
		return null;

	}

	/**
	 * The context-based entry point takes the attribute and base URI from the context and resolves
	 * in the same way as engineResolve.
	 */
	public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
		
		
		Attr uri = context.attr;
		String BaseURI = context.baseUri;

		String URI = uri.getNodeValue();
		if (URI != null && URI.length() > 0) {

			String cid = URI;

			if (URI.startsWith(REF_TYPE + ":")) {
				cid = URI.substring((REF_TYPE + ":").length());
			}

			BCAttachmentData data = m_Message.getAttachement(cid);
			XMLSignatureInput result;
			
			if(data.isFileReference()){
				try {
					result = new XMLSignatureInput(new FileInputStream(data.fileReference()));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw new ResourceResolverException(null, e, null, URI);
				}
			}else
				result = new XMLSignatureInput((byte[])data.content());
			result.setSourceURI(URI);

			return result;
		}

		return null;
	}


	/**
	 * The context-based check; it matches engineCanResolve and returns false for an empty URI or
	 * an unknown content id.
	 */
	public boolean engineCanResolveURI(ResourceResolverContext context) {
		
		Attr uri = context.attr;
		String BaseURI = context.baseUri;
		
		String URI = uri.getNodeValue();
		
		if (URI != null && URI.length() > 0) {

			String cid = URI;

			if (URI.startsWith(REF_TYPE + ":")) {
				cid = URI.substring((REF_TYPE + ":").length());
			}

			if (m_Message.containAttachement(cid)) {
				return true;
			}
			
		}

		return false;
	}

}
