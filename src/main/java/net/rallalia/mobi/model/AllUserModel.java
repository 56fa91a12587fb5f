/*
 * Maps a users response: a boxed code and a list of Datum, each an id and a name. Datum has a
 * setter only for id. toString serializes the whole Datum with Gson, so the text form carries both
 * fields.
 */
package net.rallalia.mobi.model;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * List of users of one role, as offered in the employee switcher.
 */
public class AllUserModel {

    /**
     * Boxed Integer, so it is null when the body omits it; check before unboxing.
     */
    private Integer code;
    private ArrayList<Datum> data;

    public Integer getCode() {
        return code;
    }

    public ArrayList<Datum> getData() {
        return data;
    }

    public static class Datum {

        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        /**
         * The Gson JSON of this user; it is stored as a preference and parsed back with Gson.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
