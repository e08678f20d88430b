/*
 * Turns one credential association from the migration XML into a key-store credential. startXmle
 * gathers the name/value attributes of string and ref children into m_props. The closing assoc tag
 * triggers realize(), which builds a password, private-key or certificate credential from those
 * properties, and then calls reset_assoc. For file-backed keys the content is read from the
 * uploaded-file catalog. Any failure there removes the half-built credential and is written to the
 * report instead of being thrown.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCCertExistsException;
import com.tibco.ax.fw.cfg.common.BCKeyItemExpiredException;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.keys.BCCertFileType;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Class Name:    MICredential
 */
public class MICredential extends MISaxBase{


    /**
     * id is the association's name attribute; realize() uses it as the alias or name of the
     * credential it creates.
     */
    public MICredential (String id, XmlHandlerBase backToHandler) {
        super (backToHandler);
        m_id = id;
    }

    protected void startXmle (String ln, Map atts) {
        String id = (String)atts.get("name");
        String value = (String)atts.get("value");

        // A single ref child is enough to switch the credential to file-based loading; its value
        // is still stored in m_props like a string value.
        if ("string".equals(ln) || "ref".equals(ln)){
            if ("ref".equals(ln)){
                m_ref = true;
            }
            m_props.put(id, value);
        }
    }

    protected void endXmle(String ln, String data) {
        if ("assoc".equals(ln)){
            realize();
            reset_assoc(ln);
        }
    }

    private void realize(){
        String t = (String)m_props.get ("assocType");
        ICredential credential = null;
        String certId = null;
        String fileName = null;

        if (m_id != null && m_id.indexOf("%2E") >= 0){//%2E==>'.'
            m_id = StringUtils.replace(m_id, "%2E", ".");
        }

        // Password credentials are added only when lp() is non-null and its name differs from
        // pp()'s; otherwise nothing is created or attached.
        if ("PasswordCredential".equals(t)){
            String alias = m_id;
            String pwd = MiscUtil.decodeSecret((String)m_props.get("password"));
            if (lp() != null && !StringUtils.equals(lp().getName(), pp().getName())) {
                credential = repo().getKeyStore().addSharedSecretCredential(alias, pwd);
                pp().attachCredential(credential);
            }
        }
        else if ("PrivateKeyCredential".equals(t) || "CertificateCredential".equals(t)){
            credential = repo().getKeyStore().addCredential(m_id, BCCredentialType.fromString(t));
            certId = (String)m_props.get("certificateID");

            // fileName is the part after the last slash, e.g. "keys/a/partner.p12" gives
            // "partner.p12"; with no slash lastIndexOf returns -1, so the whole id is kept.
            if (certId != null){
                fileName = certId.substring(certId.lastIndexOf("/")+1);
            }
            if (m_ref){

                IUploadedFileCatalog cat = repo().getCommonStore().getUploadedFileCatalog();
                IUploadedFile uploadedFile = cat.getUploadedFileByName(findGUID(certId));

                byte[] content = null;
                try{
                    // A missing file is raised as an exception so that it takes the same cleanup
                    // and report path as a failed key or certificate load.
                    if (uploadedFile == null){
                        throw new Exception("Missing UploadedFile with cid: "+certId);
                    }
                    content = uploadedFile.getContent();

                    if (BCCredentialType.PRIVATEKEY == credential.getFlavor()){
                        IPrivateKeyCredential kc = (IPrivateKeyCredential)credential;
                        String pwd = MiscUtil.decodeSecret((String)m_props.get("password"));
                        kc.setCertFlavor(BCCertFileType.fromString((String)m_props.get("fileType")));
                        kc.setPassword(pwd);
                        kc.updateKey(content, pwd);
                        kc.setUrl(fileName);

                        repo().getSystemStore().getServerInfo().getDmzInfo().addKey(m_id, uploadedFile.getContentAsStream(), pwd);
                    }
                    else if (BCCredentialType.CERTIFICATE == credential.getFlavor()){
                        ICertificateCredential cc = (ICertificateCredential)credential;
                        cc.updateCert(content);
                        cc.setUrl(fileName);
                    }
                }catch (Exception e){
                    // Deleting the credential by its OID and nulling the local reference keeps a
                    // credential whose content failed to load out of the key store and out of
                    // pp().
                    repo().getKeyStore().deleteItem(repo().getKeyStore().getItemByOid(credential.getOidAsString()));
                    credential = null;
                    String msg = e.getMessage();
                    if (e instanceof BCKeyItemExpiredException
                        || e instanceof BCCertExistsException){
                        msg = "Certificate Error "+"\""+m_id+"\" Caused: "+msg;
                    }
                    else{
                        // The Expired Certificate wording is used only when the expiry text
                        // appears after the first character of the message; any other message gets
                        // the Certificate Error wording.
                        if (msg != null && msg.indexOf("no longer valid beyond") > 0){
                            msg = "Expired Certificate "+"\""+m_id+"\" Caused: "+msg;
                        }
                        else{
                            msg = "Certificate Error "+"\""+m_id+"\" Caused: "+msg;
                            Throwable cause = e.getCause();
                            if (cause == null){
                                cause = e;
                            }
                        }
                    }

                    MIWriteToReport.printError(msg);
                    if (MIWriteToReport.isInternal){
                       System.out.print("\n********"+msg);
                       e.printStackTrace();
                    }
                }
            }
            else{
                // Without a ref, the certificate id itself is stored as the credential's URL and
                // no content is loaded.
                credential.setUrl(certId);
            }
            if (credential != null){
                pp().attachCredential(credential);

                MIWriteToReport.printHeading0ln( credential.getName());                   

            }
        }
    }

    private Map m_props = new HashMap ();
    private boolean m_ref;
    private String m_id;
}
