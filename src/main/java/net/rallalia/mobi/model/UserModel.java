/*
 * Maps the sign-up JSON with getters only. Reaching the token string takes
 * getData().getToken().getToken(), and any level missing from the JSON makes that chain return
 * null partway down.
 */
package net.rallalia.mobi.model;

/**
 * Sign-up response: the new user's id and the token issued for it, nested one level deeper.
 */
public class UserModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Integer userId;
        private Token token;

        public Integer getUserId() {
            return userId;
        }

        public Token getToken() {
            return token;
        }

        public static class Token {

            private String token;

            public String getToken() {
                return token;
            }
        }
    }
}
