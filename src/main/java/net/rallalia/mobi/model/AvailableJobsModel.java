/*
 * Maps a jobs response: a boxed code and a list of Datum. Each Datum gives one job's id,
 * workorder, status, type, schedule, address, summary, a bid flag and its Task lines. All classes
 * have getters only, so an instance cannot be changed once filled.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Jobs offered to the installer, each with its status, schedule and task list.
 */
public class AvailableJobsModel {

    private Integer code;
    private List<Datum> data;

    public Integer getCode() {
        return code;
    }

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        private String id;
        private String workorder;
        private String status;
        private String type;
        private String scheduledTime;
        private String address;
        private String summary;
        /**
         * Boxed Integer, so it can be null when absent. Compare with equals, or unbox only after a
         * null check.
         */
        private Integer allowBids;
        private List<Task> tasks;

        public String getId() {
            return id;
        }

        public String getWorkorder() {
            return workorder;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }

        /**
         * As "yyyy-MM-dd HH:mm:ss z".
         */
        public String getScheduledTime() {
            return scheduledTime;
        }

        public String getAddress() {
            return address;
        }

        public String getSummary() {
            return summary;
        }

        /**
         * 1 when the job takes bids, 0 when it can only be accepted or refused.
         */
        public Integer getAllowBids() {
            return allowBids;
        }

        public List<Task> getTasks() {
            return tasks;
        }

        public static class Task {

            private String item;
            private String description;
            /**
             * qty and rate are text, not numbers. Arithmetic needs parsing first, and blank or
             * non-numeric text fails there.
             */
            private String qty;
            private String rate;

            public String getItem() {
                return item;
            }

            public String getDescription() {
                return description;
            }

            public String getQty() {
                return qty;
            }

            public String getRate() {
                return rate;
            }
        }
    }
}
