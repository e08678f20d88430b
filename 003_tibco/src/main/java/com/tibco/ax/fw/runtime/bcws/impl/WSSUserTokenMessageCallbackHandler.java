/*
 * For each callback that is a WSSUserTokenMessageElementHandler, creates a new username/password
 * authenticator carrying that handler's password retriever and registers it with the message
 * context. Any other callback type aborts with a BCWsException.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.bcws.message.Callback;
import com.tibco.ax.fw.runtime.bcws.message.DefaultCallbackHandler;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;

/**
 * Default UserNameToken Callback handler that registers a username/password
 * authenticator with the message context.
 */
public class WSSUserTokenMessageCallbackHandler extends DefaultCallbackHandler {

	
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.bcws.message.CallbackHandler#handle(com.tibco.ax.fw.runtime.bcws.message.Callback[])
     */
    public void handle(Callback[] callbacks){
        // Authenticators for callbacks before an unrecognized one are already registered when the
        // exception is thrown. An empty array registers nothing.
        for(int i = 0; i < callbacks.length; i++) {
            if(callbacks[i] instanceof WSSUserTokenMessageElementHandler) {
                WSSUserTokenMessageElementHandler pc = (WSSUserTokenMessageElementHandler) callbacks[i];
                WSSEUsernamePasswordAuthenticator au = new WSSEUsernamePasswordAuthenticator();
                au.setPasswordRetriever(pc.getPasswordRetriever());
                ((IBMessageContext)getMessageContext()).addUserNamePasswordAuthenticator(au);
            }else {
            	throw new BCWsException("Unrecognized Callback");
            }
        }        
    }

}
