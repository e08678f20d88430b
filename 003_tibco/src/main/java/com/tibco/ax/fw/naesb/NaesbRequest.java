package com.tibco.ax.fw.naesb;

import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.naesb.util.NaesbErrorObject;

import java.io.Serializable;
import java.util.HashMap;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * Message representation class for NAESB, contains certain header data and one input data object.
 */
public class NaesbRequest implements INaesbMessageObject, Serializable{
	HashMap headers;
	String from, to, version, receiptDespositionTo, receiptReportType; 
	String inputFormat, refnum, receiptSecSelection;    
	boolean receiptSignRequired;
	String receiptMicalg;
	boolean isDecryptionError;
	String time_c, time_c_qual;
	/**
	 * inputData is transient, so a deserialized request has it null, and validate then fails with
	 * NAESB_MISSING_INPUT_DATA.
	 */
	transient NaesbRequestInputData inputData;
	boolean pgpRequired;
	HashMap errorInfo;
	
	public NaesbRequest() {}
	
	/**
	 * Accepts only multipart/form-data, matched case-insensitively. Any other type, or a
	 * non-multipart type, throws the same NASEB_REQUEST_INVALID_CONTENTTYPE error.
	 */
	public NaesbRequest(String contentTypeString) throws Exception{
	    ContentType contentType = new ContentType(contentTypeString);
	    String primary = contentType.getPrimaryType();
	    if(primary != null && primary.equalsIgnoreCase("multipart")) {
	      String sub = contentType.getSubType();
	      if(sub != null && sub.equalsIgnoreCase("form-data")) return; 
	      throw new ParseException(ErrorMessageFormatter.format("NASEB_REQUEST_INVALID_CONTENTTYPE"));
	    }
	    throw new ParseException(ErrorMessageFormatter.format("NASEB_REQUEST_INVALID_CONTENTTYPE"));
	}

	@Override
	public void setDataElement(MimeBodyPart bodyPart) throws Exception{
		Object content = bodyPart.getContent();
		// Only the first content-disposition header is used. Element 1 of the extracted values is
		// taken as the element name and element 2 as the filename.
		String[] disposition = bodyPart.getHeader("content-disposition");
		if(disposition == null)
			throw new ParseException(ErrorMessageFormatter.format("NASEB_INVALID_DATAELEMENT_VALUE", "content-disposition"));
		String[] dispositionValues = null;
		if(disposition != null) 
	       dispositionValues = NaesbMimeReader.extractDispositionInfo(disposition[0]);
		// for "input-data" element, create NaesbRequestInputData object 
	    if(dispositionValues[1].equalsIgnoreCase("input-data")) 
	    {
	      if(!(content instanceof MimeMultipart)) 
	        throw new ParseException(ErrorMessageFormatter.format("NASEB_REQUEST_INPUTDATA_MULTIPART_REQUESTED"));
	      // The constructor rejects anything but multipart/encrypted with protocol
	      // application/pgp-encrypted, before any nested part is read.
	      inputData = new NaesbRequestInputData(bodyPart);
	      inputData.setFilename(dispositionValues[2]);
	      // xform fills the object from the nested parts, and its return value replaces inputData.
	      inputData = (NaesbRequestInputData)NaesbMimeReader.xform((MimeMultipart)content, inputData);
	    } 
	    else 
	    {
	    	// Every element other than input-data must have String content. Names not listed below
	    	// are accepted and ignored.
	    	if(!(content instanceof String)) 
	    		throw new ParseException(ErrorMessageFormatter.format("NASEB_INVALID_DATAELEMENT_VALUE", dispositionValues[1]));
	        if(dispositionValues[1].equalsIgnoreCase("from")) 
	        	from = (String)content;
	        else if(dispositionValues[1].equalsIgnoreCase("to")) 
	        	to = (String)content;
	        else if(dispositionValues[1].equalsIgnoreCase("version")) 
	        	version = (String)content;
	        else if(dispositionValues[1].equalsIgnoreCase("receipt-disposition-to")) 
	        	receiptDespositionTo = (String)content;
	        else if(dispositionValues[1].equalsIgnoreCase("receipt-report-type")) 
	        	receiptReportType = (String)content;
	        else if(dispositionValues[1].equalsIgnoreCase("input-format")) 
	        	inputFormat = (String)content;
	        else if(dispositionValues[1].equalsIgnoreCase("refnum")) 
	        	refnum = (String)content;
			else if(dispositionValues[1].equalsIgnoreCase("receipt-security-selection")) 
			{
				receiptSecSelection = (String)content;
				int index = 0;
				// Substring match anywhere in the value. A value without this text leaves
				// receiptSignRequired at its prior value (false by default).
				if((index=receiptSecSelection.indexOf("signed-receipt-protocol=required,pgp-signature")) >= 0)
				{
					receiptSignRequired = true;
				}
				if((index = receiptSecSelection.indexOf("signed-receipt-micalg=required,")) >= 0)
				{
					// 31 is the length of "signed-receipt-micalg=required,". Everything after it
					// up to the end of the string becomes the algorithm, e.g. "...required,sha1"
					// gives "SHA1" and "...required,unknown" gives "SHA1".
					String micAlg = receiptSecSelection.substring(index+31);
					receiptMicalg = (!micAlg.equals("unknown"))?micAlg.toUpperCase():"SHA1";
				}
			}
    	}
	}

