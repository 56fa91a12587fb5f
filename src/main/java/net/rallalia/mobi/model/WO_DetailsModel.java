/*
 * Mirrors the JSON of one work-order response and is read-only after parsing. Data groups the
 * identity and text fields, label/value detail rows, the scheduled site time, a parts list, the
 * signature and six int flags. Nothing here checks the flags: any integer the server sends is kept
 * as it is.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Full record of one work order: description, detail rows, parts, sign-on/off and invoice flags.
 * The flags are 1 for yes and 0 for no.
 */
public class WO_DetailsModel {

    private Integer code;
    private Data data;

    public Integer getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private String id;
        private String description;
        /**
         * Both lists are null, not empty, when the JSON has no such key, so callers must check
         * before iterating.
         */
        private List<Detail> details;
        private Scheduled scheduled;
        private List<Part> parts;
        private String signature;
        /**
         * Primitive ints, unlike the boxed ids in the other models, so a flag missing from the
         * JSON reads as 0, the same as no.
         */
        private int invoiceAdded;
        private int readyToInvoice;
        private int techSignedOn;
        private int techSignedOff;
        private int allowTechSignOn;
        private int allowTechSignOff;
        /**
         * Kept as a String, so leading zeros and non-digit characters pass through parsing
         * unchanged.
         */
        private String techlinkCallNumber;

        public String getId() {
            return id;
        }

        /**
         * HTML text.
         */
        public String getDescription() {
            return description;
        }

        public List<Detail> getDetails() {
            return details;
        }

        public Scheduled getScheduled() {
            return scheduled;
        }

        public List<Part> getParts() {
            return parts;
        }

        /**
         * Name of the person who signed, or empty.
         */
        public String getSignature() {
            return signature;
        }

        public int getInvoiceAdded() {
            return invoiceAdded;
        }

        public int getReadyToInvoice() {
            return readyToInvoice;
        }

        public int getTechSignedOn() {
            return techSignedOn;
        }

        public int getTechSignedOff() {
            return techSignedOff;
        }

        public int getAllowTechSignOn() {
            return allowTechSignOn;
        }

        public int getAllowTechSignOff() {
            return allowTechSignOff;
        }

        public String getTechlinkCallNumber() {
            return techlinkCallNumber;
        }

        /**
         * One free-form text pair; the rows keep the order of the JSON array.
         */
        public static class Detail {

            private String label;
            private String value;

            public String getLabel() {
                return label;
            }

            public String getValue() {
                return value;
            }
        }

        public static class Scheduled {

            private String siteTime;

            /**
             * As "yyyy-MM-dd HH:mm:ss z", in the site's zone.
             */
            public String getSiteTime() {
                return siteTime;
            }
        }

        /**
         * Every part field is plain text, and status is a String rather than an enum, so a status
         * value not seen before still parses without error.
         */
        public static class Part {

            private String mfg;
            private String depot;
            private String status;

            public String getMfg() {
                return mfg;
            }

            public String getDepot() {
                return depot;
            }

            public String getStatus() {
                return status;
            }
        }
    }
}
