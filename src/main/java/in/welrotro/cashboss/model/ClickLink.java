/*
 * Serializable holder of one list of tracking-link strings. The getter returns the stored list
 * itself, so edits to it change this object.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ClickLink implements Serializable {

	private static final long serialVersionUID = 1L;
	private ArrayList<String> trll;

	public ArrayList<String> getTrackingLinkList() {
		return trll;
	}

	public void setTrackingLinkList(ArrayList<String> trackingLinkList) {
		this.trll = trackingLinkList;
	}

	
}
