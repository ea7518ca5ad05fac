/*
 * Serializable pair of an int event type and a URL string, each read and written through one
 * getter and setter.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class PostBackUrl implements Serializable {

	private int et;
	private String url;

	public int getEventType() {

		return et;
	}

	public String getURL() {

		return url;
	}

	public void setEventType(int eventType) {
		this.et = eventType;
	}

	public void setURL(String url) {
		this.url = url;
	}
}
