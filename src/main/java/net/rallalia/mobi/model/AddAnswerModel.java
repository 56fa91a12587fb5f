package net.rallalia.mobi.model;

/**
 * Reply to posting an answer to a work order question. Nothing in it is read; a body arriving is the success.
 */
public class AddAnswerModel {
}
