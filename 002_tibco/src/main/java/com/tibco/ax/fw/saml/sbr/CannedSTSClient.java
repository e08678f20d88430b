/*
 * Supplies security tokens without contacting any token service. issue builds one fixed XML
 * document holding an XML-encrypted SAML 2.0 assertion and parses it with the JDK DOM parser. It
 * then wraps the root element in a SecurityToken together with a constant proof-token string, a
 * class-wide assertion ID and an expiry thirty minutes ahead. The arguments of issue are never
 * read, so callers may pass nulls, as main does when it prints one token. The only shared state is
 * the two static constants, set once when the class loads.
 */
package com.tibco.ax.fw.saml.sbr;

import au.gov.abr.securitytokenmanager.STSClient;
import au.gov.abr.securitytokenmanager.SecurityToken;
import au.gov.abr.securitytokenmanager.exceptions.STMException;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Implements the STSClient contract so it can be supplied wherever that interface is expected; it
 * has no instance fields, so one instance can serve any number of calls.
 */
public class CannedSTSClient implements STSClient
{

  /**
   * Generated once per class load, so every token issued through this class in that class loader
   * carries the same ID. The leading underscore is needed because an XML ID must start with a
   * letter or underscore, and a random UUID may start with a digit, e.g. "3f2a..." becomes
   * "_3f2a...".
   */
  private static final String cannedAssertionID = "_"+UUID.randomUUID().toString();
  /**
   * Returned unchanged as the proof token of every issued SecurityToken; issue does not derive it
   * from the keys or from the assertion.
   */
  private static final String cannedProofToken = "9DzyRJjlXRYwsv9cnn6DAsEKthWYxKfaJTZKLHH/xqnhCWGKA8JIvm1GexjunqMhyT9hT9UDmNVnD5778RNSlA==";
  

  
  /**
   * Ignores appliesTo, additionalClaims, the private key and the certificates, and builds the
   * token from the same assertion text on each call. Expiry is now plus 30*60*1000 = 1,800,000 ms;
   * that product fits in an int before it is added to the long millisecond clock. Any failure
   * while creating the parser or parsing the text surfaces as an STMException.
   */
  @Override
  public SecurityToken issue(String appliesTo, String additionalClaims, PrivateKey initiatingPartyPrivateKey, Certificate[] initiatingPartyCertificate) throws STMException
  {
    // The breaks between these concatenated pieces fall inside words, URIs and base64 values, so
    // edit the text as a whole rather than piece by piece, or namespace URIs and encoded values
    // will be split wrongly.
    String cannedAssertion = "<Assertion><saml2:EncryptedAssertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:as";
    cannedAssertion += "sertion\"><xenc:EncryptedData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" Type";
    cannedAssertion += "=\"http://www.w3.org/2001/04/xmlenc#Element\"><xenc:EncryptionMethod Algorithm=\"ht";
    cannedAssertion += "tp://www.w3.org/2001/04/xmlenc#tripledes-cbc\" xmlns:xenc=\"http://www.w3.org/2001";
    cannedAssertion += "/04/xmlenc#\"/><dsig:KeyInfo xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\"><xen";
    cannedAssertion += "c:EncryptedKey Recipient=\"name:RelyingParty-Test-STS\" xmlns:xenc=\"http://www.w3.";
    cannedAssertion += "org/2001/04/xmlenc#\"><xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04";
    cannedAssertion += "/xmlenc#rsa-1_5\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\"/><dsig:KeyInfo x";
    cannedAssertion += "mlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\"><o:SecurityTokenReference xmlns:o";
    cannedAssertion += "=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.";
    // The only variable part of the text is the class-wide ID, inserted as the ID attribute of the
    // SecurityTokenReference. The same value is handed to SecurityToken as the assertion ID, so
    // the two always agree.
    cannedAssertion += "xsd\" ID=\""+cannedAssertionID+"\"><X509Data xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><X509IssuerSerial xmln";
    cannedAssertion += "s=\"http://www.w3.org/2000/09/xmldsig#\"><X509IssuerName xmlns=\"http://www.w3.org/";
    cannedAssertion += "2000/09/xmldsig#\">CN=RelyingParty-Test-STS, O=ATO, C=AU</X509IssuerName><X509Ser";
    cannedAssertion += "ialNumber xmlns=\"http://www.w3.org/2000/09/xmldsig#\">1524265890</X509SerialNumbe";
    cannedAssertion += "r></X509IssuerSerial></X509Data></o:SecurityTokenReference></dsig:KeyInfo><xenc:";
    cannedAssertion += "CipherData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\"><xenc:CipherValue xmln";
    cannedAssertion += "s:xenc=\"http://www.w3.org/2001/04/xmlenc#\">tRcvRFefI+KGLv8rW/I9jnp7OsgKSlVpux42/";
    cannedAssertion += "Fem9IcWw9c8cKsct47fYA/OTE8CO+fexPnQ+GPpEwnnGmIOinQOzG2+8gNAVB+1NRSl5Q2x+rB6gZS+0";
    cannedAssertion += "G2HLiwP1l4k0R9yz1ROn+gKFnWneprWClZcZBb09WQGnEYzRBYopxo=</xenc:CipherValue></xenc";
    cannedAssertion += ":CipherData></xenc:EncryptedKey></dsig:KeyInfo><xenc:CipherData xmlns:xenc=\"http";
    cannedAssertion += "://www.w3.org/2001/04/xmlenc#\"><xenc:CipherValue xmlns:xenc=\"http://www.w3.org/2";
    cannedAssertion += "001/04/xmlenc#\">wb2iYVyp9BT4ZlzlJXlnxtGzb654a6FaFcURInvpyIYzgCbNA70nannIKf4N9B5T";
    cannedAssertion += "noGV0SGjiYbuh8adDa2oW4o8sT9PAr1Xur9hzaYAtHvApDHg8aj2ljDPk65NZcq04KJYw64InqXfatzB";
    cannedAssertion += "cm8HqrTsHP+UwsYumgSW4W8+c2nCXrFexNLqNXG/MK7xADTNaExaE9NuW3Q+RHAevoaXvTZt+kOs887V";
    cannedAssertion += "Aekq000ho6EzKbBrP7XtmfFx7rof+AE4hICWcF5zT+ytJb0EYCty6t2+hKAfmULHkpx/q+ntw6HME4Nh";
    cannedAssertion += "4duktGUOKqGLW+D9j0/0DerfUrhqA0Gu2srfx/+RieA0A8PB/zBxXypMljlvExlpGaO5SuQ8aIVfAmt3";
    cannedAssertion += "ZW9JLqhjeDTUCYmyr64TZQR9JYf4xwOt/NHgpapBmmiscChlMtrwH5CzuwcjPZwK+UdwQCmI0+PT23Ut";
    cannedAssertion += "GYCUlLbJs/C3R8fp2AwJzWtDBoQvYUxAyJRZgUOZPGg3TSaIUof4FsDqDMJiPW8+m6WP41BwEg5zBZYe";
    cannedAssertion += "aw3s85hCTFEqMfuMqOFaTmcvnd+vh8t//W7GBMgTbXC7ymRu5LUlLzj3Q/1jfpDy/+Drh7dtPGnqwnTP";
    cannedAssertion += "5GayrTQq2KugswrGQEhynxV57MXLejYayr88pxzHi3aFD0PfFkkIyUhj4Z7oLbdFYGlbjgPgxbU2s5SF";
    cannedAssertion += "9jl91BJFE8JUQkDvzPITyGhbNv5RGv/1L/nteXn5y0d64IZsjV9xTXH3nBjlkj1aQxWDLNi9aaS4Wh48";
    cannedAssertion += "3lg60etUGdkQCYkZkjc5/u5leIGgmZ9wLQtC1tv9DIpJv+zeu3rWJ2+ORnwfna0s6D8rSe4vEAxFSiCn";
    cannedAssertion += "IYG+NUTZ51/UnSayvQPhBW8KKVCMEvVqfbkFpcoHkMVr01yCe3JQBY0SLq9hQ2Lofo8hxW2u8Gram5nK";
    cannedAssertion += "lX19DLqpRJcA/Wi+K7kOw1VWJYrkAmbDW6ggsUSDuGzJrlZ2s0W2QmmbuPn+g561X0xtT4FiKJgxj0KQ";
    cannedAssertion += "nNCjpKbqWBC4fLbzT40MVQDnNaDtqa1eRar/51abdxwKULliWt9J0CG5VG+GYHAscls0ejfUDb+9/BE9";
    cannedAssertion += "IpYGMqR+rK+OkQ2kgxQvuYbACBKmR/HoaMSJOrtVTHADocOon65jd7YqxLgZfWi2c51lruzpvEMNmU5u";
    cannedAssertion += "7ScWmburJvtIbBUWxfiPUs8BnalARiKCEx9D4mOPUwbyLsg5Xja0m8c42gfx8N9+F7zqCq9yqxnD4R0F";
    cannedAssertion += "3AsAyYaGj6HbjN7sEizTm1uCFl+2l96soMdGQPuwzMywwFkvGN4N6I6202e1rkTxOr2q9Jgkhuj728r+";
    cannedAssertion += "McmFXi5sruMYvUPsWv2OqeaHeovrn8nYShYEQVcGomarRZ2i3vjNxrdp6sMjGIu5dKwyeDgecUCNUL5p";
    cannedAssertion += "tz6TaWycFlKGBmAtLcXp/1TpvHuiQEMRc2K96UTV6Zqc7BS8VPiKjt1Pl1e/BjgKq1ONIOWxFivc4LUY";
    cannedAssertion += "ObwagiIiBhBD5m6Tm/3VdgBDsWxTSMAGgAeo5pQBdMS65hPDpep8ZxJjjH40CqWm6Q6gyRpq7LnpbvsN";
    cannedAssertion += "ToXsGvVvd2601sCdFaHWuHcEqwzHDzjUfDQ94KpYBg1VOcBmHHFI84cPEqWDys9Dj+ft0Z+vWPgFFWmP";
    cannedAssertion += "B4wmqquv65HZOmFAkw8GU3sw2hA84fJxKJFnihCL8SeV36qDanymA9CMw/wjTsV834rGMtPq9lgWgBSg";
    cannedAssertion += "+ShRPkWbH3BC1DU6mWeNl+ff5RZLEAHOuk9wh90TC1Y36FndO9NpS1GP6AHCk0orKBCrO8Zfeo4LCF3d";
    cannedAssertion += "uNSCM3+dr6SbVYN6yW7o1ERbKm7XEsTP6Un84aejxV1Bn1ve9i+Qoz6P/itXO+Mm3FjiHWpTLSgpXkCY";
    cannedAssertion += "xu0ODq0MAnRK4hOewQ4sqEuWrbp1k1+xD44dx/qArUxlnJVYlgt3O08VVhlnxpQGfUBz3bT8EDYQNVs5";
    cannedAssertion += "QzaKaKIAvCFSv8+vMQgA5XmYRlGxaWk8pKoLWfY3Oi6VMFZvvFGxR2Cj0janv1hv1s2bARv4/XtnMNZu";
    cannedAssertion += "LDhOXBTcEW+Rv+WsZfUcH/jDeoFyjlBCWao1ekI/iMkBlmGhKq4QJxXptOVXd4tWomJOreUqmy5TJLVc";
    cannedAssertion += "Ll4URz+KGseUD1RVcI98KoXhnheHsLt8yYH72p9Io320YsxGhRapCzI8atO3+E12U5jvx/Q7TYlEWUXl";
    cannedAssertion += "4EW4pRnKi9D28Wcq8oL6MQeGBiD4AULS8q7CgBfe2GBlJlz0PXsD9judlifpuOLJBMFkfKbmNkHGOIQw";
    cannedAssertion += "edFwSZs2GkhDzumTjQ64BRI7V+86xiCPBW4OMQ4bIgJ9LYKzkOyCi1UvnydCjr+fIL04r83/CH17qnVj";
    cannedAssertion += "X34oudZPUzHZLKhi9rK9jYiowbxY9QURbCjzZdgBobCLZqntNqzgor7rClYFLeETO1DWbGJ2bM/2IkTC";
    cannedAssertion += "Q1BHspsRmodtH0VaJoCR1Iy/KukfXtkKiWOgfZUuPYR7oXUnLreBVN4hpstw5UQWRSsGUxpkTxPOqfm/";
    cannedAssertion += "pO15hLLeuxnq3cXlAK+L9ou6ILFsjbNov9iAsEN6KHNeRQL3IGkZTbNPbcCdIshKdCTUmlqkv7DtRNhr";
    cannedAssertion += "1pDIPVkdL547TArhgx36nHfrWS/V60JezWrMoYdF/2Hg3GG3PJwQwmhQmEL79yKlClmr2ag+lhEGlFy0";
    cannedAssertion += "AiL5CQq3/t85i2K1IoyCNXHz1eIHXAiwwlLfwdyU/vIFGP/wBgRPuuZj8uaMeE0+TR5GarpDjfpeo1Xs";
    cannedAssertion += "fiTHk1E3Msth0nVOGAj3V3n++AkVatzz9rnfitPDkGKrniuCHyg9F8L3hGeHDcaFxQcgfsxXJY+faseR";
    cannedAssertion += "hIWE/RK3yKU5V9UONMW4SoKsUtZtwClDSICCh4Irpl1I9F86eKUhffO1xB59K2i2iNP0YRP0FPh+6kAp";
    cannedAssertion += "W1elx8lIjApD6nQSF9/4O3XFvrgNMewFkaWHwia7nkIUNjFLPN8ghh7gF6nSgTfZ2/uXFuc3O8k3uLdV";
    cannedAssertion += "aPy2vLdCMOdiGmKpJGw/w1kxoL08lnw4astfK9VqaC87jIEgI5VNHAU1tRpP0XO/r27g2bQ1Uqe/eiFz";
    cannedAssertion += "GWIkdx+zOYqfpUuI4hnJhKHEE57LOf3UMPmCAJxXyRa6awV73gXOH6FlNkLpVxlzgK+iF6rXuzClD+Hg";
    cannedAssertion += "PCGn1Zf6gxdpLtLDQ8uJ/slZnSItL+elvXiQOyug+8RKOd+Jw6oq5dNeDFTYo89n0lrQmq90QAt0Hvv6";
    cannedAssertion += "qpm9/opstpkpcUrwGQAlQxrNu3k3fNDv72+/IbYgetLGTtclWihIowu9FdQ8Onkv2rRh9ccr26A+IlMj";
    cannedAssertion += "0CW16+j498aIVlaoytrY/IdAfVabWQsDJDyNVuvgscdn0uyxI4wgfIY3AyogK3uoXIylko0WC9bHlRTb";
    cannedAssertion += "FvKjI0NMeGEHDnVSiX5z4WqVatmsJZhcoZk5BkJzUo+xEwrIPxSFdlyvT/BTG7UPQ/o2aii3d4S1IPTH";
    cannedAssertion += "y8ezRhPoiH4Ep7/PRC3gCaoT6IIzJ60FWhpBLs9pGaeoHV38OF9YRlm8oWNkPmUqhDHZZOZoouedQT6/";
    cannedAssertion += "pPYfXTAflJQar0RnltWthxXffuIMhu5iGoUgD/ojR4f1BugSKY+9zx6JEeokSptZOTeiYhbA032xWfQn";
    cannedAssertion += "XXgWpiKnUOEcTJYqGy9faEYzAojuBevtN4Ege53PvKgOJjOJOjIzdFwhMY3s3I3biYD1dl6aosa9Vlig";
    cannedAssertion += "vmqRoIsbK3Hmb8S612rqB4U1zL+c9N1KGQaA/8GKIRP1daWC3zXkbAJpBvBjo86mhdf33pPhQUTgefke";
    cannedAssertion += "fuGAtPoArLXSgh5Kc8X5RTv97eyGQKX1ClvDP6DnFEMQ3m1dZvFAcbVyAvjJ2X9fTvxSMnSe6naEC471";
    cannedAssertion += "D+V74/Wy7N9h8VTtFOeNMUdanj/UjGINedMJ/D3BK7Z9UruLGND/am4rf1dKVi45ZB46+SHyzoVMBU+S";
    cannedAssertion += "52NFxnTn3Nq5cB0c+b+sXHvQvHQb2D9RIBkWr0CQkaaDNlZGP/217xi0BYeHgOxqe9y+ubvS8GjqkrIG";
    cannedAssertion += "h9uBjQe47NwMkR+KEY/i/MKgWwb7Rg31R57/sMIuulWwxvqeomJBZ940Xaddsw9G+uLWC79cvp1L3M4M";
    cannedAssertion += "RuFFU38nxvc+mkX3RkrBtP1O9XwlmS3BrcO6l8AdsjM/3+eRMZS7sQmNG3fXG4nlpcgz/ldYtAGS9x5i";
    cannedAssertion += "wch2VxckX36xpEqnr9rKd5cZAg0SsQfyWxOdyjbd7PREgbGVYlM8/Sb8TOwDJ6owvkXsRS2SUTqwU5j5";
    cannedAssertion += "5GhYqW5T75TexVAJLQ0FfBcxIAhJHTAPTBhwAi1FsmULDwRYq+GysRdiXmfA1ee/e3WWVs4cwqXfTpQq";
    cannedAssertion += "pC25jwraFxS6CJ9tzW2RtOJSVWy34PXU5t3aStdxBX8=</xenc:CipherValue></xenc:CipherData";
    cannedAssertion += "></xenc:EncryptedData></saml2:EncryptedAssertion></Assertion>";

    // Stays null only if parsing throws, and that path rethrows, so the return below always
    // receives the parsed node.
    Node node = null;
    try {
      // A default factory is not namespace-aware, so prefixed names such as
      // saml2:EncryptedAssertion are kept as plain qualified names in the resulting DOM.
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();     
      DocumentBuilder db = dbf.newDocumentBuilder();     
      InputSource is = new InputSource();
      // Reading from a character stream skips byte-level encoding detection; the text carries no
      // XML declaration, so none is needed.
      is.setCharacterStream(new StringReader(cannedAssertion));
      Document doc = db.parse(is);
          
      // The text begins directly with the Assertion element, with no prolog, comment or whitespace
      // before it. The document's first child is therefore that wrapper element, not the encrypted
      // assertion nested inside it.
      node = doc.getFirstChild();
    } catch (Exception e) {
      // Wraps every exception from factory setup or parsing, checked or runtime, and keeps the
      // original as the cause; the message is null when the underlying exception had none.
      STMException xmlFault = new STMException(e.getMessage(), e);
      throw xmlFault;      
    } 

    // token expires 30 minutes from now
    return new SecurityToken(node, cannedProofToken, new Date(new Date().getTime()+ (30*60*1000)), cannedAssertionID);
  }
  
  
  /**
   * Calls issue once and prints the token's string form. The URL and empty claims are not read by
   * issue, and the null key and certificates are accepted for the same reason.
   */
  public static void main(String [] args) {
    CannedSTSClient csc = new CannedSTSClient();
    
    try {
      SecurityToken tok = csc.issue("https://test.sbr.gov.au/services/list.02.service", "", null, null);
      System.out.println(tok.toString());
    }
    catch (Exception e) {
      // Prints any failure instead of exiting with an error status, so the process ends normally
      // even when issue throws.
      e.printStackTrace();
    }     
    
  }
  
  
}
