package com.jalrenor.utils;

import java.util.Arrays;

public class Version implements Comparable<Version> {

	private int[] version = new int[3];

	/**
	 * creates a version object that only allows 3 different parts of a full
	 * version
	 */
	public Version(String versionStr) {
		String[] parts = versionStr.split("\\.");
		for (int i = 0; i < parts.length && i < 3; i++) {
			version[i] = Integer.parseInt(parts[i]);
		}
	}

	public Version(int major, int minor, int patch) {
		version[0] = major;
		version[1] = minor;
		version[2] = patch;
	}

	public Version(int major, int minor) {
		version[0] = major;
		version[1] = minor;
		version[2] = 0;
	}
	
	public float getVersion() {
		int minor = getMinor();
		int dec;
		// smallest power of ten above the minor number
		for (dec = 10; minor / dec != 0; dec *= 10);
		return getMajor() + (float)minor / (float)dec;
		
	}

	/**
	 * Primary version number.
	 */
	public int getMajor() {
		return version[0];
	}

	/**
	 * Secondary version number.
	 */
	public int getMinor() {
		return version[1];
	}

	/**
	 * Tertiary version number. This will be 0 if there were only 2 numbers
	 * given.
	 */
	public int getPatch() {
		return version[2];
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && equals((Version) obj);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(version);
	}

	public boolean equals(Version rhs) {
		boolean result = true;
		for (int i = 0; i < 3; i++) {
			if (version[i] != rhs.version[i]) {
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public int compareTo(Version rhs) {
		int result = 0;
		// Compares major, then minor, then patch; the first part that differs decides.
		for (int index = 0; index < 3; index++) {
			if (version[index] > rhs.version[index]) {
				result = 1;
				break;
			} else if (version[index] < rhs.version[index]) {
				result = -1;
				break;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return DateUtils.join(version, ".");
	}
}
