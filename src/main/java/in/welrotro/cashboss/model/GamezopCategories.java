/*
 * Mutable item holding a name, an int resource id and an outbound URL; the constructor sets all
 * three and setters can change them later.
 */
package in.welrotro.cashboss.model;

public class GamezopCategories {
	private String name;
	private int resourceId;
	private String outUrl;
	/**
	 * Fixed at 7. This class neither creates nor limits instances.
	 */
	public static final int NUM_CATEGORIES=7;
	
	public String getOutUrl() {
		return outUrl;
	}

	public void setOutUrl(String outUrl) {
		this.outUrl = outUrl;
	}

	public GamezopCategories(int resourceId,String name,String outUrl){
		this.resourceId=resourceId;
		this.name=name;
		this.outUrl=outUrl;
	}
	
	public int getLogoResourceId() {
		return resourceId;
	}

	public void setLogoResourceId(int logoResourceId) {
		this.resourceId = logoResourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
}
