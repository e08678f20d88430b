/*
 * Builds one sample partner profile through the configuration API and commits it to the
 * repository. main initializes the repository framework, and start opens the default repository
 * for editing, runs constructOnePart, applies the changes and closes the repository.
 * constructOnePart creates the partner and then fills in its location, credentials, domain ids,
 * enabled protocols and a business agreement with the default host. The agreement step comes last
 * because it looks up, by name, the credential and transports that the earlier steps created. The
 * repository and the partner are held in two fields that all these helpers share.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;

import java.io.File;
import java.util.Map;
import java.util.Vector;

/**
 * This test class just show the basic usage of the configuration API.
 *
 */
public class BasicTest {   
    /**
     * The main entry.
     * 
     * @param args  main entry arguments.
     */
    public static void main(String[] args) {        
        // Stays -1 when init or start throws, so the process then exits with -1 instead of 0.
        int rc = -1;        
        try {
            ConfigurationRepository.init();        
            rc = new BasicTest().start(args);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {  
            // Runs even when init or start fails, so the framework is shut down before System.exit
            // ends the process.
            ConfigurationRepository.finz();
        }
        System.exit(rc);                
    }
    
    // construct one participant
    private void constructOnePart() {
        // Must come first, because every later helper reads and extends the partner held in mPP.
        mPP = mRepo.getPProfileStore().addPartnerProfile("TIBX");
        
        createLocations();        
        createCredentials();        
        createDomainIds();        
        enableProtocol();        
        // Runs last because it fetches the credential named cc and the transports tx1 to tx3 by
        // name, and the earlier calls create those.
        createBizAgreement();               
    }     
    
    // create a business agreement between the newly created party and the default host
    private void createBizAgreement() {
        IOperationStore os = mRepo.getOperationStore();        
        String std = "RosettaNet";
        String pn = BCUtils.gm2plugin(std);
        IPluginInfo pi = mRepo.getOperationStore().getPluginByName(pn);
        IProtocolGrammar gm = pi.getGrammarByName(std);        
                
        // The agreement is made between the repository's default host and the partner created in
        // constructOnePart.
        IParticipant ho = mRepo.getPProfileStore().getDefaultHost();
        IBizAgreement ba = mRepo.getPProfileStore().getBizAgreementCatalog().addAgreement(ho, mPP);                        
        ba.setValid(true);            
        
        // Relies on enableProtocol having already enabled RosettaNet on this partner, since this
        // protocol's transports are looked up below.
        IEnabledProtocol ep = mPP.getEnabledProtocolByName(std);        
        // Add a RosettaNet binding to the agreement
        IProtocolBinding pb = ba.addBinding(gm);
        
        // Get the partner view
        IProtocolBindingView pbv = pb.getView(mPP);        
        // and the host view
        IProtocolBindingView hv = pb.getView(ho);
        
        Map m = ho.getCredentials();
        IPrivateKeyCredential hc = null;
        // hc stays null when the host has no credentials; otherwise it is the first value the
        // map's iteration yields, and the cast requires that value to be a private key credential.
        if (m.size() > 0) {
            hc = (IPrivateKeyCredential) new Vector(m.values()).get(0);      
        }
        
        // Set primary/backup/error transport
        hv.setPrimaryTransport(ep.getTransportByName("tx1"));
        // These names, like tx1 above, must match the names given to addTransport in
        // enableProtocol.
        hv.setBackupTransport(ep.getTransportByName("tx2"));
        hv.setErrorTransport(ep.getTransportByName("tx3"));
        
        // For sending/receiving encryption/decryption/signing, verification
        hv.getOutboundDocExchange().getEncrypter().setCredential(mPP.getCredentialByName("cc"));
        // Outbound, the partner's certificate credential goes to the encrypter and the host
        // credential to the signer; inbound, the roles swap, with the host credential on the
        // encrypter and the partner certificate on the signer.
        hv.getOutboundDocExchange().getSigner().setCredential(hc);
        
        hv.getInboundDocExchange().getEncrypter().setCredential(hc);
        hv.getInboundDocExchange().getSigner().setCredential(mPP.getCredentialByName("cc"));
        
        // Only select "Create Purchase Order" RosettaNet operation within the agreement        
        IInterfaceDir dir = (IInterfaceDir) gm.getInterfaceComponentByPath("3/A/3A4/1.4");
        // The operation is added only on the partner's view, taken from the interface directory
        // found by path in the RosettaNet grammar.
        IOperationBinding ob = pbv.addOperationToInvoke(dir.getOperationByName("Create Purchase Order"));
        ob.setActionsOverridden(true);
        ob.setOperationInfoOverridden(true);
        
        // Add another binding using the EDI-X12 standard
        std = "EDI-X12";
        pn = BCUtils.gm2plugin(std);
        // The EDI-X12 binding gets no operations, transports or credentials here; os is the same
        // operation store that was used for the RosettaNet lookup.
        ba.addBinding(os.getPluginByName(pn).getGrammarByName(std));
    }    
    
    // Enable three protocols (RosettaNet, SOAP, EDI-X12)
    // Add three transports for RosettaNet so that the later agreements can use these
    // transports/security setting
    private void enableProtocol() {
        // Each protocol is found in three steps: the standard name is mapped to a plugin name,
        // that plugin is fetched from the operation store, and then the plugin's grammar with the
        // standard's name is taken.
        String std = "RosettaNet";
        String pn = BCUtils.gm2plugin(std);
        IPluginInfo pi = mRepo.getOperationStore().getPluginByName(pn);
        IProtocolGrammar gm = pi.getGrammarByName(std);        
        
        // Create a enabled protocol        
        IEnabledProtocol ep = mPP.addEnabledProtocol(gm);        
        // RosettaNet gets a classification code, a supply chain code and two roles, all looked up
        // by name in the profile store catalogs.
        ep.setPartnerClassificationCode(mRepo.getPProfileStore().getPartnerCCodeCatalog().getPartnerClassificationCodeByName("Carrier"));
        ep.setSupplyChainCode(mRepo.getPProfileStore().getSupplyCCodeCatalog().getSupplyChainCodeByName("Electronic Components"));
        ep.addRoleBinding(mRepo.getPProfileStore().getRoleCatalog().getRoleByName("Buyer"));
        ep.addRoleBinding(mRepo.getPProfileStore().getRoleCatalog().getRoleByName("Seller"));
               
        // addTransport returns a generic channel, which is cast to the interface for its transport
        // type before the type-specific settings are made.
        IChannelInfo ci = ep.addTransport("tx1", BCTransportType.HTTPS);
        IHttpsTransport t = (IHttpsTransport) ci;
        t.setUrl("https://www.partner.example:9090");
        
        ci = ep.addTransport("tx2", BCTransportType.HTTP);
        IHttpTransport t1 = (IHttpTransport) ci;
        t1.setUrl("https://www.partner.example:9090");
        
        ci = ep.addTransport("tx3", BCTransportType.SMTP);
        ISmtpTransport t2 = (ISmtpTransport) ci;
        t2.setSubject("mailto://mailbox@company.example");
        
        // enable SOAP
        std = "SOAP";
        pn = BCUtils.gm2plugin(std);
        // SOAP and EDI-X12 are enabled without any transports, codes or roles.
        mPP.addEnabledProtocol(mRepo.getOperationStore().getPluginByName(pn).getGrammarByName(std));  
        
        // enable EDI-X12
        std = "EDI-X12";
        pn = BCUtils.gm2plugin(std);
        mPP.addEnabledProtocol(mRepo.getOperationStore().getPluginByName(pn).getGrammarByName(std));  
    }    
    
    // Add two domain ids
    private void createDomainIds() {
        // Both ids use the DUNS domain type, so the partner ends up with two DUNS identifiers.
        IDomainType dom = mRepo.getPProfileStore().getDomainTypeCatalog().getDomainTypeByName("DUNS");
        mPP.addDomainId(dom, "1");
        mPP.addDomainId(dom, "2");       
    }    
    
    // Add 3 credentials and attache them to the partner profile.
    private void createCredentials() {        
        // Each credential is created in the repository key store and then attached to the partner;
        // createBizAgreement later looks up the certificate credential by its name, cc.
        ICredential c = mRepo.getKeyStore().addCertificateCredential("cc", new File("c:/temp/company2_cert.p7b"));
        mPP.attachCredential(c);                
        
        c = mRepo.getKeyStore().addPasswordCredential("pc", "user", "secret");            
        mPP.attachCredential(c);                
        
        c = mRepo.getKeyStore().addSharedSecretCredential("sc", "shared-secret-placeholder");
        mPP.attachCredential(c);
    }    
    
    // Add Mailing Address, Contact Info
    private void createLocations() {
         // Fills in the partner's existing main location rather than adding a new one.
         IBizLocation loc = mPP.getMainLocation();   
         loc.setAddr1("100 Sample Street");
         loc.setCity("Sample City");
         loc.setState("CA");
         loc.setZip("00000");
         loc.setPhone("5550100000");
         loc.setEmail("info@company.example");
         loc.setFax("5550100001");         
         loc.setCountry("USA");
                  
         // Each contact is first created on the location and then designated as its legal or
         // support contact.
         IBizContact c = loc.addContact("mickey", "mouse", BCBizContactType.LEGAL);
         c.setEmail("legal@company.example");
         loc.setLegalContact(c);
         
         c = loc.addContact("donald", "duck", BCBizContactType.SUPPORT);
         c.setPager("support@pager.example");
         loc.setSupportContact(c);         
    }        
    
    /***********************************************
     * Instance members
     *****************************************************/
    private IRepository mRepo;
    /**
     * Set by constructOnePart and read by every helper it calls.
     */
    private IParticipant mPP;
    
    /**
     * The finally block closes the repository whether or not building succeeds, and any exception
     * passes up to main.
     */
    private int start(String[] args)
        throws Exception {
        try {            
            mRepo = ConfigurationRepository.dft().openForEdit(null);            
            constructOnePart();           
            // Applying happens before close, so the edits are committed while the repository is
            // still open; if constructOnePart throws, apply is skipped.
            apply();            
        } finally {
            if (mRepo != null) {
                mRepo.close();
            }
        }
        // Reached only on success; a failure surfaces as an exception instead of a nonzero return
        // value.
        return 0;
    }        

    private void apply() {
        if (mRepo != null) {
            mRepo.apply();
        }
    }    
}
