/*
 * Serializable bean with the full details of one offer: brand, title, reward, status, description
 * and image strings; a list of Task; the app's rating, package name and size; an int button
 * status; an installation task id; and a boolean flag. Each field has one getter and one setter,
 * and none is validated.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;
import java.util.ArrayList;

public class OfferDetails implements Serializable{

	private static final long serialVersionUID = 1L;
	private String br;
	private String orv;
	private String brtl;
	private String biu;
	private String os;
	private String od;
	private String ot;
	private ArrayList<Task> t;
	/**
	 * The rating here is a String, while Offer keeps its rating as a float.
	 */
	private String ar;
	private String apn;
    private String as;
	
    /**
     * Unset primitive fields read as 0 or false; unset string and list fields read as null.
     */
    private int bs;
    private String itti;
    private boolean uorm;
    
	public String getAppRating() {
		return ar;
	}
	public void setAppRating(String appRating) {
		this.ar = appRating;
	}
	public String getOfferTitle() {
		return ot;
	}
	public void setOfferTitle(String offerTitle) {
		this.ot = offerTitle;
	}
	public String getBrand() {
		return br;
	}
	public String getOfferRewardValue() {
		return orv;
	}
	public String getBrandTagLine() {
		return brtl;
	}
	public String getBrandImageUrl() {
		return biu;
	}
	public String getOfferStatus() {
		return os;
	}
	public String getOfferDescription() {
		return od;
	}
	/**
	 * Returns the stored list itself, as written by setTask; it is null until set.
	 */
	public ArrayList<Task> getTasks() {
		return t;
	}
	public void setBrand(String brand) {
		this.br = brand;
	}
	public void setOfferRewardValue(String offerRewardValue) {
		this.orv = offerRewardValue;
	}
	public void setBrandTagLine(String brandTagLine) {
		this.brtl = brandTagLine;
	}
	public void setBrandImageUrl(String brandImageUrl) {
		this.biu = brandImageUrl;
	}
	public void setOfferStatus(String offerStatus) {
		this.os = offerStatus;
	}
	public void setOfferDescription(String offerDescription) {
		this.od = offerDescription;
	}
	/**
	 * Named setTask, but it replaces the whole list that getTasks returns.
	 */
	public void setTask(ArrayList<Task> tasks) {
		this.t = tasks;
	}
	public String getPackageName() {
		return apn;
	}
	public void setPackageName(String packageName) {
		this.apn = packageName;
	}

    public String getAppSize() {
        return as;
    }

    public void setAppSize(String appSize) {
        this.as = appSize;
    }

    public int getButtonStatus() {
        return bs;
    }

    public void setButtonStatus(int buttonStatus) {
        this.bs = buttonStatus;
    }

    public String getInstallationTaskId() {
        return itti;
    }

    public void setInstallationTaskId(String installationTaskId) {
        this.itti = installationTaskId;
    }

    public boolean isUseOldRedirectionMethod() {
        return uorm;
    }

    public void setUseOldRedirectionMethod(boolean useOldRedirectionMethod) {
        this.uorm = useOldRedirectionMethod;
    }

}
