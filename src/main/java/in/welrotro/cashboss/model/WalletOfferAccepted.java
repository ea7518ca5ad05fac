/*
 * Serializable record of an accepted offer with its amount, install date, caption, id, image URL,
 * name and status, all stored as unvalidated strings.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class WalletOfferAccepted implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts null; the image URL is kept as given, so callers loading it must handle
	 * null or malformed values.
	 */
	private String amount, installedDate, offerCaption, offerID, offerImageUrl, offerName, offerStatus;

	public String getAmount() {

		return this.amount;
	}

	public String getInstalledDate() {

		return this.installedDate;
	}

	public String getOfferCaption() {

		return this.offerCaption;
	}

	public String getOfferID() {

		return this.offerID;
	}

	public String getOfferImageUrl() {

		return this.offerImageUrl;
	}

	public String getOfferName() {

		return this.offerName;
	}

	public String getOfferStatus() {

		return this.offerStatus;
	}

	/**
	 * The amount stays a string, so sums or comparisons need parsing first.
	 */
	public void setAmount(String amount) {

		this.amount = amount;
	}

	public void setInstalledDate(String installedDate) {

		this.installedDate = installedDate;
	}

	public void setOfferCaption(String offerCaption) {

		this.offerCaption = offerCaption;
	}

	public void setOfferID(String offerID) {

		this.offerID = offerID;
	}

	public void setOfferImageUrl(String offerImageUrl) {

		this.offerImageUrl = offerImageUrl;
	}

	public void setOfferName(String offerName) {

		this.offerName = offerName;
	}

	public void setOfferStatus(String offerStatus) {

		this.offerStatus = offerStatus;
	}
}
