/*
 * Offer subtype adding one string field, dl, read and written through getDeepLink and setDeepLink.
 */
package in.welrotro.cashboss.model;

public class Banner extends Offer {
	private static final long serialVersionUID = 1L;
	
	private String dl;

	public String getDeepLink() {
		return dl;
	}

	public void setDeepLink(String deepLink) {
		this.dl = deepLink;
	}
	
	
	
}
