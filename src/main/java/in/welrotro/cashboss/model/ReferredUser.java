/*
 * Public-field holder for a message plus a nested ReferralsData of strings, a CashbossFriend list,
 * an int and a string list.
 */
package in.welrotro.cashboss.model;

import java.util.ArrayList;

public class ReferredUser {
	public String msg;
	public ReferralsData data;

	public static class ReferralsData {
		public String rc;
		public String ru;
		public String rt;

		public ArrayList<CashbossFriend> ref;

		public int ttlErnd;
		public ArrayList<String> rp;
	}
}
