/*
 * Builds file names by expanding a '#'-separated mask whose parenthesised fields name partner,
 * document and date/time values, and builds directory paths under a base location. generate
 * serializes callers on one shared lock. It returns a GUID-based name when GUID naming applies;
 * otherwise it tokenizes the mask and passes each field's inner text to match. Each call shares
 * one Calendar snapshot across all of its fields. prepareSourceDir calls generate with a fixed
 * date mask to get a date folder, then joins the base location, an In/Out/tmp segment and the
 * partner name. match throws for several fields when ftpdirection is "false".
 */
package com.tibco.ax.fw.util;

import java.io.File;
import java.util.Calendar;
import java.util.StringTokenizer;

public class MaskFilenameGenerator {

	public static final String MASKING_AGENT = "#";
	public static final String MASKING_OPENER = "(";
	public static final String MASKING_CLOSER = ")";
	public static final String MASKING_SEPARATOR = ".";

    public final static String USER_DEF_PROP = "edi.mask.user-defined.";
 
	/**
	 * Splits the mask into fields; StringTokenizer drops the delimiters, so a '#' never reaches
	 * the file name and empty fields between two '#' are skipped.
	 */
	public static final String SEPARATOR_TOKEN = "#";

	/**
	 * Field keywords, compared case-insensitively against the start of the text inside
	 * parentheses; match tests them in its own order, not the order declared here.
	 */
	public static final String TPNAME = "TpName";
	public static final String TRANSACTION_NAME = "TxName";
	public static final String RECEIVER_ID = "ReceiverID";
	public static final String RECEIVER_QUAL = "ReceiverQual";
	public static final String SENDER_ID = "SenderID";
	public static final String SENDER_QUAL = "SenderQual";
	public static final String INTERCHANGE_CNUM = "InterchangeCtrlNum";
	public static final String INTERCHANGE_VNUM = "InterchangeVerNum";
	public static final String DOC_ID = "DocID";
	public static final String HOST_NAME = "hostName";
	public static final String GUID = "guid";
	public static final String OPERATIONID = "OperationID";
	public static final String INTER_CHNGE = "L";

	/**
	 * Date and time codes; the paired spellings YY/JJ, DD/TT and MI/MN produce the same value.
	 */
	public static final String DAY_OF_YEAR = "DDD";
	public static final String YEAR1 = "YY";
	public static final String YEAR2 = "JJ";
	
	public static final String MONTH = "MM";
	public static final String DAY_OF_MONTH1 = "DD";
	public static final String DAY_OF_MONTH2 = "TT";
	public static final String HOUR_OF_DAY = "HH";
	public static final String MINUTE1 = "MI";
	public static final String MINUTE2 = "MN";
	public static final String SECONDS = "SS";
	public static final String HUNDREDTH_OF_SECOND = "NNN";

	/**
	 * Shared by every call of generate, so only one name is built at a time across all threads.
	 */
	private static Object syncGenMaskFileName = new Object();
	
	public static String generate(FileGenHolder cl, String ftpdirection) throws Exception
	{
		return generate(cl, ftpdirection, false);
	}
	
