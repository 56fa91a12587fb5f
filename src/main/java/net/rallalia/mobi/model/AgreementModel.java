/*
 * The HTML sits under data and is read as getData().getHtml(). data stays null if the body has
 * none.
 */
package net.rallalia.mobi.model;

/**
 * Text of one application agreement, as HTML.
 */
public class AgreementModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String html;

        public String getHtml() {
            return html;
        }
    }
}
