package com.briririo.smarthome.business.login.bean;

/**
 * The server's answer for the current country: the country itself and the version of the country list.
 */
public class GlobalInfo {

    private CountryInfo country;
    private String version;

    public CountryInfo getCountry() {
        return country;
    }

    public String getVersion() {
        return version;
    }
}
