/*
 * Wraps the documents response in data. Each Datum carries one document's numeric id, group,
 * filename and note, with getters only.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Documents of one work order; group names the list section a document belongs to.
 */
public class DocumentListModel {

    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        /**
         * Boxed Integer, null when the body omits it.
         */
        private Integer id;
        private String group;
        private String filename;
        private String note;

        public Integer getId() {
            return id;
        }

        public String getGroup() {
            return group;
        }

        public String getFilename() {
            return filename;
        }

        public String getNote() {
            return note;
        }
    }
}
