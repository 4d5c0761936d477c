/*
 * Holds compile-time settings as static finals: the API base and registration URLs, the API host,
 * the app version string and client prefix, and two environment flags.
 */
package com.valredex.hongkongcard.core;

public class Constants {

    public static final boolean IS_UAT = false;
    public static final String API_URL = "https://api.cardapp.example/api2/v4/";
    public static final String REGISTER_URL = "https://www.cardapp.example/app/register";
    public static final String APP_VERSION = "4.1.5";
    public static final String APP_PREFIX = "HKCard-Android";

    public static final boolean IS_DEV = true;


    public static final String HOST = "api.cardapp.example";

}
