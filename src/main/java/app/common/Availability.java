package app.common;

/**
 * Single-method contract; each implementer goes back inside itself and returns true when it did.
 */
public interface Availability {
    boolean handleBack();
}
