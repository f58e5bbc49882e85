/*
 * Holds one fixed version label as a public string constant.
 */
package com.alnerix.sapp.lappserviceutils;

public class Version {
	public static final String VERSION = "V2.0";
}
