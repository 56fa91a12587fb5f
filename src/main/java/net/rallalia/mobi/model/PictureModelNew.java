/*
 * Wraps a pictures list in data. Each Datum has a numeric id, filename, comment, Base64 thumbnail,
 * and created and lastModified stamps, all with getters only.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Pictures of one work order, each with a Base64 thumbnail.
 */
public class PictureModelNew {

    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        private Integer id;
        private String filename;
        private String comment;
        /**
         * Base64 text; it must be decoded before it can be shown as an image.
         */
        private String thumbnail;
        /**
         * Both stamps are plain strings, not parsed or compared here.
         */
        private String created;
        private String lastModified;

        public Integer getId() {
            return id;
        }

        public String getFilename() {
            return filename;
        }

        public String getComment() {
            return comment;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getCreated() {
            return created;
        }

        public String getLastModified() {
            return lastModified;
        }
    }
}
