package com.tibco.ax.ebms3.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.Attachment;
import org.apache.wss4j.common.ext.AttachmentRequestCallback;
import org.apache.wss4j.common.ext.AttachmentResultCallback;

/**
 * Hands the MIME attachments of a message to WS-Security when it signs, encrypts, verifies or
 * decrypts them, and keeps the attachments it gives back (the encrypted or decrypted ones).
 */
public class AttachmentCallbackHandler implements CallbackHandler {

	private final List<Attachment> mOriginalAttachments;

	private final List<Attachment> mResponseAttachments = new ArrayList<Attachment>();

	public AttachmentCallbackHandler(List<Attachment> attachments) {
		mOriginalAttachments = attachments;
	}

	/**
	 * A request for one attachment id gets that attachment; a request without an id, or for
	 * "Attachments", gets them all.
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof AttachmentRequestCallback) {
				AttachmentRequestCallback request = (AttachmentRequestCallback) callbacks[i];
				String id = request.getAttachmentId();
				List<Attachment> found = new ArrayList<Attachment>();
				for (Attachment att : mOriginalAttachments) {
					if (id == null || "Attachments".equals(id) || id.equals(att.getId())) {
						found.add(att);
					}
				}
				request.setAttachments(found);
			} else if (callbacks[i] instanceof AttachmentResultCallback) {
				AttachmentResultCallback result = (AttachmentResultCallback) callbacks[i];
				mResponseAttachments.add(result.getAttachment());
			} else {
				throw new UnsupportedCallbackException(callbacks[i], "Unsupported callback");
			}
		}
	}

	public List<Attachment> getResponseAttachments() {
		return mResponseAttachments;
	}
}
