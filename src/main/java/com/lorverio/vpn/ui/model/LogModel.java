/*
 * Maps one log entry to a database table row. The database assigns logId on insert, and the
 * timestamp is stored as text, with no date type or format enforced.
 */
package com.lorverio.vpn.ui.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LogModel {

	@DatabaseField(generatedId = true)
	private int logId;

	@DatabaseField
	private String logContent;

	@DatabaseField
	private String timeStamp;

	public String getLogContent() {
		return logContent;
	}

	public int getLogId() {
		return logId;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

}
