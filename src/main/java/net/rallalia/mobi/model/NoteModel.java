/*
 * Wraps a notes list in data. Each Datum holds the author, date, text and visibility of one note,
 * all as strings with getters only.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Notes of one work order with author, date and visibility.
 */
public class NoteModel {

    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        private String user;
        /**
         * The date is plain text; nothing here parses or checks its format.
         */
        private String date;
        private String note;
        private String visibility;

        public String getUser() {
            return user;
        }

        public String getDate() {
            return date;
        }

        public String getNote() {
            return note;
        }

        public String getVisibility() {
            return visibility;
        }
    }
}
