/*
 * Serializable group of tasks held in a HashMap keyed by string, plus group-level strings and
 * ints; getSortedTasks turns the map into a list ordered by each task's sequence number.
 */
package in.welrotro.cashboss.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TaskGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setTasks runs, and getSortedTasks needs it set.
	 */
	private HashMap<String, Task> t;
	private String tgd, tgi, tgrv, tgty;
	private int tgsn, mks;

	public int getMultipleKeepStatus() {

		return this.mks;
	}

	public int getSequenceNumber() {

		return this.tgsn;
	}

	/**
	 * Copies the map's values into a new list on each call and sorts it ascending by sequence
	 * number. Example: tasks numbered 3, 1, 2 come back as 1, 2, 3; equal numbers keep the map's
	 * undefined order.
	 */
	public ArrayList<Task> getSortedTasks() {

		ArrayList<Task> list = new ArrayList<Task>();

		for (Task task : this.t.values())
			list.add(task);

		Collections.sort(list, new Comparator<Task>() {
			@Override
			public int compare(Task lhs, Task rhs) {

				return lhs.getSequenceNumber() - rhs.getSequenceNumber();
			}
		});

		return list;
	}

	public String getTaskGroupDescription() {

		return this.tgd;
	}

	public String getTaskGroupId() {

		return this.tgi;
	}

	public String getTaskGroupRewardValue() {

		return this.tgrv;
	}

	public String getTaskGroupType() {

		return this.tgty;
	}

	/**
	 * Returns the live map, so changes through it show in later sorted lists.
	 */
	public HashMap<String, Task> getTasks() {

		return this.t;
	}

	public void setMultipleKeepStatus(int multipleKeepStatus) {

		this.mks = multipleKeepStatus;
	}

	public void setSequenceNumber(int sequenceNumber) {

		this.tgsn = sequenceNumber;
	}

	public void setTaskGroupDescription(String taskGroupDescription) {

		this.tgd = taskGroupDescription;
	}

	public void setTaskGroupId(String taskGroupId) {

		this.tgi = taskGroupId;
	}

	public void setTaskGroupRewardValue(String taskGroupRewardValue) {

		this.tgrv = taskGroupRewardValue;
	}

	public void setTaskGroupType(String taskGroupType) {

		this.tgty = taskGroupType;
	}

	public void setTasks(HashMap<String, Task> tasks) {

		this.t = tasks;
	}
}
