/*
 * Like the access response, but data also carries userId, a boxed Integer. token and userId are
 * both read through getData().
 */
package net.rallalia.mobi.model;

/**
 * Login response: a code and the session token with the id of the user it belongs to.
 */
public class PostAuthTokenModel {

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
        /**
         * Boxed, so it is null when the body omits it; unbox only after a check.
         */
        private Integer userId;

        public String getToken() {
            return token;
        }

        public Integer getUserId() {
            return userId;
        }
    }
}
