/*
 * Builds optional in-situ debug entries into advisory data maps, and forwards MDN alert and
 * advisory sends to a replaceable IDebugAdvisory. Every populate method first checks
 * PropertyUtil.sGetBCInsituEnabled and leaves the map untouched when it is false, so callers can
 * invoke them without checking first. Entries come from the context's BusinessMessage or MDN
 * getters and are added only when non-null. Security flags go into a nested map stored under a
 * single key, not at the top level. The sSend methods share the static sDft that sSetAlternateImpl
 * replaces; while it is null, dft supplies a DebugAdvisoryImpl.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;

/**
 * When insitu is enabled, additional parameters are
 * added to advisories.
 */
public class DebugAdvisoryUtil
{
    /**
     * Implementation used by every sSend method; null means dft falls back to inizDft. It is
     * assigned only through sSetAlternateImpl.
     */
    private static IDebugAdvisory sDft = null;

    /**
     * Returns the alternate implementation when one is set; otherwise it returns inizDft's result
     * without storing it in sDft, so each call made without an alternate gets a fresh
     * DebugAdvisoryImpl.
     */
    private static IDebugAdvisory dft()
    {
        return (sDft == null) ? inizDft() : sDft;
    }

    private static IDebugAdvisory inizDft()
    {
        // Created on demand and not kept, so per-instance state of the default implementation does
        // not carry over between sends.
        IDebugAdvisory ltemp = new DebugAdvisoryImpl();
        return ltemp;
    }


    /**
     * Replaces the default implementation.
     */
    public static void sSetAlternateImpl(IDebugAdvisory impl)
    {
        // Affects all later sSend calls in the process because sDft is static; passing null
        // restores the fresh-default behaviour of dft.
        sDft = impl;
    }

    private DebugAdvisoryUtil()
    {
    }

    /**
     * Outbound
     */
    public static void sPopulateDebugInfo(HashMap dataSource,
                                          OBMessageContext msgCxt)
    {
        // When insitu is disabled dataSource is left as it is. Outbound debug info records the
        // request and payload files but, unlike the outbound error variant, adds no transport.
        if (PropertyUtil.sGetBCInsituEnabled() == true) {
            BusinessMessage bizMsg = msgCxt.getBusinessMsg();

            // A context without a business message adds nothing, not even the security map,
            // because the security helper calls getters on bizMsg directly.
            if (bizMsg != null) {
                String requestFile = bizMsg.getInsituRequestFile();

                if (requestFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_RQFILE,
                                   requestFile);

                String[] payloadFile = bizMsg.getInsituPayloadFile();

                // The payload is a String array and is stored as the array itself under one key,
                // not joined into a string.
                if (payloadFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_PLOAD_FILE,
                                   payloadFile);

                // Adds the outbound-direction flags under the securityInfo key; for example, an
                // encrypted, unsigned, uncompressed message with no compression order yields the
                // nested map {encrypted=yes, signed=no, compressed=no}.
                sPopulateOBSecurityInfo(dataSource, bizMsg);
            }
        }
    }

    /**
     * Inbound
     */
    public static void sPopulateDebugInfo(HashMap dataSource,
                                          IBMessageContext msgCxt)
    {
        // Same gate as the outbound form, but inbound debug info also carries the transport:
        // request file "r", no payload and transport "t" give the request-file and transport keys
        // plus securityInfo.
        if (PropertyUtil.sGetBCInsituEnabled() == true) {
            BusinessMessage bizMsg = msgCxt.getBusinessMsg();

            if (bizMsg != null) {
                String requestFile = bizMsg.getInsituRequestFile();

                if (requestFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_RQFILE,
                                   requestFile);

                String[] payloadFile = bizMsg.getInsituPayloadFile();

                if (payloadFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_PLOAD_FILE,
                                   payloadFile);

                String transport = bizMsg.getInsituTransport();

                if (transport != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_TPORT,
                                   transport);

                // The flags are read with the IB getters of the same message, not the OB ones.
                sPopulateIBSecurityInfo(dataSource, bizMsg);
            }
        }
    }

