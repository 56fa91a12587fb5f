package net.rallalia.mobi.model;

/**
 * Reply to uploading the signature of a work order. Nothing in it is read; a body arriving is the success.
 */
public class AddSignatureModel {
}
