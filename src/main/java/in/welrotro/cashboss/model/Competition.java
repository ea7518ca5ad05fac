/*
 * Serializable bean with six string fields for a competition summary, each read and written
 * through one getter and setter pair. No field is validated or given a default, so unset values
 * read as null.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;

public class Competition implements Serializable {

	/**
	 * Java serialization rejects a stream whose serialVersionUID differs, throwing
	 * InvalidClassException. Keep this value unchanged so earlier serialized forms still load.
	 */
	private static final long serialVersionUID = 1L;
	
	private String ci;
	private String ct;
	private String ciu;
	private String cd;
	private String cpi;
	private String cps;
	
	public String getCompetitionId() {
		return ci;
	}
	public String getCompetitionTitle() {
		return ct;
	}
	public String getCompetitionImageUrl() {
		return ciu;
	}
	public String getCompetitionDescription() {
		return cd;
	}
	public String getCompetitionParticipationId() {
		return cpi;
	}
	public String getCompetitionParticipationStatus() {
		return cps;
	}
	public void setCompetitionId(String competitionId) {
		this.ci = competitionId;
	}
	public void setCompetitionTitle(String competitionTitle) {
		this.ct = competitionTitle;
	}
	public void setCompetitionImageUrl(String competitionImageUrl) {
		this.ciu = competitionImageUrl;
	}
	public void setCompetitionDescription(String competitionDescription) {
		this.cd = competitionDescription;
	}
	public void setCompetitionParticipationId(String competitionParticipationId) {
		this.cpi = competitionParticipationId;
	}
	public void setCompetitionParticipationStatus(
			String competitionParticipationStatus) {
		this.cps = competitionParticipationStatus;
	}
	
}