    /**
     * Outbound
     */
    public static void sPopulateErrorAdvisoryInfo(HashMap dataSource,
                                                  OBMessageContext msgCxt)
    {
        // Outbound error info adds the transport that the outbound debug variant leaves out; all
        // other keys are the same.
        if (PropertyUtil.sGetBCInsituEnabled() == true) {
            BusinessMessage bizMsg = msgCxt.getBusinessMsg();

            if (bizMsg != null) {
                String requestFile = bizMsg.getInsituRequestFile();

                if (requestFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_RQFILE,
                                   requestFile);

                String[] payloadFile = bizMsg.getInsituPayloadFile();

                if (payloadFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_PLOAD_FILE,
                                   payloadFile);

                String transport = bizMsg.getInsituTransport();

                if (transport != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_TPORT,
                                   transport);

                sPopulateOBSecurityInfo(dataSource, bizMsg);
            }
        }
    }

    /**
     * Inbound
     */
    public static void sPopulateErrorAdvisoryInfo(HashMap dataSource,
                                                  IBMessageContext msgCxt)
    {
        // Inbound error info writes exactly the same keys as inbound debug info.
        if (PropertyUtil.sGetBCInsituEnabled() == true) {
            BusinessMessage bizMsg = msgCxt.getBusinessMsg();

            if (bizMsg != null) {
                String requestFile = bizMsg.getInsituRequestFile();

                if (requestFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_RQFILE,
                                   requestFile);

                String[] payloadFile = bizMsg.getInsituPayloadFile();

                if (payloadFile != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_PLOAD_FILE,
                                   payloadFile);

                String transport = bizMsg.getInsituTransport();

                if (transport != null)
                    dataSource.put(IDebugAdvisory.ADVISORY_INSITU_TPORT,
                                   transport);

                sPopulateIBSecurityInfo(dataSource, bizMsg);
            }
        }
    }

    /**
     * Shared by the outbound populate methods. bizMsg must be non-null because its getters are
     * called directly, and this method does not check the insitu setting itself. Each boolean
     * becomes the string "yes" or "no", and the new nested map replaces any securityInfo entry
     * already in dataSource.
     */
    public static void sPopulateOBSecurityInfo(HashMap dataSource, BusinessMessage bizMsg)
    {
        String encrypt = bizMsg.isOBMessageEncrypted() ? "yes" : "no";
        String signed = bizMsg.isOBMessageSigned() ? "yes" : "no";
        String compressed = bizMsg.isOBMessageCompressed() ? "yes" : "no";
        String compOrder = bizMsg.getOBCompressionOrder();

        HashMap secInfo = new HashMap();
        secInfo.put(IDebugAdvisory.ADVISORY_INSITU_ENCRYPT, encrypt);
        secInfo.put(IDebugAdvisory.ADVISORY_INSITU_SIGNED, signed);
        secInfo.put(IDebugAdvisory.ADVISORY_INSITU_COMPRESS, compressed);

        // Compression order is optional; when it is null the nested map holds only the three flag
        // keys.
        if (compOrder != null)
            secInfo.put(IDebugAdvisory.ADVISORY_INSITU_ORDER, compOrder);

        dataSource.put(IDebugAdvisory.ADVISORY_INSITU_SINFO, secInfo);
    }

    /**
     * Inbound counterpart that reads the IB flags and compression order; it has the same non-null
     * precondition and also replaces an existing securityInfo entry.
     */
    public static void sPopulateIBSecurityInfo(HashMap dataSource,
                                               BusinessMessage bizMsg)
    {
        String encrypt = bizMsg.isIBMessageEncrypted() ? "yes" : "no";
        String signed = bizMsg.isIBMessageSigned() ? "yes" : "no";
        String compressed = bizMsg.isIBMessageCompressed() ? "yes" : "no";
        String compOrder = bizMsg.getIBCompressionOrder();

        HashMap secInfo = new HashMap();
        secInfo.put(IDebugAdvisory.ADVISORY_INSITU_ENCRYPT, encrypt);
        secInfo.put(IDebugAdvisory.ADVISORY_INSITU_SIGNED, signed);
        secInfo.put(IDebugAdvisory.ADVISORY_INSITU_COMPRESS, compressed);

        if (compOrder != null)
            secInfo.put(IDebugAdvisory.ADVISORY_INSITU_ORDER, compOrder);

        dataSource.put(IDebugAdvisory.ADVISORY_INSITU_SINFO, secInfo);
    }

