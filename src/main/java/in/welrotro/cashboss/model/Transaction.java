/*
 * Serializable holder of three strings read through the deep link, transaction time and alert
 * accessors, with no parsing or validation.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class Transaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All three stay null until their setters run.
	 */
	private String dl, dt, al;

	public String getDeeplink() {

		return this.dl;
	}

	public String getTransactionTime() {

		return this.dt;
	}

	public String getUserTransactionAlert() {

		return this.al;
	}

	public void setDeeplink(String deeplink) {

		this.dl = deeplink;
	}

	public void setTransactionTime(String transactionTime) {

		this.dt = transactionTime;
	}

	public void setUserTransactionAlert(String userTransactionAlert) {

		this.al = userTransactionAlert;
	}

}
