/*
 * Maps a sites response: a boxed code and a list of Datum. Each Datum is one site with its ids,
 * company, phone, note, an Address, two contacts and labelled attributes. The site screens read
 * the first Datum: SiteDetailFragment formats the address and attributes, SiteContactFragment the
 * contacts, SiteNotesFragment the note.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Sites with their address, contacts, note and extra attributes.
 */
public class SiteModel {

    private Integer code;
    private List<Datum> data;

    public Integer getCode() {
        return code;
    }

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        private String id;
        private String siteid;
        private String company;
        /**
         * The site fragments trim company, phone and note without a null check, so a site shown
         * there needs all three non-null.
         */
        private String phone;
        private String note;
        /**
         * SiteDetailFragment calls methods on the address without a null check, so it must be
         * present for a site to be shown.
         */
        private Address address;
        /**
         * Contact1 and Contact2 have the same three fields but are separate classes.
         * SiteContactFragment checks each for null and passes its fields one by one.
         */
        private Contact1 contact1;
        private Contact2 contact2;
        /**
         * Read with isEmpty(), so the list must be non-null; an empty list leaves out the "Other
         * Information" section.
         */
        private List<Attribute> attributes;

        public String getId() {
            return id;
        }

        /**
         * The site number shown to users; id is the key work orders refer to.
         */
        public String getSiteid() {
            return siteid;
        }

        public String getCompany() {
            return company;
        }

        public String getPhone() {
            return phone;
        }

        public String getNote() {
            return note;
        }

        public Address getAddress() {
            return address;
        }

        public Contact1 getContact1() {
            return contact1;
        }

        public Contact2 getContact2() {
            return contact2;
        }

        public List<Attribute> getAttributes() {
            return attributes;
        }

        public static class Address {

            private String street;
            private String city;
            /**
             * Both state and stateabbr are kept, but the joined address uses only stateabbr.
             */
            private String state;
            private String stateabbr;
            private String country;
            private String zip;
            /**
             * Boxed Doubles joined as "lat,lng": 40.1 and -88.2 give "40.1,-88.2", and a missing
             * value prints as "null".
             */
            private Double lat;
            private Double lng;

            public String getStreet() {
                return street;
            }

            public String getCity() {
                return city;
            }

            public String getState() {
                return state;
            }

            public String getStateabbr() {
                return stateabbr;
            }

            public String getCountry() {
                return country;
            }

            public String getZip() {
                return zip;
            }

            public Double getLat() {
                return lat;
            }

            public Double getLng() {
                return lng;
            }
        }

        public static class Contact1 {

            private String name;
            private String email;
            private String phone;

            public String getName() {
                return name;
            }

            public String getEmail() {
                return email;
            }

            public String getPhone() {
                return phone;
            }
        }

        public static class Contact2 {

            private String name;
            private String email;
            private String phone;

            public String getName() {
                return name;
            }

            public String getEmail() {
                return email;
            }

            public String getPhone() {
                return phone;
            }
        }

        /**
         * Each attribute becomes one row, label then value, under "Other Information" in list
         * order.
         */
        public static class Attribute {

            private String label;
            private String value;

            public String getLabel() {
                return label;
            }

            public String getValue() {
                return value;
            }
        }
    }
}