	@Override
	public String getFromID() {
		return from;
	}

	/**
	 * Sets your ID as sender of the message
	 * @param from
	 */
	public void setFromID(String from) {
		this.from = from;
	}

	@Override
	public String getToID() {
		return to;
	}
	/**
	 * Sets ID of the receiver of message
	 * @param to
	 */
	public void setToID(String to) {
		this.to = to;
	}
	/**
	 * Returns NAESB msg version.
	 * @return version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * Sets version of NAESB msg
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Returns URI describing where the receipt should be sent
	 * @return receiptDespositionTo
	 */
	public String getReceiptDespositionTo() {
		return receiptDespositionTo;
	}
	/**
	 * Sets URI for sending back receipt 
	 * @param receiptDespositionTo
	 */
	public void setReceiptDespositionTo(String receiptDespositionTo) {
		this.receiptDespositionTo = receiptDespositionTo;
	}
	/**
	 * Returns type of report.
	 * @return reportType
	 */
	public String getReceiptReportType() {
		return receiptReportType;
	}
	/**
	 * Sets type of report.
	 * @param receiptReportType
	 */
	public void setReceiptReportType(String receiptReportType) {
		this.receiptReportType = receiptReportType;
	}
	/**
	 * Format of plain message from which NAESB parses the data
	 * @return inputFormat
	 */
	public String getInputFormat() {
		return inputFormat;
	}
	/**
	 * Specify the format of the message in which the data you are using to parse to NAESB
	 * @param inputFormat
	 */
	public void setInputFormat(String inputFormat) {
		this.inputFormat = inputFormat;
	}

	@Override
	public INaesbInputDataObject getInputData() {
		return inputData;
	}


	/**
	 * Sets the InputData that containes actual data in Mime format
	 * @param inputData
	 */
	public void setInputData(NaesbRequestInputData inputData) {
		this.inputData = inputData;
	}
	
	@Override
	public String getMessageType() {
	    return  "request_message";
	}

	@Override
	public String getTime_c() {
		return time_c;
	}

	@Override
	public void setTime_c(String time_c) {
		this.time_c = time_c;
	}

	@Override
	public String getTime_c_qual() {
		return time_c_qual;
	}

	@Override
	public void setTime_c_qual(String time_c_qual) {
		this.time_c_qual = time_c_qual;
	}

	@Override
	public HashMap getErrorInfo() {
		return errorInfo;
	}

