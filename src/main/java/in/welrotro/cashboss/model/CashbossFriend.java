/*
 * Mutable contact entry with public fields; earned starts null.
 */
package in.welrotro.cashboss.model;

public class CashbossFriend {

	public String name;
	public String status;
	public String number;
    public boolean selected;
	public String earned=null;
}