    /**
     * Outbound
     */
    public static void sPopulateMDNErrorInfo(HashMap dataSource,
                                             OBMessageContext msgCxt)
    {
        // MDN error data comes from the outbound context's MDN getters rather than from a business
        // message, and the MDN response file is stored under the request-file key.
        if (PropertyUtil.sGetBCInsituEnabled() == true) {
            String fname = msgCxt.getMDNResponseFile();

            if (fname != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_RQFILE, fname);

            String transport = msgCxt.getMDNTransport();

            if (transport != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_TPORT, transport);

            // Encryption and compression are always reported as "no" here. Only the signed value
            // is read from the context, and it is put even when null because HashMap accepts null
            // values. No compression order is added.
            String encrypt = "no";
            String signed = msgCxt.getMDNSigned();
            String compressed = "no";

            HashMap secInfo = new HashMap();
            secInfo.put(IDebugAdvisory.ADVISORY_INSITU_ENCRYPT, encrypt);
            secInfo.put(IDebugAdvisory.ADVISORY_INSITU_SIGNED, signed);
            secInfo.put(IDebugAdvisory.ADVISORY_INSITU_COMPRESS, compressed);

            dataSource.put(IDebugAdvisory.ADVISORY_INSITU_SINFO, secInfo);
        }
    }

    public static void sSendMDNErrorAdvisory(OBMessageContext msgCxt,
                                             String statusCode,
                                             String statusMsg,
                                             String details,
                                             IDecision smartIdData,
                                             BCTrace trace)
    {
        // Each sSend method passes its arguments unchanged to the implementation that dft returns,
        // matching the IDebugAdvisory overloads one for one.
        dft().sendMDNErrorAdvisory(msgCxt, statusCode, statusMsg, details, smartIdData, trace);
    }

    public static void sSendMDNAlert(OBMessageContext msgCxt,
                                     String state,
                                     String details,
                                     String receipt,
                                     IDecision smartIdData,
                                     BCTrace trace)
    {
        dft().sendMDNAlert(msgCxt, state, details, receipt, smartIdData, trace);
    }

    public static void sSendMDNAlertError(OBMessageContext msgCxt,
                                          String state,
                                          String details,
                                          String receipt,
                                          IDecision smartIdData,
                                          BCTrace trace)
    {
        dft().sendMDNAlertError(msgCxt, state, details, receipt, smartIdData, trace);
    }

    /**
     * Inbound overloads take the receipt as an Object, while the outbound ones take a String. The
     * extra signed, rtype, transport and fname arguments carry the MDN debug values.
     */
    public static void sSendMDNAlert(IBMessageContext msgCxt,
                                     String state,
                                     String details,
                                     Object receipt,
                                     String signed,
                                     String rtype,
                                     String transport,
                                     String fname,
                                     IDecision smartIdData,
                                     BCTrace trace)
    {
        dft().sendMDNAlert(msgCxt, state, details, receipt, signed, rtype, transport, fname, smartIdData, trace);
    }

    public static void sSendMDNAlertError(OBMessageContext msgCxt,
                                          String state,
                                          String details,
                                          String receipt,
                                          String signed,
                                          String rtype,
                                          String transport,
                                          String fname,
                                          IDecision smartIdData,
                                          BCTrace trace)
    {
        dft().sendMDNAlertError(msgCxt, state, details, receipt, signed, rtype, transport, fname, smartIdData, trace);
    }

    public static void sSendMDNAlertError(IBMessageContext msgCxt,
                                          String state,
                                          String details,
                                          Object receipt,
                                          String signed,
                                          String rtype,
                                          String transport,
                                          String fname,
                                          IDecision smartIdData,
                                          BCTrace trace)
    {
        dft().sendMDNAlertError(msgCxt, state, details, receipt, signed, rtype, transport, fname, smartIdData, trace);
    }

    public static void sSendMDNResponseAlert(IBMessageContext msgCxt,
                                             String state,
                                             String details,
                                             Object receipt,
                                             String signed,
                                             String rtype,
                                             String transport,
                                             String fname,
                                             IDecision smartIdData,
                                             BCTrace trace)
    {
        dft().sendMDNResponseAlert(msgCxt, state, details, receipt, signed, rtype, transport, fname, smartIdData, trace);
    }

