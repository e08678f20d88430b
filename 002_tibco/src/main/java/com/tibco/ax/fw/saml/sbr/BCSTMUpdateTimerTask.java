/*
 * A TimerTask that keeps a SAML security token for one host current and stores it in the
 * configuration repository. The constructor opens the repository for editing and calls init. init
 * reads sts.properties, securitytokenmanager.properties and the host's appliesTo setting, then
 * builds the STS client. Each run requests a new token only when none is held or the held one is
 * near expiry. getAndSaveToken takes the key and chain from AusKeystoreManagementProxy, optionally
 * sets a JVM-wide HTTP proxy, calls the STS, and writes the result into an uploaded file named
 * after the host, which BCSimpleSTMClient reads back.
 */
package com.tibco.ax.fw.saml.sbr;

import au.gov.abr.securitytokenmanager.STSClient;
import au.gov.abr.securitytokenmanager.SecurityToken;
import au.gov.abr.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.abr.securitytokenmanager.exceptions.STMException;
import au.gov.abr.securitytokenmanager.exceptions.STMFaultException;
import au.gov.abr.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.abr.securitytokenmanager.exceptions.STMSenderException;
import au.gov.abr.securitytokenmanager.exceptions.STMTimeoutException;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UACFactory;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;

public class BCSTMUpdateTimerTask extends TimerTask implements SAMLConstants{
    static final private String className = BCSTMUpdateTimerTask.class.toString();

	/**
	 * Defaults. init replaces minutesBeforeExpires from securitytokenmanager.properties when that
	 * entry is present, and minutesTimeToLive from the required ttl entry in sts.properties.
	 */
	private int minutesBeforeExpires = 15;
	private int minutesTimeToLive = 30;

	/**
	 * init reads this from the impl_class property, but the client constructed in init is
	 * BCVANguardSTSClient in both the normal and the fallback path.
	 */
	private String implementingClassName = "com.tibco.ax.fw.saml.sbr.BCVANguardSTSClient";
	private STSClient stsClient = null;

	private BCTrace mTrace = TracerFactory.getTracer(className);
	
	private IRepository repo;



	public int getMinutesBeforeExpires() {
		return minutesBeforeExpires;
	}

	public int getMinutesTimeToLive() {
		return minutesTimeToLive;
	}


	private String stsFolder;
	private String additionalClaims;
	private String appliesTo;
	/**
	 * Any failure in opening the repository or in init is logged and swallowed. The task can
	 * therefore exist with stsClient, appliesTo or other settings unset, and run's catch then logs
	 * the resulting errors on each tick.
	 */
	public BCSTMUpdateTimerTask(String hostName) {
		this.hostName = hostName;
		String methodName = "BCSTMUpdateTimerTask";
		mTrace.debug("Start to call method : " + methodName);
        try {         
            if (repo == null) {
                String m_user = "repo-testdriver";
                repo = RuntimeBootstrap.sGetInstance().getConfigRepository()
                        .openForEdit(UACFactory.dft().createContext(m_user));
            }
            init();
        } catch (Exception e) {
        	mTrace.info("BCSTMUpdateTimerTask:BCSTMUpdateTimerTask Automatically Update Security Token service failed! Reason: " + e.getMessage());
        }
        
        mTrace.debug("End to call method : " + methodName);

	}
	
	

	private String hostName ;

