/*
 * Maps one key/value setting to a database table row, with both key and value stored as strings.
 * Nothing here makes keys unique, so the same key can appear in several rows. toString prints all
 * three fields for debugging.
 */
package com.lorverio.vpn.ui.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SystemConfigModel {
	/**
	 * Assigned by the database when the row is created.
	 */
	@DatabaseField(generatedId = true)private int sysConfigId;
	@DatabaseField
    private String systemcfgKey;
	@DatabaseField
    private String systemcfgvalue;
	
	public int getSysConfigId() {
		return sysConfigId;
	}
	public String getSystemcfgKey() {
		return systemcfgKey;
	}
	public String getSystemcfgvalue() {
		return systemcfgvalue;
	}
	public void setSysConfigId(int sysConfigId) {
		this.sysConfigId = sysConfigId;
	}
	public void setSystemcfgKey(String systemcfgKey) {
		this.systemcfgKey = systemcfgKey;
	}
	public void setSystemcfgvalue(String systemcfgvalue) {
		this.systemcfgvalue = systemcfgvalue;
	}
	@Override
	public String toString() {
		return "SystemConfigModel [sysConfigId=" + sysConfigId
				+ ", systemcfgKey=" + systemcfgKey + ", systemcfgvalue="
				+ systemcfgvalue + "]";
	}
}
