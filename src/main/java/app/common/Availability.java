package app.common;

/**
 * Single-method contract; each implementer decides what counts as available.
 */
public interface Availability {
    boolean isAvailable();
}
