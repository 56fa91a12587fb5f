package net.rallalia.mobi.model;

/**
 * Reply to uploading a picture to a work order. Nothing in it is read; a body arriving is the success.
 */
public class AddNewPictureModel {
}
