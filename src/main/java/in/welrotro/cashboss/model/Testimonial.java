/*
 * Plain holder of two public, mutable strings, msg and auth, with no logic.
 */
package in.welrotro.cashboss.model;

public class Testimonial {
    public String msg;
    public String auth;
}
