/*
 * Shared preference key names for the push-token registration state and its completion.
 */
package net.rallalia.mobi.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
