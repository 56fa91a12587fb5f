package net.rallalia.mobi.model;

/**
 * Reply to registering the push token. Nothing in it is read; a body arriving is the success.
 */
public class PushTokenModel {
}
