/*
 * Base for list rows; getType picks the row layout, ad 0 or offer 1.
 */
package app.offers.ui;

public abstract class OfferListItem {

    public static final int TYPE_OFFER = 1;
    public static final int TYPE_AD = 0;

    public abstract int getType();

}