	/**
	 * Returns null when the mask expands to nothing. ftpdirection must not be null unless cl is
	 * null, since it is compared with equalsIgnoreCase.
	 */
	public static String generate(FileGenHolder cl, String ftpdirection, boolean isMimeSubject) throws Exception{
		String fName = null;
		StringBuffer sFileName ;
		synchronized (syncGenMaskFileName)
		{
			// Sleeping while holding the lock spaces back-to-back calls at least 20 ms apart, so
			// names built from the clock read different instants.
			Thread.sleep(20);
		/* This method generates the names of the files based on the mask specified.*/
		{
			if(cl == null)
				return UUIDHexGenerator.newUUID();
			else {
				boolean ignoreagent = false;
				String mask = cl.getMask();
				// A '*' in the mask with direction "true" switches cl to GUID naming through its
				// setter before the GUID check below.
				if(ftpdirection.equalsIgnoreCase("true") && (mask != null && mask.indexOf("*") != -1))
					cl.setUseGUID(true);
				if(cl.useGUID()) {
					String out = null;
					// GUID naming ignores the mask: with a name it gives name-docID when docID use
					// is on and a docID is set, otherwise name-UUID; with no name, a bare UUID.
					if(cl.getMyName() != null) {
						if(cl.useDocID() && (cl.getDocID() != null))
							out = cl.getMyName() + "-" + cl.getDocID();
						else
							out = cl.getMyName() + "-" + UUIDHexGenerator.newUUID();
					}
					else
						out = UUIDHexGenerator.newUUID();
					return out;
				}
				if(mask == null)
					throw new Exception("Either GUID has to be generated or Mask needs to be Set!");
				// One Calendar snapshot is passed to every field, so all date and time parts of a
				// name come from the same instant.
				Calendar rightNow = Calendar.getInstance();
				sFileName = new StringBuffer();
				StringTokenizer token = new StringTokenizer(mask, SEPARATOR_TOKEN, false);
				
				while(token.hasMoreTokens()) {
					String newmask = token.nextToken();
					// Only the first '(' and the first ')' in the token count, and any text before
					// '(' is dropped.
					int startIndex = newmask.indexOf(MASKING_OPENER, 0);
					int endIndex = newmask.indexOf(MASKING_CLOSER, 0);
					if(startIndex != -1 && endIndex != -1) {
						// Example: tpName "A B" and token "(TpName)_x" give "A_B" from match plus
						// "_x" from the text after ')'.
						String substring = newmask.substring(startIndex + 1, endIndex);
						sFileName.append(match(cl, substring, ftpdirection, ignoreagent, rightNow));
						if(newmask.length() - 1 > endIndex)
							sFileName.append(newmask.substring(endIndex + 1));
					}
					else if(startIndex == -1 && endIndex != -1) {
						// A ')' without '(' keeps the text before it and drops the ')' and
						// everything after it.
						String substring = newmask.substring(0, endIndex);
						sFileName.append(substring);
					}
					else if(startIndex != -1 && endIndex == -1) {
						// A '(' without ')' keeps the rest of the token literally, without
						// expanding keywords.
						String substring = newmask.substring(startIndex + 1);
						sFileName.append(substring);
					}
					else 
						sFileName.append(newmask);
				}
			}
		}
		// An empty result becomes null; otherwise ':' is replaced by '_' for file names but kept
		// for MIME subjects.
		fName = 
			sFileName.length() > 0 ? 
				isMimeSubject ? sFileName.toString() : sFileName.toString().replace(':', '_') : 
					null;
		sFileName = null;
		}
		return fName;
	}
	
	/***************************************************************************
	 * This function create the entire getDirLocation() based on the direction
	 * of operation eg. put or get. If the direction of operation is "get" then
	 *  the directory becomes <dir>/In/<tpName>[/<date>] or, when a protocol id
	 *  is set, <dir>/tmp/<protocolID>/<tpName>.
	 * @param putorget, the direction of the operation that is put or get.
	 * @return String directory,the location where the files needs to put or
	 * 			need to get from.
	 ***************************************************************************/
	public static String prepareSourceDir(FileGenHolder maskholder, String putorget, String direction)  throws Exception {
			String createDateDir = null;
			String sourceDir		= maskholder.getDirLocation();
		
			boolean inc_date = maskholder.getIncludeDateFolder();
			if(inc_date) createDateDir = "true";		
			else createDateDir = "false";		
			
			if (createDateDir == null || createDateDir.length() == 0)
				createDateDir = "true";

			String s = sourceDir;
			
			// since the * will appear at the end of the
			// directory location, we can get gid of it
			int indx = s.indexOf("*");
			// Cuts at the first '*', dropping it and everything after it.
			if (indx != -1)			
				s = s.substring(0, indx);		
			
			//lets remove the trailing slashes at the end
			indx = s.lastIndexOf("/");			
			String holder = s;
			if(indx > 0) {
				if(indx < s.length() - 1)		{}								
				else if(indx == s.length() - 1) {			
					holder = s.substring(0, indx);
				}	
			}
			sourceDir = holder;
			
			
			String tpName = maskholder.getTpName();
			if (tpName != null)
			   tpName = tpName.replace(' ', '_');

			// Reuses generate on a throwaway holder to build the date folder. "YYYY" expands to
			// the four-digit year, giving year-month-day with zero padding. This call takes the
			// shared lock and sleeps like any other.
			FileGenHolder newmask = new FileGenHolder();
			newmask.setMask("#(YYYY)-#(MM)-#(DD)");
			String date = generate(newmask, "true");

			// The comparison ignores case through toLowerCase; any value other than "get" takes
			// the put branch.
			if (putorget.toLowerCase().equals("get")) {
				 //sourceDir must be prepared for Get operation, ie, we need to change the 
				 //source directory to be tmp/protocolID/partnername
				 String protocolID = maskholder.getProtocolID();
				if(protocolID == null) {

					if ("true".equalsIgnoreCase(createDateDir))
						sourceDir =  sourceDir + "/In/" + tpName + "/" + date +	"/";
					else	
						sourceDir = sourceDir + "/In/" + tpName + "/";
				}			
				else{	
					// With a protocol ID set, the date folder setting has no effect.
					sourceDir = sourceDir + "/tmp/" + protocolID + "/" + tpName + "/";				
				}
			} else {
				
				// A null or empty direction counts as OUT; any value other than OUT, in any case,
				// gives In.
				if(direction == null || direction.length() < 1)
					direction = "OUT";
				
				String dir = "";
				if(direction.equalsIgnoreCase("OUT"))
					dir = "/Out/";
				else
					dir = "/In/";
							
				if ("true".equalsIgnoreCase(createDateDir))
					sourceDir =  sourceDir + dir + tpName + "/" + date + "/";
				else
					sourceDir = sourceDir + dir + tpName + "/";
			}
			// Paths are joined with '/' above and converted to the platform separator only here.
			// Example: base "/data/x", put, no direction, date folder off and partner "p q" give
			// "/data/x/Out/p_q/" before this step.
			char separator = File.separatorChar;
			String Directory = sourceDir.replace
				('/', separator);
			return Directory;
	}

