/*
 * Holds the values parsed from the version file, each a String that stays null until its setter
 * runs. MasterUpdater reads several of them. The update and minimum app versions go to the upgrade
 * check, and the legal version goes into the legal archive URL. The content and notification URLs
 * go to their own flows.
 */
package com.beltenex.baby.update;

public class UpdateData {

	private String contentVersion;
	private String contentUrl;
	
	/**
	 * Substituted for %d in the legal update URL template, so it must be non-null when
	 * MasterUpdater builds that URL.
	 */
	private String legalVersion;
	private String legalType;
	
	private String updateVersion;
	private String updateText;
	
	private String mandatoryUpdateText;
	/**
	 * Passed with updateVersion to checkForAppUpgrade, whose result decides which upgrade message,
	 * if any, MasterUpdater posts.
	 */
	private String minAppVersion;
	
	private String notificationVersion;


	/**
	 * Passed directly to performNotificationFlow along with the app directory.
	 */
	private String notificationUrl;
	public String getContentVersion() {
		return contentVersion;
	}
	public void setContentVersion(String contentVersion) {
		this.contentVersion = contentVersion;
	}
	public String getContentUrl() {
		return contentUrl;
	}
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
	public String getLegalVersion() {
		return legalVersion;
	}
	public void setLegalVersion(String legalVersion) {
		this.legalVersion = legalVersion;
	}
	public String getLegalType() {
		return legalType;
	}
	public void setLegalType(String legalType) {
		this.legalType = legalType;
	}
	public String getUpdateVersion() {
		return updateVersion;
	}
	public void setUpdateVersion(String updateVersion) {
		this.updateVersion = updateVersion;
	}
	public String getUpdateText() {
		return updateText;
	}
	public void setUpdateText(String updateText) {
		this.updateText = updateText;
	}
	public String getMandatoryUpdateText() {
		return mandatoryUpdateText;
	}
	public void setMandatoryUpdateText(String mandatoryUpdateText) {
		this.mandatoryUpdateText = mandatoryUpdateText;
	}
	public String getMinAppVersion() {
		return minAppVersion;
	}
	public void setMinAppVersion(String minAppVersion) {
		this.minAppVersion = minAppVersion;
	}
	public String getNotificationVersion() {
		return notificationVersion;
	}
	public void setNotificationVersion(String notificationVersion) {
		this.notificationVersion = notificationVersion;
	}
	public String getNotificationUrl() {
		return notificationUrl;
	}
	public void setNotificationUrl(String notificationUrl) {
		this.notificationUrl = notificationUrl;
	}
}
