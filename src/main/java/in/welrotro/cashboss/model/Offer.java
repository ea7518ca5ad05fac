/*
 * List-item model for one offer, reported to the list as TYPE_OFFER. It carries brand, title,
 * description, status, reward, earnings and download strings plus a float rating. Status values
 * are strings compared against the STATUS_ constants. equals treats two offers as the same when
 * their ids match and their titles match ignoring case.
 */
package in.welrotro.cashboss.model;

import android.text.TextUtils;

import java.io.Serializable;

import app.offers.ui.OfferListItem;

public class Offer extends OfferListItem implements Serializable {
    
    private static final long serialVersionUID = 1L;
    private String br;
    private String brtl;
    private String biu;
    private String oi;
    private String ot;
    private String od;
    private String st;
    private String orv;
    private String ern;
    private String dwl;
    /**
     * Stays 0 until setRating is called.
     */
    private float ar = 0;

    /**
     * The codes are strings, not ints, so compare them with equals against getOfferStatus. The set
     * skips from 2 to 4.
     */
    public static final String STATUS_NOT_STARTED = "0";
    public static final String STATUS_IN_PROGRESS = "1";
    public static final String STATUS_IN_PROGRESS_STILL = "2";
    public static final String STATUS_COMPLETED = "4";
    public static final String STATUS_FAILED = "5";
    public static final String STATUS_EXPIRED = "6";

    /**
     * Example: id "12" with title "Sale" equals id "12" with title "SALE". Ids are compared
     * null-safely through TextUtils.equals. A null title on the other offer throws inside the try
     * and yields false; a null title on this offer makes equalsIgnoreCase return false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        try {
            if (o instanceof Offer) {
                if (TextUtils.equals(((Offer) o).getOfferId(), getOfferId()) && ((Offer) o).getOfferTitle().equalsIgnoreCase(getOfferTitle())) {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Banner does not override this, so banners also report TYPE_OFFER.
     */
    @Override
    public int getType() {
        return TYPE_OFFER;
    }

    public String getBrand() {
        return br;
    }

    public String getBrandTagLine() {
        return brtl;
    }

    /**
     * Reads od, the same field that setOfferDescription writes.
     */
    public String getDescription() {
        return od;
    }

    public String getOfferId() {
        return oi;
    }

    public String getOfferRewardValue() {
        return orv;
    }

    public String getOfferStatus() {
        return st;
    }

    public String getOfferTitle() {
        return ot;
    }

    public String getBrandImageUrl() {
        return biu;
    }

    public float getRating() {
        return ar;
    }

    public String getTotalEarnedString() {
        return ern;
    }

    public String getNumDownloadsString() {
        return dwl;
    }

    public void setNumDownloadsString(String numDownloadsString) {
        this.dwl = numDownloadsString;
    }

    public void setBrand(String brand) {
        this.br = brand;
    }

    public void setBrandTagLine(String brandTagLine) {
        this.brtl = brandTagLine;
    }

    public void setOfferDescription(String offerDescription) {
        this.od = offerDescription;
    }

    public void setOfferId(String offerId) {
        this.oi = offerId;
    }

    public void setOfferRewardValue(String offerRewardValue) {
        this.orv = offerRewardValue;
    }

    public void setOfferStatus(String offerStatus) {
        this.st = offerStatus;
    }

    public void setOfferTitle(String offerTitle) {
        this.ot = offerTitle;
    }

    public void setBrandImageUrl(String brandImageUrl) {
        this.biu = brandImageUrl;
    }

    public void setRating(float rating) {
        this.ar = rating;
    }

    public void setTotalEarnedString(String totalEarnedString) {
        this.ern = totalEarnedString;
    }
}
