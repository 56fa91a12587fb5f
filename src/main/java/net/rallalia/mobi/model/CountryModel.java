/*
 * Plain holder for a country's id and name. Both are strings with a getter and a setter each, so
 * rows can be built in code.
 */
package net.rallalia.mobi.model;

/**
 * One row of the country table.
 */
public class CountryModel {

    private String countryId;
    private String countryName;

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
