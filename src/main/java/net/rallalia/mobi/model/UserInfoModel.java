/*
 * Holds a user-profile response after JSON parsing: a numeric code plus one Data object with the
 * user's identity, contact fields and photo. There are no constructors or setters apart from
 * setPhoto, so a reflective parser such as Gson fills every field, and a key missing from the JSON
 * leaves its field null.
 */
package net.rallalia.mobi.model;

/**
 * Profile of one user. photo holds Base64 image data from the server, or a local file path once
 * stored.
 */
public class UserInfoModel {

    /**
     * Boxed Integer, so it reads as null rather than 0 when the response has no code.
     */
    private Integer code;
    private Data data;

    public Integer getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private Integer id;
        private String role;
        private String fname;
        private String lname;
        private String company;
        private String email;
        private String phone;
        private String username;
        private String photo;

        public Integer getId() {
            return id;
        }

        public String getRole() {
            return role;
        }

        public String getFname() {
            return fname;
        }

        public String getLname() {
            return lname;
        }

        public String getCompany() {
            return company;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getUsername() {
            return username;
        }

        public String getPhoto() {
            return photo;
        }

        /**
         * setPhoto is the only mutator, so the photo's content can be replaced while every other
         * parsed field keeps its value.
         */
        public void setPhoto(String photo) {
            this.photo = photo;
        }
    }
}
