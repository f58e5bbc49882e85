/*
 * Holds a build label and a version string; only the version has a getter, while toString shows
 * both values.
 */
package com.brilabex.sdk.remoteapi.model;

public class ApiVersion {
	
	private String version;
	private String build;
	
	public ApiVersion(String build, String version) {
		this.build = build; 
		this.version = version; 
	}
	
	public ApiVersion() { }
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	
	
	@Override
	public String toString() {
		return "ApiVersion [Build=" + build + ", Version=" + version + "]";
	}
}
