package net.rallalia.mobi.utils;

/**
 * Application constants
 *
 */
public class Constants {

    /**
     * App Debug flag
     */
    public static final boolean IS_DEBUG = true;

    /**
     * Application TAG
     */
    public static final String APPLICATION_TAG = "FieldService";

}
