/*
 * A list row that is never a section header, holding either three lines of job text or an
 * available-jobs record. Whichever constructor is not used leaves its fields null.
 */
package net.rallalia.mobi.model;

public class EntryItemJobs implements Items {

    public String detail;
    public String subDetailOne;
    public String subDetailTwo;
    public AvailableJobsModel.Datum availableJobs;

    public EntryItemJobs(String detail, String subDetailOne, String subDetailTwo) {
        this.detail = detail;
        this.subDetailOne = subDetailOne;
        this.subDetailTwo = subDetailTwo;
    }

    public EntryItemJobs(AvailableJobsModel.Datum availableJobs) {
        this.availableJobs = availableJobs;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
