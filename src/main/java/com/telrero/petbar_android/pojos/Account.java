/*
 * A plain holder with one getter and one setter per field and no checks. Each field stays null
 * until its own setter is called, so the fields can be filled one at a time and any of them may
 * still be missing.
 */
package com.telrero.petbar_android.pojos;

/**
 * The account details of a master profile, as parsed by ApiHandler.parseAccount.
 */
public class Account {
    private String email;
    private String phone;
    private String country;
    private String state;
    private String postcode;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }
}
