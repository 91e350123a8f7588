/*
 * Stand-in for the device settings service, which cannot be had here: a setting is read from the
 * Java system property of its name at each call, else its default.
 */
package com.amazon.dcp.settings;

public class SettingLong {

	private final String mName;
	private final long mDefaultValue;

	public SettingLong(String name, long defaultValue) {
		mName = name;
		mDefaultValue = defaultValue;
	}

	public long getValue() {
		return Long.getLong(mName, mDefaultValue);
	}
}
