/*
 * Holds one content package row read from an Android database Cursor. Every String field starts as
 * an empty string and every flag as false, so a Package built with the no-argument constructor and
 * filled through its setters has no null fields unless null is set. All fields are booleans, an
 * int or Strings, so the object can be written with Java serialization.
 */
package com.jalnenia.trivias.DAO.Model.Database;

import android.database.Cursor;

import java.io.Serializable;

public class Package implements Serializable{

	private boolean available = false;
	private boolean downloaded = false;
	private String iconId = "";
	private String iconURL = "";
	private String language = "";
	private String licenses = "";
	private String name = "";
	private String packageId = "";
	private boolean pendingToDownload = false;
	private int priceInCoins = 0;
	private String version = "";
	
	public Package(){
		
	}
	
	/**
	 * Reads only the row the cursor is on now, so the caller must move the cursor to a row first.
	 * Columns are looked up by name; getColumnIndex returns -1 for a name that is not in the
	 * result set.
	 */
	public Package(Cursor packageCursor){
		// The flags are stored as integers: 0 reads as false and any other value as true.
		this.available = packageCursor.getInt(packageCursor.getColumnIndex("available")) == 0 ? false : true;
		this.downloaded = packageCursor.getInt(packageCursor.getColumnIndex("downloaded")) == 0 ? false : true;
		
		this.iconId = packageCursor.getString(packageCursor.getColumnIndex("iconId"));
		this.iconURL = packageCursor.getString(packageCursor.getColumnIndex("iconURL"));
		this.language = packageCursor.getString(packageCursor.getColumnIndex("language"));
		this.licenses = packageCursor.getString(packageCursor.getColumnIndex("licenses"));
		this.name = packageCursor.getString(packageCursor.getColumnIndex("name"));
		this.packageId = packageCursor.getString(packageCursor.getColumnIndex("packageId"));
		this.pendingToDownload = packageCursor.getInt(packageCursor.getColumnIndex("pendingToDownload")) == 0 ? false : true;
		
		// Price is read as a plain integer count of coins.
		this.priceInCoins = packageCursor.getInt(packageCursor.getColumnIndex("priceInCoins"));
		this.version = packageCursor.getString(packageCursor.getColumnIndex("version"));
	}
	
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean available) {
		this.available = available;
	}
	public boolean isDownloaded() {
		return downloaded;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public String getIconId() {
		return iconId;
	}
	public void setIconId(String iconId) {
		this.iconId = iconId;
	}
	public String getIconURL() {
		return iconURL;
	}
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getLicenses() {
		return licenses;
	}
	public void setLicenses(String licenses) {
		this.licenses = licenses;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPackageId() {
		return packageId;
	}
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
	public boolean isPendingToDownload() {
		return pendingToDownload;
	}
	public void setPendingToDownload(boolean pendingToDownload) {
		this.pendingToDownload = pendingToDownload;
	}
	public int getPriceInCoins() {
		return priceInCoins;
	}
	public void setPriceInCoins(int priceInCoins) {
		this.priceInCoins = priceInCoins;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	
	
}
