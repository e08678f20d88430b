/*
 * Standalone program that loads a certificate chain and private key from a key store file. It asks
 * the security token manager client for a token for one service address, then prints the proof
 * token, the assertion, its id and an indented XML dump of the assertion's document.
 */
package com.tibco.ax.fw.saml.sbr;

import au.gov.abr.auth.credential.store.ABRCredential;
import au.gov.abr.auth.credential.store.ABRKeyStore;
import au.gov.abr.securitytokenmanager.SecurityToken;
import au.gov.abr.securitytokenmanager.SecurityTokenManagerClient;
import au.gov.abr.securitytokenmanager.exceptions.STMFaultException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

class STMTest {

   static {
       // Runs once when the class initializes, before main. Being relative, these paths resolve
       // against the working directory.
       System.setProperty("au.gov.abr.securitytokenmanager.VANguardSTSClient.properties", "config/sts.properties");
       System.setProperty("au.gov.abr.securitytokenmanager.properties", "config/securitytokenmanager.properties");
   }
	
   public static void main (String[] args){
       
       String appliesTo = "https://test.sbr.gov.au/services";
       String preferences = "E:/TIBCO/saml/Java/SBR_Core_Services_Requester_SampleProgram_Java_1.1.0_2013-06-19/SBR Core Services Requester SampleProgram/keystore/ato.keystore.xml";
       String keyAlias = "<key-alias>";
       String keyPassword = "<key-password>";
       String additionalClaims = null;
     
       try{
           File fPrefs = new File(preferences);
           // Fails early, reporting the canonical path, so a wrong path is visible before the key
           // store is opened.
           if(!fPrefs.exists()) {
             throw new FileNotFoundException(fPrefs.getCanonicalPath());
           }

           ABRKeyStore keyStore = ABRKeyStore.getInstance(fPrefs);
           ABRCredential credential = keyStore.getCredential(keyAlias);
           X509Certificate[] certificate = credential.getX509CertificateChain();
           // The key password unlocks the private key stored under the same alias as the
           // certificate chain.
           PrivateKey privateKey = keyStore.getPrivateKey(keyAlias, keyPassword.toCharArray());
       
           SecurityTokenManagerClient stmclient = new SecurityTokenManagerClient();
           SecurityToken response =
           stmclient.getSecurityIdentityToken(appliesTo, additionalClaims, privateKey, certificate);

           System.out.println("Proof Token:\n" + response.getProofTokenAsString() + "\n\n" + "Assertion:\n" + response.getAssertionAsString() + "\n\n"
                   + "SAML ID:\n" +  response.getAssertionId());
           Node node = response.getAssertionAsXML();
           // Serializes the whole owner document of the assertion node, not only the node.
           Document doc = node.getOwnerDocument();
           System.out.println("\nProof Token XML: \n" + STMTest.prettyPrintFromDocument(doc));
           System.out.println("\n\n" + response.toString());
       }catch(Exception e){
           // A fault from the token service prints its reason text first, then the stack trace
           // like any other exception.
           if(e instanceof STMFaultException) {
               System.out.println(((STMFaultException)e).getReasonText());
           }
           e.printStackTrace();
       }
   }
   
   /**
    * Uses the DOM Load and Save feature looked up as LS, with pretty printing turned on. The
    * output is written to a StringWriter, so the UTF-8 setting only names the encoding declared in
    * the XML text.
    */
   public static String prettyPrintFromDocument(Document message) {
       try {
           DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
           DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
           LSSerializer writer = impl.createLSSerializer();

           LSOutput output = impl.createLSOutput();

           StringWriter sw = new StringWriter();
           output.setEncoding("UTF-8");
           output.setCharacterStream(sw);

           writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);

           writer.write(message, output);
           return sw.toString();
           
       } catch (RuntimeException e) {
           throw e;
       } catch (Exception e) {
           throw new RuntimeException(e);
       }
   }
}
