/*
 * Adds nothing to Offer; instances carry only the state and behaviour inherited from it.
 */
package in.welrotro.cashboss.model;

public class JaldevelOffer extends Offer {

}