	private void init() throws Exception {
		String methodName = "init";

		mTrace.debug("Start to call method : " + methodName);
		stsFolder = SBRSAMLUtil.checkExistSTSPropertiesFiles(hostName);
		// The folder returned here is not kept; BCAusKeystoreManagement looks it up again for
		// itself.
		SBRSAMLUtil.checkExistKeystoreFiles(hostName);
		
		//Get property file to get properties
        Properties stsProperties = new Properties();
		InputStream is = null;
        try{
        	String stsFilePath = SBRSAMLUtil.getFilePath(stsFolder,"sts.properties"); 
        	is = new FileInputStream(new File(stsFilePath));
        	stsProperties.load(is);        	
        	additionalClaims = stsProperties.getProperty("au.gov.abr.securitytokenmanager.VANguardSTSClient.claims",null);
        	// The ttl entry has no default. If it is absent, Integer.parseInt(null) throws
        	// NumberFormatException, which is not an IOException, so it skips this catch and
        	// reaches the constructor's handler.
        	minutesTimeToLive = Integer.parseInt(stsProperties.getProperty("au.gov.abr.securitytokenmanager.VANguardSTSClient.ttl"));
        }catch(IOException e){
        	e.printStackTrace();
        	// Only the message is kept, so the log shows the IOException text without its type.
        	throw new Exception(e.getMessage());
        }finally{
        	if(is!=null){
        		try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        
		  // appliesTo is required. A missing host property ends init here, before the optional
		  // securitytokenmanager.properties is read and before stsClient is built.
		  Object appliesToObj = SBRSAMLUtil.getHOSTEB3Property(hostName,"SAML.atoSBRAppliesTo");
		  if (appliesToObj == null) {
	      		throw new Exception("appliesTo should not be null");
	      }  
		  appliesTo = appliesToObj.toString();        

        
		Properties properties = new Properties();
		String propertiesFile = SBRSAMLUtil.getFilePath(stsFolder,"securitytokenmanager.properties");
		mTrace.debug("Using securitytokenmanager.Properties from file : " + propertiesFile);
		
		FileInputStream in = null;
		// Unlike sts.properties, a failure to read this file is tolerated. The empty Properties
		// make the getProperty calls below fall back to the field defaults.
		try {
			in = new FileInputStream(propertiesFile);
			properties.load(in);

			if (mTrace.isDebug()) {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				properties.list(new PrintStream(outStream));
				mTrace.debug("Loaded " + propertiesFile + ": \n"+ outStream.toString());
			}
		} catch (Exception e) {
			//fall back to default
			mTrace.error("Couldn't load properties file - running with defaults");
			mTrace.error(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		implementingClassName = properties.getProperty("au.gov.abr.securitytokenmanager.impl_class", implementingClassName);
		// Example: with no minutes_before_expires entry, the default is formatted to "15" and
		// parsed back to 15. A non-numeric entry throws NumberFormatException out of init.
		minutesBeforeExpires = Integer.parseInt(properties.getProperty("au.gov.abr.securitytokenmanager.minutes_before_expires",Integer.toString(minutesBeforeExpires)));
		// Enables the read-back and logging of the stored token in run.
		bcSAMLDebug = Boolean.parseBoolean(properties.getProperty("bc.saml.debug","false"));

		try {

			stsClient = new BCVANguardSTSClient(stsFolder);

		} catch (Exception e) {
			mTrace.debug("Couldn't init STS class, defaulting to BCVANguard implementation.");
			mTrace.error(e);
			stsClient = new BCVANguardSTSClient(stsFolder);

		}
		mTrace.debug("End to call method : " + methodName);

	}


	/**
	 * Changes the margin after init. The new value affects both the expiry check in run and the
	 * adjusted expiry that getAndSaveToken stores.
	 */
	public void setPrematureExpires(int val) {
		minutesBeforeExpires = val;
	}

	private SecurityToken currentSecurityToken;
	private boolean bcSAMLDebug = false;
	@Override
	public void run() {
		try {
			// A token is requested on the first run, and afterwards only when isExpired reports
			// true for the minutesBeforeExpires margin. A failed request leaves the old token in
			// place, so the next run tries again.
			if (currentSecurityToken == null || currentSecurityToken.isExpired(minutesBeforeExpires)) {
				getAndSaveToken();
			}
		} catch (Throwable t) {
			mTrace.error("BCSTMUpdateTimerTask:run get Security Token failed! the reason : " + t.getMessage());
			mTrace.error(t);
		}
		
		
		try {
			// When debug is on, the stored token is read back through BCSimpleSTMClient, as a
			// consumer would read it, on every tick whether or not a new token was fetched.
			if (bcSAMLDebug) {
				ISTMClient client = new BCSimpleSTMClient(hostName);
				
				mTrace.debug("======START==========================================");
				mTrace.debug("Credential Alias:"+AusKeystoreManagementProxy.getCredentialAlias(hostName));
				client.getAssertionId();
				client.getAssertionAsSring();
				mTrace.debug("======END==========================================");
				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getAndSaveToken() throws STMReceiverException, STMSenderException, STMFaultException, STMTimeoutException, STMCommunicationException, STMException {
		// Chain and key are fetched in separate blocks so the thrown message says which one
		// failed. The proxy passes null results through, so null is checked separately below.
		X509Certificate[] certificateChain = null;
		PrivateKey privateKey;
		try {
			certificateChain = AusKeystoreManagementProxy.getAusKeyCertificateChain(hostName);

			privateKey = null;
		}catch(Exception e) {
			throw new IllegalArgumentException("Could't find Certificate Chain!");
		}
		
		try {
			privateKey  = AusKeystoreManagementProxy.getAusKeyPrivateKey(hostName);
		}catch(Exception e) {
			throw new IllegalArgumentException("Could't find Private Key!");
		}
		
		if (certificateChain == null) {
			throw new IllegalArgumentException("Could't find Certificate Chain!");
		}
		
		if (privateKey == null) {
			throw new IllegalArgumentException("Could't find Private Key!");			
		}
		
        Object useProxy = SBRSAMLUtil.getHOSTEB3Property(hostName,"SAML.atoSBRProxyUsed");
        
        mTrace.info("Does enable Security Token Update through HTTP Proxy or not? " + useProxy);
        
        // Only null or the exact string "false" disables the proxy; any other value, such as
        // "true", enables it.
        if (useProxy == null || "false".equals(useProxy.toString())) {
        	mTrace.debug("Do not use proxy when acesss STS token server.");
        }else {
        	Object proxyAliasObj = SBRSAMLUtil.getHOSTEB3Property(hostName,"SAML.atoSBRProxyAlias");
        	// If the alias property is missing, this toString throws NullPointerException, which
        	// leaves getAndSaveToken and is logged by run.
        	String proxyAlias = proxyAliasObj.toString();
        	mTrace.debug("Use proxy ("+proxyAlias+") when accesss STS token server.");
        	IProxyInfo proxyInfo = repo.getSystemStore().getServerInfo().getProxyInfoByName(proxyAlias);
        	
        	final String proxyHost = proxyInfo.getHost(); 
        	String port = proxyInfo.getPort();
        	final String user = proxyInfo.getUsername();
        	final String password = proxyInfo.getPasswordAsString();

        	// These system properties and the default Authenticator apply JVM-wide and stay set
        	// after this call, so they also route and authenticate other HTTP and HTTPS
        	// connections in the process.
        	System.setProperty("https.proxyHost", proxyHost);
        	System.setProperty("https.proxyPort", port);

        	System.setProperty("http.proxyHost", proxyHost);
        	System.setProperty("http.proxyPort", port);

        	Authenticator.setDefault(new Authenticator() {
        		@Override
        		 public PasswordAuthentication getPasswordAuthentication() {
        		        return new PasswordAuthentication(user, password.toCharArray());
        		    }

        	});
        	
        }       
		
		// The held token is replaced before it is validated, so an incomplete response still
		// counts as current for the expiry check in the next run.
		currentSecurityToken = stsClient.issue(appliesTo, additionalClaims,privateKey, certificateChain);
		mTrace.debug("Got new SAML from STS server: "+ currentSecurityToken.getAssertionId() + ", \t" + currentSecurityToken.getExpiryTime());
		
			String proofToken = currentSecurityToken.getProofTokenAsString();
			String assertionId =  currentSecurityToken.getAssertionId(); 
			String assertion = currentSecurityToken.getAssertionAsString();
			Date expireTime = currentSecurityToken.getExpiryTime(); 
			
			if (proofToken == null || assertionId == null || assertion == null|| expireTime == null) {
				throw new STMException("Apply for SAML Token Failed!");
			}else {
				//Save to repo
				Long expireTimeInMillSec = expireTime.getTime() - (minutesBeforeExpires*60*1000);
				
				
				// The entry name is the host name plus "STSSecurityToken". BCSimpleSTMClient looks
				// up the same name, so the two must match.
				IUploadedFile tokenFile = (IUploadedFile) repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByName(hostName+"STSSecurityToken");
				if(tokenFile==null) {
					tokenFile = repo.getCommonStore().getUploadedFileCatalog().addUploadedFile(hostName+"STSSecurityToken");
				}
				// The entry must be locked for edit before setValue and setContent are called;
				// repo.apply then writes the changes.
				tokenFile = (IUploadedFile) repo.getCommonStore().lockForEdit(tokenFile);
				
			
				// Field layout shared with BCSimpleSTMClient: url1 holds the proof token, the
				// content holds the assertion bytes in the platform default charset, url3 holds
				// the assertion id, and url4 holds the adjusted expiry in epoch milliseconds.
				tokenFile.setValue("url1", proofToken); //proof token
				tokenFile.setContent(assertion.getBytes());
				tokenFile.setValue("url3", assertionId);
				tokenFile.setValue("url4", expireTimeInMillSec.toString());
				repo.apply();

			}

		
	}
	
	

}
