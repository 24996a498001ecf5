/*
 * Holds the library version string as one public constant.
 */
package net.belrerix.pki;

/**
 * 版本
 */
public class VersionInfo {
	public static final String Version = "1.7.0";
}
