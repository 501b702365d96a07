/*
 * Holds the version and date of a package list, read from a JSON object or from the first row of a
 * database Cursor. Only the JSON constructor sets packagesByLanguage. Any failure in either
 * constructor is printed and stops parsing, so fields not yet read stay null.
 */
package com.jalnenia.trivias.DAO.Model.Database;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PackagesDefinition {
	
	private String version;
	private Date date;
	private JSONObject packagesByLanguage;
	
	/**
	 * Each key is used only when present and not JSON null. A bad date throws before
	 * packagesByLanguage is read, so that field then stays null.
	 */
	public PackagesDefinition(JSONObject packageJSON){
		
		try {
			if(packageJSON.has("version") && !packageJSON.isNull("version")){
				this.version = packageJSON.getString("version");
			}
			if(packageJSON.has("date") && !packageJSON.isNull("date")){
				String dateStr = packageJSON.getString("date");
				// Expects eight digits in year, month, day order, with no separators.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				this.date = sdf.parse(dateStr);
			}
			if(packageJSON.has("packagesByLanguage") && !packageJSON.isNull("packagesByLanguage")){
				this.packagesByLanguage = packageJSON.getJSONObject("packagesByLanguage");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public PackagesDefinition(Cursor packageCursor){
		
		try {
			// An empty cursor leaves version and date null.
			if(packageCursor.moveToFirst()){
				this.version = packageCursor.getString(packageCursor.getColumnIndex("version"));
				String dateStr = packageCursor.getString(packageCursor.getColumnIndex("date"));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				this.date = sdf.parse(dateStr);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public JSONObject getPackagesByLanguage() {
		return packagesByLanguage;
	}

	public void setPackagesByLanguage(JSONObject packagesByLanguage) {
		this.packagesByLanguage = packagesByLanguage;
	}
		
}
