/*
 * Serializable bean for competition details: title, type, description, two dates and a list of
 * rules. The dates are kept as raw strings, so any parsing or comparison is left to callers.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CompetitionDetails implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String ct;
	private String ce;
	private String cty;
	private String cd;
	private String cpe;
	/**
	 * getCompetitionRules returns this list itself, not a copy, and it is null unless assigned.
	 */
	private ArrayList<String> cru;
	
	public String getCompetitionTitle() {
		return ct;
	}
	public String getCompetitionEndDate() {
		return ce;
	}
	public String getCompetitionType() {
		return cty;
	}
	public String getCompetitionDescription() {
		return cd;
	}
	public String getCompetitionParticipantEndDate() {
		return cpe;
	}
	public ArrayList<String> getCompetitionRules() {
		return cru;
	}
	public void setCompetitionTitle(String competitionTitle) {
		this.ct = competitionTitle;
	}
	public void setCompetitionEndDate(String competitionEndDate) {
		this.ce = competitionEndDate;
	}
	public void setCompetitionType(String competitionType) {
		this.cty = competitionType;
	}
	public void setCompetitionDescription(String competitionDescription) {
		this.cd = competitionDescription;
	}
	public void setCompetitionParticipantEndDate(
			String competitionParticipantEndDate) {
		this.cpe = competitionParticipantEndDate;
	}
	public void setCompetitionRules(ArrayList<String> competitionRules) {
		this.cru = competitionRules;
	}
}
