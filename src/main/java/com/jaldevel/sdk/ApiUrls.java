/*
 * Each URL is joined once, when the class initializes, with no separator added. Later changes to
 * SdkConfig.baseUrl do not reach these URLs, and keyUrl holds the same string as encryptionKeyUrl.
 */
package com.jaldevel.sdk;

import core.SdkConfig;

/**
 * The survey server's URLs, under SdkConfig.baseUrl (set when the SDK is created, before the first
 * use of this class).
 */
final class ApiUrls {
    static String encryptionKeyUrl = SdkConfig.baseUrl + "survey-key";
    static String keyUrl = encryptionKeyUrl;
    static String userDetailsUrl = SdkConfig.baseUrl + "survey-user";
    static String surveyDetailsUrl = SdkConfig.baseUrl + "survey-details";
    static String locationParams = "app_location=Default";
}
