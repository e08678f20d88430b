/*
 * Keeps one contact's type, first and last name, and four reachability strings (email, fax, pager,
 * phone) in mutable fields, each read and written through its own getter and setter with no
 * checks, so any of them may be null or empty.
 */
package com.tibco.ax.fw.cfg.api;

/**
 * Plain data holder for one business contact of a participant.
 */
public class Contact {

    /**
     * The fields have package access, so code in com.tibco.ax.fw.cfg.api can change them without
     * the setters; all start as null.
     */
    ContactType type;
    String firstName;
    String lastName;
    String email;
    String fax;
    String pager;
    String phone;

    public ContactType getType() {
        return type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
