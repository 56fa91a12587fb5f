/*
 * Holds a state's id and name with the id of its country. id and name have getters and setters;
 * countryId has a setter only.
 */
package net.rallalia.mobi.model;

/**
 * One row of the states table, with the id of its country.
 */
public class StateModel {

    private String stateId;
    private String stateName;
    private String countryId;

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }
}
