package com.tibco.ax.fw.caqh.mime;

import com.tibco.ax.fw.caqh.mime.util.CAQHException;

import java.io.Serializable;

import javax.mail.internet.MimeBodyPart;

/**
 * Because this extends Serializable, implementing classes must mark fields that cannot or should
 * not be serialized, such as streams, as transient.
 */
public interface ICAQHMimeObject extends Serializable {

    /**
     * To be used to add DataElements to the object 
     * @param bodyPart data element to add
     */
    void setDataElement(MimeBodyPart bodyPart) throws Exception;

    /**
     * To be used to performing validation on message object based on certain criterion
     */
    void validate() throws Exception;

    /**
     * To get caqh exception created after validate 
     * @return exception object
     */
    CAQHException getException();

    /**
     * To get information whether user if authorized or not
     * @return true if user is authorized , otherwise false
     */
    boolean isAuthorized();
}
