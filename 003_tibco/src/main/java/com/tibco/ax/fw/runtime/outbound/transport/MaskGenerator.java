package com.tibco.ax.fw.runtime.outbound.transport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class does the substitution of #(...) mask parameters in strings,
 * using either supplied values or predefined date/time formats.
 * 
 * 
 */
public class MaskGenerator {

	/**
	 * Mask names for masks used for non-file transports
	 */
	public static final String TPNAME = "TpName";
	public static final String HOSTNAME = "HostName";
	public static final String TRANSACTONID="TransactionID";
	public static final String OPERATIONID="OperationID";
	public static final String SHORTOPERATIONID="ShortOperationID";
	public static final String DOCUMENTID="DocumentID";
	public static final String GUID = "GUID";
	public static final String FILENAME="FileName";
	
	
	 // All parameters
    private static final Pattern PTRN = Pattern.compile("\\#\\(.*?\\)");
   
    // Date Time parameters
    private static final String DDD = "DDD";
    private static final String YY = "YY";
    private static final String YYYY = "YYYY";
    private static final String MM = "MM";
    private static final String MMM= "MMM";
    private static final String DD = "DD";
    private static final String HH = "HH";
    private static final String MN = "MN";
    private static final String SS = "SS";
    private static final String NN = "NN";

    // HashMap of mask to SimpleDateFormat
    private static HashMap PREDEFS = new HashMap();

    /**
     * Initialize all predefined date time format
     */
    static {
        // DDD : Day Of Year
        PREDEFS.put(DDD, "D");

        // YY : 2 Digit Year (sim : 03)
        PREDEFS.put(YY, "yy");

        // YYYY : 4 Digit Year
        PREDEFS.put(YYYY, "yyyy");

        // MMM : Month Name (sim : Jan)
        PREDEFS.put(MMM, "MMM");

        // MM : Month Numeric (sim : 01)
        PREDEFS.put(MM, "MM");

        // DD : Day Of Month (sim : 02)
        PREDEFS.put(DD, "dd");

        // HH : Hours (24 Hour Clock)
        PREDEFS.put(HH, "HH");

        // MN : Minutes
        PREDEFS.put(MN, "mm");

        // SS : Seconds
        PREDEFS.put(SS, "ss");

        // NN : Milliseconds
        PREDEFS.put(NN, "SSS");
    }
    
    /**
     * Replace mask parameters in the specified mask with actual values
     * @param name the string which may contain mask parameters 
     * @param replace a map of mask parameter to its corresponding value 
     * @return actual value
     */
    public static String unmask(final String name, final HashMap replace) {
        // A null name gives null, and a name with no #(...) comes back unchanged.
        if (name == null) {
             return null;
         }
         // Parse the mask and get all # preceded params available in the mask
        Matcher matcher = PTRN.matcher(name);
        StringBuffer result = new StringBuffer();
        // The pattern is non-greedy, so "#(YYYY)-#(MM)" yields two parameters, not one spanning
        // both.
        while (matcher.find()) {
            String param = name.substring(matcher.start(), matcher.end());
            if (param != null) {
                // Strips the leading "#(" and trailing ")", so "#(TpName)" becomes "TpName".
                param = param.substring(2, param.length() - 1);
            }

            // Supplied values win over date formats, so a supplied "YYYY" replaces the date.
            // replace must not be null.
            String subs = (String) replace.get(param);
            if ((subs == null) && !"".equals(param)) {
                // Handle any predefined date formats
                param = (String) PREDEFS.get(param);
                SimpleDateFormat sdf = null;
                if (param != null) {
                    try {
                        sdf = new SimpleDateFormat(param);
                    } catch (Exception ignore) {
                        // Unable to process the mask
                    }
                }
                if (sdf == null) {
                	// Unable to process the mask
                    continue;    
                }
                // Each date mask gets its own new Date(), so masks in one string can fall on
                // different instants. Default locale and time zone apply, for example "#(HH)#(MN)"
                // at 14:07 gives "1407".
                subs = sdf.format(new Date());
            } else if ((param != null) && (param.equals(OPERATIONID))) {
            	// Slashes in a supplied OperationID become underscores, so "a/b" becomes "a_b".
            	subs=normalizeOpID(subs);
            } else if (subs == null) {
                continue;
            }
            // quoteReplacement keeps "$" and "\" in values literal instead of treating them as
            // group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(subs));
        }
        // Copies the text after the last replaced match, which also carries along any skipped
        // masks unchanged.
        matcher.appendTail(result);
        return result.toString();
    }   
    
    private static String normalizeOpID(String opid)
    {
    	if (opid == null) return "";
    	return opid.replaceAll("\\/", "_");
    }
}
