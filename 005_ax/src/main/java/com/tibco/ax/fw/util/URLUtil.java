package com.tibco.ax.fw.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;

public class URLUtil {

   private static final String QMRK = "?";
   private static final String AMP = "&";
   private static final String EQ = "=";

   /**
    * Encodes each query name and value separately as UTF-8, leaving the part before '?' and the
    * '?', '&' and '=' separators as they are. A null or empty string, or one without '?', is
    * returned unchanged. For example, "a/b?x y=1&z" becomes "a/b?x+y=1&z".
    */
   public static String URLEncode(String url) {
      int pos = (url == null || url.length() == 0) ? -1 : url.indexOf(QMRK);
      if (pos < 0)
         return url;
      StringBuffer ret = new StringBuffer(url.substring(0, pos));
      ret.append(QMRK);
      String qry = url.substring(pos+1);
      pos = qry.indexOf(AMP);
      int mark = 0;
      while (pos >= 0) {
         String s = qry.substring(mark, pos);
         s = encodeOneQueryParam(s);
         ret.append(s);
         ret.append(AMP);
         mark = pos + 1;
         pos = qry.indexOf(AMP, mark);
      }
      // This handles the segment after the last '&', or the whole query if there is none. A
      // trailing '&' leaves an empty segment, which stays empty.
      String s = qry.substring(mark);
      s = encodeOneQueryParam(s);
      ret.append(s);
      return ret.toString();
   }

   /**
    * Only the first '=' splits name from value, so later '=' signs are encoded: "a=b=c" becomes
    * "a=b%3Dc". A leading '=' (pos 0) makes the whole param a name, so "=x" becomes "%3Dx".
    */
   private static String encodeOneQueryParam(String param) {
      if (param == null) return param;
      if (param.length() == 0) return param;

      int pos = param.indexOf(EQ); // Does param have a value
      
      /*
       * Note that the name or value could be empty, e.g. for a query
       * string like "?&name=value&" or "?name". Empty parts are left out.
       */
      String name = "";
      String val = "";
      
      StringBuffer bf = new StringBuffer();
      
      if (pos > 0) {
         name = param.substring(0, pos);
         val = param.substring(pos+1);
      }
      else {
         name = param;
      }
      if (name != null && name.length() > 0) {
         try {
            bf.append(URLEncoder.encode(name, "UTF-8"));
         }
         catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            e.printStackTrace();
         }
      }

      if (pos > 0) bf.append(EQ);

      if (val != null && val.length() > 0) {
         try {
            bf.append(URLEncoder.encode(val, "UTF-8"));
         }
         catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }

