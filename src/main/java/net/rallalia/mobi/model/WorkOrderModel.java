/*
 * Maps a list response of work orders: a code and a list of Datum entries, each with ids, status,
 * allotted hours, a Scheduled pair of times and a LastModified group. Every time stays a string
 * and nothing here parses or compares times.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Summary list of work orders: status, site, schedule and when each part last changed.
 */
public class WorkOrderModel {

    private Integer code;
    /**
     * Null, not an empty list, when the response has no data key.
     */
    private List<Datum> data;

    public Integer getCode() {
        return code;
    }

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        private String id;
        private String siteId;
        private String status;
        /**
         * Boxed Double, so it is null when the server omits it, and unboxing it to a double then
         * throws NullPointerException.
         */
        private Double allottedHours;
        private Scheduled scheduled;
        private LastModified lastModified;

        public String getId() {
            return id;
        }

        public String getSiteId() {
            return siteId;
        }

        public String getStatus() {
            return status;
        }

        public Double getAllottedHours() {
            return allottedHours;
        }

        public Scheduled getScheduled() {
            return scheduled;
        }

        public LastModified getLastModified() {
            return lastModified;
        }

        /**
         * Both times as "yyyy-MM-dd HH:mm:ss z", in GMT and in the site's zone.
         */
        public static class Scheduled {

            private String gmtTime;
            private String siteTime;

            public String getGmtTime() {
                return gmtTime;
            }

            public String getSiteTime() {
                return siteTime;
            }
        }

        /**
         * Six independent strings, one per kind of related data; no format is fixed here, so they
         * can only be compared as the strings given.
         */
        public static class LastModified {

            private String workorder;
            private String site;
            private String notes;
            private String pictures;
            private String documents;
            private String tasks;

            public String getWorkorder() {
                return workorder;
            }

            public String getSite() {
                return site;
            }

            public String getNotes() {
                return notes;
            }

            public String getPictures() {
                return pictures;
            }

            public String getDocuments() {
                return documents;
            }

            public String getTasks() {
                return tasks;
            }
        }
    }
}
