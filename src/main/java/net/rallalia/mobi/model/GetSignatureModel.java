/*
 * Read as getData().getFiledata(). data itself is null if the body lacks it.
 */
package net.rallalia.mobi.model;

/**
 * The signature image of one work order, Base64; empty when none was added.
 */
public class GetSignatureModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String filedata;

        public String getFiledata() {
            return filedata;
        }
    }
}
