/*
 * Single-method interface; each implementer defines what refresh does.
 */
package app.common;

public interface Refreshable {
    void refresh();
}
