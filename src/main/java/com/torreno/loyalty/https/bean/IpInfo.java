/*
 * IP details that LocalActivity joins into its text view: the address, then the country and city.
 */
package com.torreno.loyalty.https.bean;

public class IpInfo {
    private String addressIp;
    private String country;
    private String city;

    public String getAddressIp() {
        return addressIp;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }
}
