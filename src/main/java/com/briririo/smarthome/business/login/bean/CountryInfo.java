package com.briririo.smarthome.business.login.bean;

import java.io.Serializable;

/**
 * One country of the region list: id is the country code, cd the dialling code, nm the shown name.
 * yinpinName holds the pinyin of nm, set when the list is grouped in zh_CN.
 */
public class CountryInfo implements Serializable, Comparable<CountryInfo> {

    private String id;
    private String cd;
    private String nm;
    private String yinpinName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getNm() {
        return nm;
    }

    public String getYinpinName() {
        return yinpinName;
    }

    public void setYinpinName(String yinpinName) {
        this.yinpinName = yinpinName;
    }

    @Override
    public int compareTo(CountryInfo other) {
        return nm.compareTo(other.nm);
    }
}
