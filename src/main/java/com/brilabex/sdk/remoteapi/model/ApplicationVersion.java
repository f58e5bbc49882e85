/*
 * Holds the build and version strings of the service application, filled by
 * RemoteApi.getApplicationVersion from the service's reply array.
 */
package com.brilabex.sdk.remoteapi.model;

public class ApplicationVersion {

	private String version;
	private String build;
	
	public ApplicationVersion(String build, String version) {
		this.build = build; 
		this.version = version; 
	}
	
	public ApplicationVersion() { }
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return this.version;
	}
	
	
	@Override
	public String toString() {
		return "ApplicationVersion [Build=" + build + ", Version=" + version + "]";
	}
}
