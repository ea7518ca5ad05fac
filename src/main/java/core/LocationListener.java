/*
 * Callback interface with one method that receives the reported location as a string.
 */
package core;

/**
 * Receives the location the SDK's location page reports.
 */
public interface LocationListener {
    void onLocation(String location);
}
