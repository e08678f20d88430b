/*
 * Requests one security token. The constructor runs init, which opens the shared static
 * repository. test then fetches a certificate chain and a private key for host "A" from
 * AusKeystoreManagementProxy, rejects null values, and asks a BCVANguardSTSClient built on a local
 * config directory to issue a token for a fixed target. The result is stored in
 * currentSecurityToken. Any exception inside test is printed and swallowed. save writes four
 * values into an uploaded-file entry named "STSSecurityToken" and then applies the repository.
 */
package com.tibco.ax.fw.saml.sbr;

import au.gov.abr.securitytokenmanager.SecurityToken;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;

import java.io.File;
import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class STMUnitTest implements SAMLConstants {
	/**
	 * This field is static, so each new instance runs init again and replaces it.
	 */
	private static IRepository repo;
	/**
	 * Holds the token from the last successful issue; it stays unchanged if any step in test
	 * throws.
	 */
	private SecurityToken currentSecurityToken;
	
	
	public static void main(String[] args) {
		STMUnitTest test = new STMUnitTest();
		test.test();
	}
	
	public void test() {
		try {
			String host = "A";
			X509Certificate[] certificateChain = AusKeystoreManagementProxy.getAusKeyCertificateChain(host);
			PrivateKey privateKey = AusKeystoreManagementProxy.getAusKeyPrivateKey(host);

	        // These IllegalArgumentExceptions are caught by the catch below, so they are only
	        // printed and never reach main.
	        if (certificateChain == null)  throw new IllegalArgumentException("null initiatingPartyCertificate argument.");
	        if (privateKey == null) throw new IllegalArgumentException("null initiatingPartyPrivateKey argument.");
			
			String appliesTo = "https://test.sbr.gov.au/services";
			String additionalClaims = "";
		    BCVANguardSTSClient stsClient = new BCVANguardSTSClient("E:/TIBCO/saml/config/sts/");
		    currentSecurityToken = stsClient.issue(appliesTo, additionalClaims, privateKey, certificateChain);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public STMUnitTest() {
		// Because the constructor runs init, main's new STMUnitTest() opens the repository before
		// test runs.
		init();
	}
	

	private static void init() {
		Properties pro=new Properties();
		 try {
    		 //use the db setting from db.properties
    		 FileInputStream fis = new FileInputStream(new File("config/db.properties"));
    		 try {
    			 pro.load(fis);
    		 } finally {
    			 fis.close();
    		 }
	    	 String driver = pro.getProperty("driver","com.mysql.jdbc.Driver");
	    	 String url = pro.getProperty("url","jdbc:mysql://localhost:3306/bc_tcm");
	    	 String username = pro.getProperty("username","root");
	    	 String pwd = pro.getProperty("password","root");
	    	 String userFLock = pro.getProperty("bc.useFLock", "false");
	    	 System.setProperty("bc.useFLock", userFLock );
    		 RepositoryHelper helper = new RepositoryHelper(driver,url,username,pwd);
    		 repo = helper.openForEdit();
    	 } catch (Exception e) {
    		 RepositoryHelper helper = new RepositoryHelper(
						"com.mysql.jdbc.Driver","jdbc:mysql://localhost:3306/bc_tcm",
						"root", "root");
    		 // Any failure while reading the file or opening for edit ends here, with a read-mode
    		 // repository built from fixed defaults.
    		 repo = helper.openForRead();
    		 e.printStackTrace();
    	 }
	}

	private void save() {
	     String storename = "STSSecurityToken";
	     
	     IUploadedFile tokenFile = (IUploadedFile) (repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByName(storename));
	     // A missing entry comes back as null, and a new one is then added under the same name.
	     if(tokenFile == null)
	     {
	       	 tokenFile = repo.getCommonStore().getUploadedFileCatalog().addUploadedFile(storename);
	     }
	     // The object returned by lockForEdit replaces tokenFile, so every later setValue goes to
	     // the locked copy.
	     tokenFile = (IUploadedFile) repo.getCommonStore().lockForEdit(tokenFile);
	     
	     String proofToken = "proofToken";
	     if(proofToken != null)
	     {
	         tokenFile.setValue("url1",(Object) proofToken);
	     }
			
	     String assertion = "assertion";
	     if(assertion != null)
	     {
	          tokenFile.setValue("url2", (Object) assertion);
	     }
	         
	     String assertionId = "assertionId";
	     if(assertionId != null)
	     {
	      	 tokenFile.setValue("url3", assertionId);
	     }
	         
	     Long expireTimeInMillSec = 3L;
	     if(expireTimeInMillSec != null){
	          tokenFile.setValue("url4",(Object) expireTimeInMillSec);
	     }
	     // Applies all four setValue changes together after they have been made.
	     repo.apply();
	     
	}
 
	 
}
