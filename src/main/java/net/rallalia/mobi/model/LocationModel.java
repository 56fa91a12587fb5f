package net.rallalia.mobi.model;

/**
 * Reply to posting the device location. Nothing in it is read; a body arriving is the success.
 */
public class LocationModel {
}
