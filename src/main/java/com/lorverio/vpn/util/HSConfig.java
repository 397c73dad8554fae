/*
 * Holds the shared-preferences file name and an enum of key names, each read through
 * getDescription.
 */
package com.lorverio.vpn.util;

public class HSConfig {

	public static String SP = "HSSharedPreference";
	
	public enum SPValue{

		PrivacyPolicy("PrivacyPolicy")
		;
		private SPValue(String value) {

			this.value = value;
		}
		private String value="";

		public String getDescription() {
			return this.value;
		}
	}

	
}
