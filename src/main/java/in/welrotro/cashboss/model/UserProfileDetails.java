/*
 * Serializable holder of a user's birth date, gender, occupation and phone number, each an
 * unvalidated string behind a getter and setter.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class UserProfileDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The date of birth is stored as text, so any date format check belongs to the caller.
	 */
	private String dob, gn, oc, pn;

	public String getDateOfBirth() {

		return this.dob;
	}

	public String getGender() {

		return this.gn;
	}

	public String getOccupation() {

		return this.oc;
	}

	public String getPhoneNumber() {

		return this.pn;
	}

	public void setDateOfBirth(String dateOfBirth) {

		this.dob = dateOfBirth;
	}

	public void setGender(String gender) {

		this.gn = gender;
	}

	public void setOccupation(String occupation) {

		this.oc = occupation;
	}

	public void setPhoneNumber(String phoneNumber) {

		this.pn = phoneNumber;
	}
}
