/*
 * Marks a list row as an ad by reporting TYPE_AD as its type.
 */
package app.offers.ui;

public class AdListItem extends OfferListItem {

    @Override
    public int getType() {
        return OfferListItem.TYPE_AD;
    }

}
