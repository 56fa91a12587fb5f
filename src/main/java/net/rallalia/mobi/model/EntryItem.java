/*
 * A list row that is always an entry and never a section header, carrying either appointment text,
 * time and location, or a work order record. Each constructor fills only its own fields and the
 * rest keep Java defaults. As a result docId, docType and workOrderData may be null, and position
 * is 0 unless it is passed in.
 */
package net.rallalia.mobi.model;

public class EntryItem implements Items {

    public String docId;
    public String appointmentDetail;
    public String time;
    public String location;
    /**
     * Only the five-argument constructor that takes a DocType sets this field; every other
     * constructor leaves it null.
     */
    public DocType docType;
    public int position;
    public WorkOrderModel.Datum workOrderData;

    public EntryItem(String appointmentDetail, String time, String location) {
        this.appointmentDetail = appointmentDetail;
        this.time = time;
        this.location = location;
    }

    public EntryItem(String appointmentDetail, String time, String location, int position) {
        this.appointmentDetail = appointmentDetail;
        this.time = time;
        this.location = location;
        this.position = position;
    }

    public EntryItem(String docId, String appointmentDetail, String time, String location) {
        this.docId = docId;
        this.appointmentDetail = appointmentDetail;
        this.time = time;
        this.location = location;
    }

    public EntryItem(String docId, String appointmentDetail, String time, String location, int position) {
        this.docId = docId;
        this.appointmentDetail = appointmentDetail;
        this.time = time;
        this.location = location;
        this.position = position;
    }

    public EntryItem(String docId, String appointmentDetail, String time, String location, DocType docType) {
        this.docId = docId;
        this.appointmentDetail = appointmentDetail;
        this.time = time;
        this.location = location;
        this.docType = docType;
    }

    /**
     * Leaves all text fields null, so callers using this form read the row's data from
     * workOrderData.
     */
    public EntryItem(WorkOrderModel.Datum workOrderData) {
        this.workOrderData = workOrderData;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    public enum DocType {
        REQUIRED, INSTALLER, COMPLETED
    }
}
