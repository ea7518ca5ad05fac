/*
 * Serializable record of one past recharge: amount, operator, id, date and number, all strings,
 * exposed through matching getters and setters.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class WalletHistory implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Amount and date are text, not numbers or dates; callers must parse them before computing or
	 * sorting.
	 */
	private String amount, operator, rechargeID, rechargedDate, rechargedNumber;

	public String getAmount() {

		return this.amount;
	}

	public String getOperator() {

		return this.operator;
	}

	public String getRechargeID() {

		return this.rechargeID;
	}

	public String getRechargedDate() {

		return this.rechargedDate;
	}

	public String getRechargedNumber() {

		return this.rechargedNumber;
	}

	public void setAmount(String amount) {

		this.amount = amount;
	}

	public void setOperator(String operator) {

		this.operator = operator;
	}

	public void setRechargeID(String rechargeID) {

		this.rechargeID = rechargeID;
	}

	public void setRechargedDate(String rechargedDate) {

		this.rechargedDate = rechargedDate;
	}

	public void setRechargedNumber(String rechargedNumber) {

		this.rechargedNumber = rechargedNumber;
	}
}
