/*
 * data holds one document: a numeric id, filename, filetype and filedata. filedata is Base64 text,
 * so it must be decoded to bytes before it can be written or opened.
 */
package net.rallalia.mobi.model;

/**
 * One document with its content, Base64.
 */
public class DownloadDocumentModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Integer id;
        private String filename;
        private String filetype;
        private String filedata;

        public Integer getId() {
            return id;
        }

        public String getFilename() {
            return filename;
        }

        public String getFiletype() {
            return filetype;
        }

        public String getFiledata() {
            return filedata;
        }
    }
}
