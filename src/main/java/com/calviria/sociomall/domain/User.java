/*
 * Bean for a user profile whose fields are set one at a time through setters. The nested Gender
 * enum turns the server's gender text into a constant through getGenderByType. timeZone is this
 * package's TimeZone, not java.util.TimeZone. birthDate is a mutable java.util.Date, and the
 * getter returns the same object the setter stored, so changing it changes the profile.
 */
package com.calviria.sociomall.domain;

import java.util.Date;

/**
 * Profile of the signed-in user as sent by the server. Every field may be null.
 */
public class User {

    public enum Gender {
        MALE, FEMALE;

        /**
         * Maps the server's gender text to a Gender: "1" is MALE, "2" is FEMALE, and the enum
         * names match in any case. Anything else gives null.
         */
        public static Gender getGenderByType(String type) {
            // The literal-first equals calls let a null type fall through both tests to null
            // instead of throwing. For example, "male", "MALE" and "1" all give MALE, while "0" or
            // "m" give null.
            if ("1".equals(type) || MALE.name().equalsIgnoreCase(type)) {
                return MALE;
            }
            if ("2".equals(type) || FEMALE.name().equalsIgnoreCase(type)) {
                return FEMALE;
            }
            return null;
        }
    }

    private String country, userMobileNumber, address, city, zipCode, userPage;
    /**
     * This is a primitive, so it reads false, not null, when it was never set.
     */
    private boolean oldAppStoreUser;
    private Gender gender;
    private Date birthDate;
    private TimeZone timeZone;

    public User() {}

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isOldAppStoreUser() {
        return oldAppStoreUser;
    }

    public void setOldAppStoreUser(boolean oldAppStoreUser) {
        this.oldAppStoreUser = oldAppStoreUser;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getUserMobileNumber() {
        return userMobileNumber;
    }

    public void setUserMobileNumber(String userMobileNumber) {
        this.userMobileNumber = userMobileNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getUserPage() {
        return userPage;
    }

    public void setUserPage(String userPage) {
        this.userPage = userPage;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
