/*
 * Serializable holder of one recharge's details as plain strings, with one getter and one setter
 * per field and no parsing or validation.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class RechargeDetails implements Serializable {

	/**
	 * Explicit version id, so serialized instances stay readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each getter below returns one of these fields; all stay null until their setter runs.
	 */
	private String amt, co, on, id, rt, rn, so, st;

	public String getAmount() {

		return this.amt;
	}

	public String getCompletedOn() {

		return this.co;
	}

	public String getOperator() {

		return this.on;
	}

	public String getRechargeID() {

		return this.id;
	}

	public String getRechargeType() {

		return this.rt;
	}

	public String getRechargedNumber() {

		return this.rn;
	}

	public String getStartedOn() {

		return this.so;
	}

	public String getStatus() {

		return this.st;
	}

	public void setAmount(String amount) {

		this.amt = amount;
	}

	public void setCompletedOn(String completedOn) {

		this.co = completedOn;
	}

	public void setOperator(String operator) {

		this.on = operator;
	}

	public void setRechargeID(String rechargeId) {

		this.id = rechargeId;
	}

	public void setRechargeType(String rechargeType) {

		this.rt = rechargeType;
	}

	public void setRechargedNumber(String rechargedNumber) {

		this.rn = rechargedNumber;
	}

	public void setStartedOn(String startedOn) {

		this.so = startedOn;
	}

	public void setStatus(String status) {

		this.st = status;
	}
}
