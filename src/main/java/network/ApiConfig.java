/*
 * Mutable static settings; every request class here prefixes apiUrl whenever its URL method runs,
 * so reassigning it affects later requests.
 */
package network;

public class ApiConfig {


    public static String apiUrl = "https://api.service.example/api/rest/";
    public static String legacyApiUrl = "https://api.service.example/rest/";


    public static int timeoutSeconds =15;
    public static boolean debugEnabled = false;


}
