/*
 * Extends the HTTP outbound configuration helper with one receipt-signature flag. _init reads the
 * flag from the channel when that channel is an OmHttpTransport, and initNaesbConfigSettings
 * copies it, together with the HTTP settings, into a NaesbConfigInfo.
 */
package com.tibco.ax.fw.naesb.outbound;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.util.bcediint.HTTPConfigHelper;

/**
 * <code> NaesbConfigHelper </code> - OutboundDA Configuration Helper class for HTTP transport
 *
 */
public class NaesbConfigHelper extends HTTPConfigHelper {

    boolean receiptSignRequired;

    public NaesbConfigHelper(MessageContext msgCxt, IChannelInfo trInfo) {
        super (msgCxt, trInfo);
    }

    protected void _init(MessageContext msgCxt) {
        super._init(msgCxt);

        // For any other channel type the flag keeps its default of false.
        if (mChannelInfo instanceof OmHttpTransport) {
            OmHttpTransport tr = (OmHttpTransport)mChannelInfo;
            receiptSignRequired = tr.getGisbReceiptSign();
        }
    }

    public void initNaesbConfigSettings(NaesbConfigInfo config) {
        // The HTTP settings are applied first, and the flag is then set on the same config object.
        super.initHTTPConfigSettings(config);
        config.setReceiptSignatureRequired(receiptSignRequired);
    }

    /**
     * @return Returns the isReceiptSignRequired.
     */
    public boolean isReceiptSignRequired() {
        return receiptSignRequired;
    }
}
