/*
 * Wraps a work order's tasks in data. Each Datum carries the numeric id, item and description,
 * then qty, rate, cost and price as text, and two Integer flags for approval, all with getters
 * only.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Tasks of one work order with their amounts and approval state. Amounts are decimal text.
 */
public class TaskListModel {

    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        private Integer id;
        private String item;
        private String description;
        private String qty;
        private String rate;
        /**
         * The four amounts are stored separately; none is computed from the others here.
         */
        private String cost;
        private String price;
        /**
         * Both flags are boxed and may be null. Test them as
         * Integer.valueOf(1).equals(getApproved()) rather than by unboxing.
         */
        private Integer approvalNeeded;
        private Integer approved;

        public Integer getId() {
            return id;
        }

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

        public String getCost() {
            return cost;
        }

        public String getPrice() {
            return price;
        }

        /**
         * 1 when the client must approve the task.
         */
        public Integer getApprovalNeeded() {
            return approvalNeeded;
        }

        /**
         * 1 once approved.
         */
        public Integer getApproved() {
            return approved;
        }
    }
}
