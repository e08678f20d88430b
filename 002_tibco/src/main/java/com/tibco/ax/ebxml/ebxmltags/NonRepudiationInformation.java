package com.tibco.ax.ebxml.ebxmltags;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS}MessagePartNRInformation" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "messagePartNRInformation" })
@XmlRootElement(name = "NonRepudiationInformation", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS")
public class NonRepudiationInformation implements java.io.Serializable {

	// The schema requires at least one item. required=true only records that and nothing here
	// enforces it, so an empty list is possible. Fields, not accessors, are bound, and there is no
	// setter.
	@XmlElement(name = "MessagePartNRInformation", namespace = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS", required = true)
	protected List<MessagePartNRInformation> messagePartNRInformation;

	/**
	 * Gets the value of the messagePartNRInformation property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the messagePartNRInformation property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMessagePartNRInformation().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link MessagePartNRInformation } 
	 * 
	 * @return list of {@link MessagePartNRInformation }
	 */
	public List<MessagePartNRInformation> getMessagePartNRInformation() {
		// The list is created on first call, so inside the class the field can still be null.
		// Callers always get a non-null list and may change it in place.
		if (messagePartNRInformation == null) {
			messagePartNRInformation = new ArrayList<MessagePartNRInformation>();
		}
		return messagePartNRInformation;
	}

}
