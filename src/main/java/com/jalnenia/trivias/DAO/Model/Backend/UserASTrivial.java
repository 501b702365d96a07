/*
 * Holds the signed-in user's data. The id and name come from the login reply's JSON, and the other
 * fields are set one by one through setters. resetModel puts every field back to its starting
 * value, so the same instance can be cleared and filled again. Language and time zone are not
 * stored: they are read from the device on each call.
 */
package com.jalnenia.trivias.DAO.Model.Backend;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The user of the app. The award URLs are never null ("" when there is none), and the language
 * and time zone are the device's own.
 */
public class UserASTrivial {

	String idUser;
	String nameUser;
	String password;
	String email;
	String country;
	String deviceId;
	String pictureURL;
	String awardUrl = "";
	String awardWinnerUrl = "";

	public UserASTrivial(){

	}

	/**
	 * Sets only the id and password. Name, email and the other fields stay null.
	 */
	public UserASTrivial(String idUser, String password) {
		this.idUser = idUser;
		this.password = password;
	}

	/**
	 * Built from the "response" object of the login reply: "userId" and "name". Absent or null keys
	 * leave the field null.
	 */
	public UserASTrivial(JSONObject jsonObject) {
		// Any exception is only printed. A null object therefore ends here with every field still
		// at its default, and an object with neither key gives a user whose id and name are null.
		try {
			if(jsonObject.has("userId") && !jsonObject.isNull("userId")){
				this.idUser = jsonObject.getString("userId");
			}
			if(jsonObject.has("name") && !jsonObject.isNull("name")){
				this.nameUser = jsonObject.getString("name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches the field defaults: the award URLs go back to "" rather than null, which keeps them
	 * never null.
	 */
	public void resetModel() {
		idUser = null;
		nameUser = null;
		password = null;
		email = null;
		country = null;
		deviceId = null;
		pictureURL = null;
		awardUrl = "";
		awardWinnerUrl = "";
	}

	public String getIdUser() {
		return idUser;
	}

	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}

	public String getNameUser() {
		return nameUser;
	}

	public void setNameUser(String nameUser) {
		this.nameUser = nameUser;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Read from the device locale on each call, not stored, so resetModel has no effect on it. For
	 * example, a Spanish locale gives "es".
	 */
	public String getUserLang() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * A zone ID such as "Europe/Madrid", also read fresh on each call.
	 */
	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public String getAwardUrl() {
		return awardUrl;
	}

	public void setAwardUrl(String awardUrl) {
		this.awardUrl = awardUrl;
	}

	public String getAwardWinnerUrl() {
		return awardWinnerUrl;
	}

	public void setAwardWinnerUrl(String awardWinnerUrl) {
		this.awardWinnerUrl = awardWinnerUrl;
	}
}