    public static void sSendMDNResponseAlert(OBMessageContext msgCxt,
                                             String state,
                                             String details,
                                             String receipt,
                                             String signed,
                                             String rtype,
                                             String transport,
                                             String fname,
                                             IDecision smartIdData,
                                             BCTrace trace)
    {
        dft().sendMDNResponseAlert(msgCxt, state, details, receipt, signed, rtype, transport, fname, smartIdData, trace);
    }

    public static void sSendMDNErrorResponseAlert(IBMessageContext msgCxt,
                                                  String state,
                                                  String details,
                                                  Object receipt,
                                                  String signed,
                                                  String rtype,
                                                  String transport,
                                                  String fname,
                                                  IDecision smartIdData,
                                                  BCTrace trace)
    {
        dft().sendMDNErrorResponseAlert(msgCxt, state, details, receipt, signed, rtype, transport, fname, smartIdData, trace);
    }

    public static void sSendMDNErrorResponseAlert(OBMessageContext msgCxt,
                                                  String state,
                                                  String details,
                                                  String receipt,
                                                  String signed,
                                                  String rtype,
                                                  String transport,
                                                  String fname,
                                                  IDecision smartIdData,
                                                  BCTrace trace)
    {
        dft().sendMDNErrorResponseAlert(msgCxt, state, details, receipt, signed, rtype, transport, fname, smartIdData, trace);
    }

    /**
     * Returns AdvisoryUtil's standard MDN alert map for the outbound context, extended with the
     * caller's debug values only when insitu is enabled. Each non-null argument overwrites any
     * entry under the same key, and a null argument leaves the map unchanged. For example, fname
     * "f" and rtype "x", with signed and transport null, add only the MDN response-file and
     * MDN-type keys.
     */
    public static HashMap createInsituAlert(OBMessageContext msgCxt,
                                            String state,
                                            String details,
                                            String receipt,
                                            String signed,
                                            String rtype,
                                            String transport,
                                            String fname)
    {
        /* Add the 'standard' alert data */
        HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt, state, details, receipt);

        if (PropertyUtil.sGetBCInsituEnabled() == true) {
            if (fname != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNRSP, fname);

            if (signed != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNSIGNED,
                               signed);

            if (transport != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_TPORT, transport);

            if (rtype != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNTYPE, rtype);
        }

        return dataSource;
    }

    /**
     * Add the advisory data for insitu
     */
    public static void sPopulateMDNAlert(HashMap dataSource, OBMessageContext msgCxt)
    {
        // Unlike createInsituAlert, the values come from the outbound context's MDN getters
        // instead of from arguments, and the caller supplies dataSource. All four keys are
        // optional.
        if (PropertyUtil.sGetBCInsituEnabled() == true) {
            String mdnResponseFile = msgCxt.getMDNResponseFile();

            if (mdnResponseFile != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNRSP,
                               mdnResponseFile);

            String signed = msgCxt.getMDNSigned();

            if (signed != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNSIGNED,
                               signed);

            String transport = msgCxt.getMDNTransport();

            if (transport != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_TPORT, transport);

            String mdnType = msgCxt.getMDNType();

            if (mdnType != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNTYPE, mdnType);
        }
    }

    /**
     * Add 'Insitu' data into the MDN alert
     */
    public static HashMap createInsituAlert(IBMessageContext msgCxt,
                                            String state,
                                            String details,
                                            Object receipt,
                                            String signed,
                                            String rtype,
                                            String transport,
                                            String fname)
    {
       /* Add the 'standard' alert data */
        HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt, state, details, receipt);

        // The standard map is built before the insitu check, so it is returned even when insitu is
        // disabled; only the four debug keys depend on the setting.
        boolean insituEnabled = PropertyUtil.sGetBCInsituEnabled();

        if (insituEnabled == true) {
            if (fname != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNRSP, fname);

            if (signed != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNSIGNED,
                               signed);

            if (transport != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_TPORT, transport);

            if (rtype != null)
                dataSource.put(IDebugAdvisory.ADVISORY_INSITU_MDNTYPE, rtype);
        }

        return dataSource;
    }
}
