/*
 * The token sits under data, so it is read as getData().getToken(). code is a top-level boxed
 * Integer and may be null.
 */
package net.rallalia.mobi.model;

/**
 * Response of the access-token request: a code and the anonymous access token.
 */
public class PostAuthAccessModel {

    private Integer code;
    private Data data;

    public Integer getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private String token;

        public String getToken() {
            return token;
        }
    }
}
