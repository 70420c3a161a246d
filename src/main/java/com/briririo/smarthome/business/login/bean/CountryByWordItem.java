/*
 * Groups countries under one heading letter and orders the groups by that letter, so sorting a
 * list of groups gives alphabetical sections.
 */
package com.briririo.smarthome.business.login.bean;

import java.util.List;

/**
 * The countries whose name starts with one letter, ordered by that letter.
 */
public class CountryByWordItem implements Comparable<CountryByWordItem> {

    private String word;
    private List<CountryInfo> countryInfos;

    public CountryByWordItem(String word, List<CountryInfo> countryInfos) {
        this.word = word;
        this.countryInfos = countryInfos;
    }

    public String getWord() {
        return word;
    }

    public List<CountryInfo> getCountryInfos() {
        return countryInfos;
    }

    @Override
    public int compareTo(CountryByWordItem other) {
        // Plain String order, which is case-sensitive: "a" sorts after "Z", and a null word
        // throws.
        return word.compareTo(other.word);
    }
}
