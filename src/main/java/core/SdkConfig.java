/*
 * Static holders for the publisher key, app id, base URL and host, read by other classes such as
 * SdkUtils.
 */
package core;

/**
 * The keys and the regional server the SDK was created with.
 */
public class SdkConfig {
    public static String publisherKey;
    public static String appId;
    public static String baseUrl;
    public static String host;
}
