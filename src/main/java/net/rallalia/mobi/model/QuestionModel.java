/*
 * Wraps a question list in data. Each Datum gives the numeric id, question text and answer, with
 * getters only and no setters.
 */
package net.rallalia.mobi.model;

import java.util.List;

/**
 * Questions of one work order; answer is empty until given.
 */
public class QuestionModel {

    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }

    public static class Datum {

        private Integer id;
        private String question;
        private String answer;

        public Integer getId() {
            return id;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