      return bf.toString();
   }

   /**
    * '+' is decoded to a space, and "%xx" escapes are decoded as UTF-8.
    */
   public static String URLDecode(String URLString) {
      try {
         return URLDecoder.decode(URLString, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return URLString;
      }
   }

   /**
    * Values are stored undecoded. A name runs from the separator to the next '=', so a segment
    * without '=' becomes part of the next name: "?a&b=1" yields "a&b" -> "1".
    */
   public static Hashtable parseURL(String URL) {
   //
   //      .parseURL accepts a URL string and returns a Hashtable containing the parameter
   //     name/value pairs. The name is added to the hashtable as a lowercase string,
   //     but the value is added as-is.
   //
   //     E.g., ?foo=bar&hello=world will be added to the hashtable as
   //        "foo","bar" and "hello","world".
   //

      Hashtable urlParams = new Hashtable();
      
      boolean bEndOfParams = false;
      int currentPosition = 0;
      
      int paramNameStartIndex = 0;
      int paramNameEndIndex = 0;
      int paramValueStartIndex = 0;
      int paramValueEndIndex = 0;
      
      String paramName;
      String paramValue;
      
      // Advance to the query by ignoring the portion before the question mark
      
      currentPosition = URL.indexOf ("?", currentPosition);
      
      // currentPosition now indexes to the question mark in the URL
	
      while (bEndOfParams != true) {
         paramNameStartIndex = currentPosition;
         // This is -1 only when the URL has no '?', which gives an empty table.
         if (paramNameStartIndex == -1) {
            bEndOfParams = true;
            continue;
         }
         
         paramNameStartIndex += 1;
         paramNameEndIndex = URL.indexOf("=", paramNameStartIndex); 
         if (paramNameEndIndex == -1) {
            bEndOfParams = true;
            continue;
         }
         
         paramName = URL.substring (paramNameStartIndex, paramNameEndIndex);
         
         paramValueStartIndex = paramNameEndIndex + 1;
         paramValueEndIndex = URL.indexOf("&", paramValueStartIndex);
         if (paramValueEndIndex == -1) {
            paramValue = URL.substring(paramValueStartIndex);
            bEndOfParams = true;
         }
         else {
            paramValue = URL.substring(paramValueStartIndex, paramValueEndIndex);
            // This points at the '&', and the +1 at the top of the loop skips it.
            currentPosition = paramValueEndIndex;
         }
         
         // Because keys are lowercased, "A=1&a=2" keeps only "a" -> "2"; a later duplicate
         // replaces an earlier one.
         urlParams.put (paramName.toLowerCase(), paramValue);
         
         //put Name/Value pairs in hashtable with case insensitive key values
      }
     
      return(urlParams);
   }

   public static String resolveAndExpandFileUrl(String url) 
   {
      StartupUtil.isWinOS();
      if (url != null && url.startsWith("file:///"))
      {
         url = expandW32Url(expandUNXUrl(url));
      }
      return url;
   }

   public static String canonicalizeEmailAddress(String email) 
   {
      /*
       * The domain name portion of the email address is case
       * insensitive and the local portion is case sensitive.
       * Only the domain name portion is converted to lower case,
       * so that case differences in the local portion are kept.
       */
      if(email != null)
      {
         StringBuffer buf = new StringBuffer(256);
         int pos = email.indexOf("@");
         if (pos >= 0) {
            String l = email.substring(0,pos);
            String r = email.substring(pos);
            buf.append(l).append(r.toLowerCase());
            email = buf.toString();
         }
      }
      return email;
   }

   /**
    * Replaces the first %NAME% pair and then recurses, so every pair is expanded, including pairs
    * introduced by a substituted value. A system property wins over the OS variable. A name that
    * neither defines, such as the text between two escapes like %20, is kept as it is, and the
    * search goes on from its closing '%'.
    */
   private static String expandW32Url(String url) 
   {
      final char PERCENT = '%';
      int head = -1;
      int tail = -1;
      int last = url.length() - 1;
      // A '%' as the last character cannot open a pair.
      if( (head = url.indexOf(PERCENT)) >= 0 && head < last) {
         tail = url.indexOf(PERCENT, head+1);
      }
      if (head >= 0 && tail > head) 
      {
         String lf = url.substring(0,head);
         String rt = url.substring(tail+1);
         String var = url.substring(head+1, tail);
         String env = System.getProperty(var);
         if (env == null) 
            env = StartupUtil.getOSEnvVariable(var);
         if (env == null)
            return url.substring(0, tail) + expandW32Url(url.substring(tail));
         return expandW32Url(new StringBuffer(lf).append(env).append(rt).toString());
      }
      return url;
   }

   /**
    * Only the first '$' is looked at. If it is not followed by '{', the URL is returned unchanged,
    * even when a later "${...}" exists.
    */
   private static String expandUNXUrl(String url) 
   {
      final char DOLLAR = '$';
      final char LB = '{';
      final char RB = '}';
      int head = -1;
      int tail = -1;
      int last = url.length() - 1;
      if( (head = url.indexOf(DOLLAR)) >= 0 && head < last) 
      {
         tail = url.indexOf(RB, head+1);
      }

      if (head >= 0 && tail > head) 
      {
         String lf = url.substring(0,head);
         String rt = url.substring(tail+1);
         String var = url.substring(head+1, tail);
         if (LB == var.charAt(0)) 
         {
            var = var.substring(1);
            String env = System.getProperty(var);
            if (env == null) 
               env = StartupUtil.getOSEnvVariable(var);
            return expandUNXUrl(new StringBuffer(lf).append(env).append(rt).toString());
         }
      }
      return url;
   }    
    
   private static void testUrlStuff() 
   {
      System.getProperties().put("VAR1","hello");
      System.getProperties().put("VAR2","world----${VAR4}");
      System.getProperties().put("VAR4","WACKO");
      String originalURL = "../${VAR1}${VAR2}/poo/%TEMP%/xyz.xml";
      resolveAndExpandFileUrl(originalURL);
   }
   
   public static String getPort(String inURL)
   {
      if (inURL == null)
         return null;
         
      String urlStr = inURL;
      
      if (!urlStr.startsWith("http://"))
      {
         if (urlStr.startsWith("https://"))
            urlStr = "http" + urlStr.substring(5);
         else
         {
            if (urlStr.startsWith("/"))
               urlStr = "http:/" + urlStr;
            else
               urlStr = "http://" + urlStr;
         }
      }
      
      URL url = null;
      
      try
      {
         url = new URL(urlStr);
      }
      catch (Exception e)
      {
         return null;
      }
      
      Integer port = new Integer(url.getPort());
      return(port.toString());
   }
   
   /**
    * The input is normalised the same way as in getPort. The result is the host without a port, or
    * null for null or unparsable input.
    */
   public static String getHost(String inURL)
   {
      if (inURL == null)
         return null;
         
      String urlStr = inURL;
      
      if (!urlStr.startsWith("http://"))
      {
         if (urlStr.startsWith("https://"))
            urlStr = "http" + urlStr.substring(5);
         else
         {
            if (urlStr.startsWith("/"))
               urlStr = "http:/" + urlStr;
            else
               urlStr = "http://" + urlStr;
         }
      }
      
      URL url = null;
      
      try
      {
         url = new URL(urlStr);
      }
      catch (Exception e)
      {
         return null;
      }
      
      return(url.getHost());
   }
   
   /**
    * Prints each argument encoded and then decoded, for checking by hand.
    */
   public static void main(String[] args) throws Exception {

      if (args.length < 1) {
         System.out.println("Usage: URLUtil  <url>");
         System.exit(0);
      }

      for (int i = 0; i < args.length; ++i) {
         String originalURL = args[i];
         String encodedURL = URLUtil.URLEncode(originalURL);
         System.out.println("\n\nInput URL:   " + originalURL);
         System.out.println("Encoded URL: " + encodedURL);
         System.out.println("Decoded URL: " + URLUtil.URLDecode(encodedURL));         
      }

   }

}
