package com.obmenia.sdk.net.status;

/**
 * Values the game sets before using the SDK.
 */
public class BaseInfo {
    public static String gAppId;
}
