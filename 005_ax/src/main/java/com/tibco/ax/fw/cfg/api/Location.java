/*
 * Holds a location's name, three address lines, city, state, zip, country and contact details
 * (phone, fax, email, web URL) as plain strings. Each value is null until it is set, and nothing
 * is checked or normalized.
 */
package com.tibco.ax.fw.cfg.api;

/**
 * Plain data holder for one business location of a participant.
 */
public class Location {

    /**
     * The fields are package-private, so classes in this package can read and write them directly,
     * bypassing the accessors. locationName has a getter but no setter, so outside reflection it
     * can only be assigned that way.
     */
    String locationName;
    /**
     * The three free-form street lines are kept in order, and any of them may be null or empty.
     */
    String address1;
    String address2;
    String address3;
    String city;
    String state;
    String zip;
    String country;
    String phone;
    String fax;
    String email;
    String webUrl;

    public String getLocationName() {
        return locationName;
    }

    public String getAddress1() {
        return address1;
    }

    /**
     * Each setter stores the value exactly as given, null or blank included, with no trimming or
     * validation.
     */
    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
