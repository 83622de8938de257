package com.valrovo.user_v2;

/**
 * serverUrl is read again for every request, so setting it before a sync is enough.
 */
public final class ServerConfig {

    /** The app's server; runs and tests point it at their own. */
    public static String serverUrl = "http://localhost:8080";
}
