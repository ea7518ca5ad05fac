/*
 * Serializable holder of one task: strings for times, ids, text, points and reward, ints for
 * order, status and type, and one Date; TaskGroup orders tasks by their sequence number.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;
import java.util.Date;

public class Task implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Pattern text for date-time strings: four-digit year, month, day, then 24-hour hour, minutes
	 * and seconds.
	 */
	public static final String formatServerDateTime = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Completion, expiry, points and reward are kept as raw strings; nothing here parses them, so
	 * format checks belong to callers.
	 */
	private String co, eo, trv, tai, td, ti, tpt, tt, ttl;
	/**
	 * Ints are 0 until set; tsn orders tasks within a TaskGroup, lowest first.
	 */
	private int tsn, us, tty;
	/**
	 * The getter and setter pass this Date by reference, so changing that object elsewhere changes
	 * this task.
	 */
	private Date tmkd;

	public String getCompletedOn() {

		return this.co;
	}

	public String getExpiresOn() {

		return this.eo;
	}
	public Date getMultikeepDate() {

		return this.tmkd;
	}

	public String getRewardValue() {

		return this.trv;
	}

	public int getSequenceNumber() {

		return this.tsn;
	}

	public String getTaskApplicationId() {

		return this.tai;
	}

	public String getTaskDescription() {

		return this.td;
	}

	public String getTaskId() {

		return this.ti;
	}

	public String getTaskPoint() {

		return this.tpt;
	}

	public int getTaskStatus() {

		return this.us;
	}

	public String getTaskTitle() {

		return this.tt;
	}

	public String getTaskTrackingLink() {

		return this.ttl;
	}

	public int getTaskType() {

		return this.tty;
	}

	public void setCompletedOn(String completedOn) {

		this.co = completedOn;
	}

	public void setExpiresOn(String expiresOn) {

		this.eo = expiresOn;
	}
	public void setMultikeepDate(Date multikeepDate) {

		this.tmkd = multikeepDate;
	}

	public void setRewardValue(String rewardValue) {

		this.trv = rewardValue;
	}

	public void setSequenceNumber(int sequenceNumber) {

		this.tsn = sequenceNumber;
	}

	public void setTaskApplicationId(String taskApplicationId) {

		this.tai = taskApplicationId;
	}

	public void setTaskDescription(String taskDescription) {

		this.td = taskDescription;
	}

	public void setTaskId(String taskId) {

		this.ti = taskId;
	}

	public void setTaskPoint(String taskPoint) {

		this.tpt = taskPoint;
	}

	public void setTaskStatus(int taskStatus) {

		this.us = taskStatus;
	}

	public void setTaskTitle(String taskTitle) {

		this.tt = taskTitle;
	}

	public void setTaskTrackingLink(String taskTrackingLink) {

		this.ttl = taskTrackingLink;
	}

	public void setTaskType(int taskType) {

		this.tty = taskType;
	}

}
