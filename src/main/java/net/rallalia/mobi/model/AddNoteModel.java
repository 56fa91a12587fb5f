package net.rallalia.mobi.model;

/**
 * Reply to adding a note to a work order. Nothing in it is read; a body arriving is the success.
 */
public class AddNoteModel {
}
