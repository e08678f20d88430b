package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.crypto.token.IToken;

public interface IValueResolver {

    /**
     * Each port is resolved from the engine token: plain, secure and secure client-auth
     * separately.
     */
    public int getPrefPlainPort(IToken token);

    public int getPrefSecurePort(IToken token);

//      INPUT: engine token
//      OUTPUT: secure client authenticate port number
//      DESCRIPTION: get the configured secure certificate client authenticate port
    public int getPrefSecureCaPort(IToken token);

    /**
     * Gives the address to bind to. isBindAll says whether all addresses are used instead.
     */
    public String getBindTo(IToken token);

    public boolean isBindAll(IToken token);
}
