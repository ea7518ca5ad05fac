/*
 * Creating an instance only clears SessionFlags.sessionExpired; the object holds nothing.
 */
package util;

/**
 * Marks the session as valid again: made after a reply that needed the user's credentials.
 */
public class SessionMarker {

    public SessionMarker() {
        SessionFlags.sessionExpired = false;
    }
}
