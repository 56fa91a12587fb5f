/*
 * Mutable holder for a selected work order id and site id; both stay null until their setters are
 * called.
 */
package net.rallalia.mobi.model;

public class SelectedIdModel {
    String workorderId;

    String SiteId;

    public String getWorkorderId() {
        return workorderId;
    }

    public void setWorkorderId(String workorderId) {
        this.workorderId = workorderId;
    }

    public String getSiteId() {
        return SiteId;
    }

    public void setSiteId(String siteId) {
        SiteId = siteId;
    }
    
    
}