	@Override
	public void setErrorInfo(HashMap errorInfo) {
		this.errorInfo = errorInfo;
	}
	/**
	 * Method to check if decryption error from received message
	 * @return true if decryption error
	 */
	@Override
	public boolean isDecryptionError() {
		return isDecryptionError;
	}
	/**
	 * Set to true if decryption error occured
	 * @param isDecryptionError
	 */
	@Override
	public void setDecryptionError(boolean isDecryptionError) {
		this.isDecryptionError = isDecryptionError;
	}
	/**
	 * Returns supposed sender of the message
	 * @return from
	 */
	public String getFrom() {
		return from;
	}
	/**
	 * Sets sender of the message
	 * @param from
	 */
	public void setFrom(String from) {
		this.from = from;
	}
	/**
	 * Returns supposed receiver of the message
	 * @return to
	 */
	public String getTo() {
		return to;
	}
	/**
	 * Sets receiver of the message
	 * @param to
	 */
	public void setTo(String to) {
		this.to = to;
	}
	/**
	 * Returns ref number of the message
	 * @return refnum
	 */
	public String getRefnum() {
		return refnum;
	}
	/**
	 * Set ref number of the message
	 * @param refnum
	 */
	public void setRefnum(String refnum) {
		this.refnum = refnum;
	}
	/**
	 * Returns actual string value of receipt security selection
	 * @return receiptSecSelection
	 */
	public String getReceiptSecSelection() {
		return receiptSecSelection;
	}
	/**
	 * Set the receipt security string
	 * @param receiptSecSelection
	 */
	public void setReceiptSecSelection(String receiptSecSelection) {
		this.receiptSecSelection = receiptSecSelection;
	}
	/**
	 * Returns MIC algorithm requested with this message
	 * @return receiptMicalg
	 */
	public String getReceiptMicalg() {
		return receiptMicalg;
	}
	/**
	 * Sets MIC algorithm with ex. "SHA-1"
	 * @param receiptMicalg
	 */
	public void setReceiptMicalg(String receiptMicalg) {
		this.receiptMicalg = receiptMicalg;
	}
	/**
	 * Returns true if sign is required for this request
	 * @return receiptSignRequired
	 */
	@Override
	public boolean isReceiptSignRequired() {
		return receiptSignRequired;
	}
	/**
	 * Set true if signature is required for this request
	 * @param receiptSignRequired
	 */
	public void setReceiptSignRequired(boolean receiptSignRequired) {
		this.receiptSignRequired = receiptSignRequired;
	}
	/**
	 * Returns if PGP encryption is needed, true if inputData is encrypted, false if otherwise
	 * @return pgpRequired
	 */
	@Override
	public boolean isPgpRequired() {
		return pgpRequired;
	}
	/**
	 * Checks that the required elements of the request are present and valid
	 */
	@Override
	public void validate() throws Exception{
		// pgpRequired is derived only here, so isPgpRequired returns false until validate has run.
		if(inputData != null && inputData.isEncrypted()) 
			pgpRequired = true;
	    // Checks run in this order and stop at the first failure, so the reported EEDM code is
	    // that of the first missing or invalid element.
	    if(from == null) 
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_MISSING_FROM"), 
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM100"));
	    if(to == null) 
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_MISSING_TO"), 
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM100"));
	    // The null check must stay before the equals call below, which would otherwise throw
	    // NullPointerException.
	    if(inputFormat == null)
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_MISSING_INPUT_FORMAT"), 
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM102"));
	    // Case-sensitive: "x12" is rejected with EEDM107.
	    if(!(inputFormat.equals("X12"))) 
	      throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_INVALID_INPUT_FORMAT", inputFormat,"X12","NAESB request"), 
	    		  "UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM107"));
	    if(this.inputData == null) 
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_MISSING_INPUT_DATA", "NAESB Request."),
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM103"));
	    if(this.version == null) 
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_MISSING_VERSION", "NAESB Request."), 
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM111"));
	    try 
	    {
	    	// The version only needs to parse as a double, e.g. "1.9" passes and "v1.9" fails with
	    	// EEDM110. The value itself is not compared to anything.
	    	Double.parseDouble(this.version);	
		}
	    catch (NumberFormatException nfe)
	    {
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_INVALID_VERSION"),
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM110"));			
		}
	    // receiptDespositionTo and receiptReportType are only checked for presence, not for
	    // content.
	    if(this.receiptDespositionTo == null) 
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_MISSING_RECEIPT_DISP_TO", "NAESB Request."),
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM114"));
	    if(this.receiptReportType == null) 
	    	throw NaesbErrorObject.createException(ErrorMessageFormatter.format("NAESB_MISSING_RECEIPT_REPORT_TYPE","NAESB Request."),
	    			"UNPACKAGE_MSG", "500", ErrorMessageFormatter.format("EEDM116"));
	 }
}
