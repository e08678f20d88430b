package com.tibco.ax.fw.util.deployreport;

/**
 * <p>Java class for InterAdvanceSettingsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="InterAdvanceSettingsType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="DMZSettings" type="{}IASDMZSettingsType"/>
 * &lt;element name="InteriorSettings" type="{}IASInteriorSettingsType"/>
 * &lt;/sequence>
 * &lt;attribute name="DisplayName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class InterAdvanceSettingsType {

	/**
	 * The DMZ and interior sides use different types, IASDMZSettingsType and
	 * IASInteriorSettingsType, unlike InterCommunicationSettingsType, where both sides share one
	 * type.
	 */
	protected IASDMZSettingsType dmzSettings;
	protected IASInteriorSettingsType interiorSettings;
	/**
	 * Required by the schema, not enforced here.
	 */
	protected String displayName;

	/**
	 * Gets the value of the dmzSettings property.
	 * 
	 * @return possible object is {@link IASDMZSettingsType }
	 * 
	 */
	public IASDMZSettingsType getDMZSettings() {
		// May be null when never set; both children start null.
		return dmzSettings;
	}

	/**
	 * Sets the value of the dmzSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link IASDMZSettingsType }
	 * 
	 */
	public void setDMZSettings(IASDMZSettingsType value) {
		// Stores the reference as given, so edits to the passed object show up here.
		this.dmzSettings = value;
	}

	/**
	 * Gets the value of the interiorSettings property.
	 * 
	 * @return possible object is {@link IASInteriorSettingsType }
	 * 
	 */
	public IASInteriorSettingsType getInteriorSettings() {
		return interiorSettings;
	}

	/**
	 * Sets the value of the interiorSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link IASInteriorSettingsType }
	 * 
	 */
	public void setInteriorSettings(IASInteriorSettingsType value) {
		this.interiorSettings = value;
	}

	/**
	 * Gets the value of the displayName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the value of the displayName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDisplayName(String value) {
		this.displayName = value;
	}

}