	/**
	 * Expands one parenthesised field by matching keywords, case-insensitively, at the start of
	 * the remaining text. Each match appends its value and strips the keyword; from the first text
	 * that names no keyword on, the rest is appended as it is. The order of the checks decides
	 * between keywords that share a prefix.
	 */
	private static String match(FileGenHolder cl, String maskfield, String ftpdirection, boolean ignoreagent, Calendar rightNow) throws Exception{
		StringBuffer retStr = new StringBuffer();
		String mask = maskfield;
		boolean bfirsttime = true;

		while(mask.length() != 0) {
			// TpName is tested first. A null partner name adds nothing, but the keyword is still
			// consumed.
			if(!ignoreagent && mask.regionMatches(true, 0, TPNAME, 0, TPNAME.length())) {
				String tpName=cl.getTpName();
				if (tpName != null){
				tpName = tpName.replace(' ', '_');
				retStr.append(tpName);
				}
				if(bfirsttime)
					mask = mask.substring(TPNAME.length());
				else
					mask = mask.substring(TPNAME.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			// hostName expands to the holder's getMyName value, with spaces turned into '_'.
			if(!ignoreagent && mask.regionMatches(true, 0, HOST_NAME, 0, HOST_NAME.length())) {
				String hostName=cl.getMyName();
				if (hostName != null){
				hostName =  hostName.replace(' ', '_');
				retStr.append(hostName);
				}
				if(bfirsttime)
					mask = mask.substring(HOST_NAME.length());
				else
					mask = mask.substring(HOST_NAME.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, GUID, 0, GUID.length())) {
				// A fresh UUID is generated for each guid keyword, so two guid fields in one mask
				// differ.
				String guid = UUIDHexGenerator.newUUID();
				retStr.append(guid);
				if(bfirsttime)
					mask = mask.substring(GUID.length());
				else
					mask = mask.substring(GUID.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			// When ftpdirection is "false", this field is refused with an Exception; ReceiverID,
			// SenderID, DocID and "L" follow the same rule.
			if(!ignoreagent && mask.regionMatches(true, 0, TRANSACTION_NAME, 0, TRANSACTION_NAME.length())) {
				if (ftpdirection.equalsIgnoreCase("false"))
					throw new Exception("Transaction Name cannot be specified in the Mask for Get operation");
				// The value is appended as returned, so a null getter result appears as the text
				// "null".
				retStr.append(cl.getTxName());
				if(bfirsttime)
					mask = mask.substring(TRANSACTION_NAME.length());
				else
					mask = mask.substring(TRANSACTION_NAME.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, RECEIVER_ID, 0, RECEIVER_ID.length())) {
				if (ftpdirection.equalsIgnoreCase("false"))
					throw new Exception("Receiver ID cannot be specified in the Mask for Get operation");
				retStr.append(cl.getReceiverID());
				if(bfirsttime)
					mask = mask.substring(RECEIVER_ID.length());
				else
					mask = mask.substring(RECEIVER_ID.length(), mask.length());
				bfirsttime = false;
				continue;
			}			
			if(!ignoreagent && mask.regionMatches(true, 0, OPERATIONID, 0, OPERATIONID.length())) {
				retStr.append(cl.getOperationID());
				if(bfirsttime)
					mask = mask.substring(OPERATIONID.length());
				else
					mask = mask.substring(OPERATIONID.length(), mask.length());
				bfirsttime = false;
				continue;
			}			
			if(!ignoreagent && mask.regionMatches(true, 0, SENDER_ID, 0, SENDER_ID.length())) {
				if (ftpdirection.equalsIgnoreCase("false"))
					throw new Exception("Sender ID cannot be specified in the Mask for Get operation");
				retStr.append(cl.getSenderID());
				if(bfirsttime)
					mask = mask.substring(SENDER_ID.length());
				else
					mask = mask.substring(SENDER_ID.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, SENDER_QUAL, 0, SENDER_QUAL.length())) {
				retStr.append(cl.getSenderQual());
				mask = bfirsttime ? mask.substring(SENDER_QUAL.length()) : mask.substring(SENDER_QUAL.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, RECEIVER_QUAL, 0, RECEIVER_QUAL.length())) {
				retStr.append(cl.getReceiverQual());
				mask = bfirsttime ?
						mask.substring(RECEIVER_QUAL.length()) : mask.substring(RECEIVER_QUAL.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, INTERCHANGE_CNUM, 0, INTERCHANGE_CNUM.length())) {
				// InterchangeCtrlNum and InterchangeVerNum take their values from getAux1 and
				// getAux2.
				retStr.append(cl.getAux1());
				mask = bfirsttime ? mask.substring(INTERCHANGE_CNUM.length()) : mask.substring(INTERCHANGE_CNUM.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, INTERCHANGE_VNUM, 0, INTERCHANGE_VNUM.length())) {
				retStr.append(cl.getAux2());
				mask = bfirsttime ? mask.substring(INTERCHANGE_VNUM.length()) : mask.substring(INTERCHANGE_VNUM.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, DOC_ID, 0, DOC_ID.length())) {
				if (ftpdirection.equalsIgnoreCase("false"))
					throw new Exception("Document ID cannot be specified in the Mask for Get operation");
				String docID = cl.getDocID();
				if (docID != null){
				docID =  docID.replace(' ', '_');
				retStr.append(docID);
				}
				if(bfirsttime)
					mask = mask.substring(DOC_ID.length());
				else
					mask = mask.substring(DOC_ID.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			// Any remaining text beginning with 'L' or 'l' lands here, because no keyword tested
			// earlier starts with that letter.
			if(!ignoreagent && mask.regionMatches(true, 0, INTER_CHNGE, 0, INTER_CHNGE.length())) {
				if (ftpdirection.equalsIgnoreCase("false"))
					throw new Exception("Interchange cannot be specified in the Mask for Get operation");
				// The width starts at 1 and grows by one per 'L' consumed, so "LLL" gives 4. A
				// value no longer than the width is left-padded with zeros to it, so "LLL" with
				// "42" gives "0042"; a longer value is appended whole.
				int intChLen = 1;
				while(mask.regionMatches(true, 0, INTER_CHNGE, 0, INTER_CHNGE.length())) {
					if(bfirsttime)
						mask = mask.substring(INTER_CHNGE.length());
					else
						mask = mask.substring(INTER_CHNGE.length(), mask.length());
					intChLen++;
				}
				String intCh = cl.getIntChg();
				if(intChLen < intCh.length()) {
					retStr.append(intCh);
				}
				else {
					if(intCh.length() <= intChLen) {
						int leading_zeros = intChLen - intCh.length();
							for(int i = 0; i < leading_zeros; i++)
								retStr.append("0");
						retStr.append(intCh);			
					}
				}
				continue;
			}
			// DDD is tested before DD, so three D's give the day of year padded to three digits (5
			// gives "005") rather than the day of month followed by "D".
			if(!ignoreagent && mask.regionMatches(true, 0, DAY_OF_YEAR, 0, DAY_OF_YEAR.length())) {
				int day_of_year = rightNow.get(Calendar.DAY_OF_YEAR);
				String day_year = String.valueOf(day_of_year);
				if(day_year.length() == 1) {
					retStr.append("00");
					retStr.append(day_year);
				} 
				else if(day_year.length() == 2) {
					retStr.append("0");
					retStr.append(day_year);
				}
				else
					retStr.append(day_year);
				
				if(bfirsttime)
					mask = mask.substring(DAY_OF_YEAR.length());
				else
					mask = mask.substring(DAY_OF_YEAR.length(), mask.length());	
				bfirsttime = false;
				continue;
			}
			// Consumes YY or JJ pairs in any mix. A four-digit year is written whole only when
			// exactly two pairs, four letters, were consumed; otherwise only its last two digits
			// are written, so a single YY gives the two-digit year.
			if(!ignoreagent && (mask.regionMatches(true, 0, YEAR1, 0, YEAR1.length()) || mask.regionMatches(true, 0, YEAR2, 0, YEAR1.length()))) {
				int yr = rightNow.get(Calendar.YEAR);
				String year = String.valueOf(yr);
				int yrLen = 0;
				while(mask.regionMatches(true, 0, YEAR1, 0, YEAR1.length()) || mask.regionMatches(true, 0, YEAR2, 0, YEAR2.length())) {
				if(bfirsttime)
					mask = mask.substring(YEAR1.length());
				else
					mask = mask.substring(YEAR1.length(), mask.length());
				yrLen++;
				}
				int finalLen = YEAR1.length() * yrLen;
				if(year.length() == 1) {
					retStr.append("0");
					retStr.append(year);
				}
				else if(year.length() == 4) {
					if(finalLen == year.length()) 
						retStr.append(year);
					else
						retStr.append(year.substring(2));
				}
				else
					retStr.append(year);
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, MONTH, 0, MONTH.length())) {
				// Calendar months are zero-based, hence the +1; the result is padded to two
				// digits.
				int mn = rightNow.get(Calendar.MONTH);
				mn =  mn + 1;
				String month = String.valueOf(mn);
				if(month.length() == 2) {					
					retStr.append(month);
				}
				else {
					retStr.append("0");
					retStr.append(month);
				}
				if(bfirsttime)
					mask = mask.substring(MONTH.length());
				else
					mask = mask.substring(MONTH.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && (mask.regionMatches(true, 0, DAY_OF_MONTH1, 0, DAY_OF_MONTH1.length()) || mask.regionMatches(true, 0, DAY_OF_MONTH2, 0, DAY_OF_MONTH2.length()))) {
				// DD and TT both give the day of month padded to two digits.
				int day_mn = rightNow.get(Calendar.DAY_OF_MONTH);
				String day_month = String.valueOf(day_mn);
				if(day_month.length() == 2) {
					retStr.append(day_month);
				}
				else {
					retStr.append("0");
					retStr.append(day_month);
				}	
				if(bfirsttime)
					mask = mask.substring(DAY_OF_MONTH1.length());
				else
					mask = mask.substring(DAY_OF_MONTH1.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, HOUR_OF_DAY, 0, HOUR_OF_DAY.length())) {
				int hd = rightNow.get(Calendar.HOUR_OF_DAY);
				String hour = String.valueOf(hd);
				if(hour.length() == 2) {
					retStr.append(hour);
				}
				else {
					retStr.append("0");
					retStr.append(hour);
				}	
				if(bfirsttime)
					mask = mask.substring(HOUR_OF_DAY.length());
				else
					mask = mask.substring(HOUR_OF_DAY.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			// MI and MN both give the minute padded to two digits.
			if(!ignoreagent && (mask.regionMatches(true, 0, MINUTE1, 0, MINUTE1.length()) || mask.regionMatches(true, 0, MINUTE2, 0, MINUTE2.length()))) {
				int min = rightNow.get(Calendar.MINUTE);
				String minute = String.valueOf(min);
				if(minute.length() == 2) 
					retStr.append(minute);
				else {
					retStr.append("0");
					retStr.append(minute);
				}
				if(bfirsttime)
					mask = mask.substring(MINUTE1.length());
				else
					mask = mask.substring(MINUTE1.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, SECONDS, 0, SECONDS.length())) {
				int sec = rightNow.get(Calendar.SECOND);
				String second = String.valueOf(sec);
				if(second.length() == 2) {
					retStr.append(second);
				}
				else {
					retStr.append("0");
					retStr.append(second);
				}	
				if(bfirsttime)
					mask = mask.substring(SECONDS.length());
				else
					mask = mask.substring(SECONDS.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			if(!ignoreagent && mask.regionMatches(true, 0, HUNDREDTH_OF_SECOND, 0, HUNDREDTH_OF_SECOND.length())) {
				// Writes Calendar milliseconds, 0 to 999, padded to three digits, so 7 gives
				// "007".
				int ms = rightNow.get(Calendar.MILLISECOND);
				String milli_sec =  String.valueOf(ms);
				if(milli_sec.length() == 3) 
					retStr.append(milli_sec);
				else if(milli_sec.length() == 2) 
					retStr.append("0" + milli_sec);
				else if(milli_sec.length() == 1) 
					retStr.append("00" + milli_sec);
				if(bfirsttime)
					mask = mask.substring(HUNDREDTH_OF_SECOND.length());
				else
					mask = mask.substring(HUNDREDTH_OF_SECOND.length(), mask.length());
				bfirsttime = false;
				continue;
			}
			// Text that names no keyword is kept as it is.
			retStr.append(mask);
			break;
		}
		return retStr.toString();
	}


}
