package com.jalnenia.trivias.DAO.Model.Backend;

import com.facebook.model.GraphUser;
import com.jalnenia.trivias.DAO.Model.Database.RecentFriend;

import org.json.JSONObject;

/**
 * An opponent built from a recent friend, a graph user or a backend JSON object. The first and
 * last names come from the graph user or are split out of the full name.
 */
public class Opponent {
	
	String userId;
	String name;
	
	String deviceId;
	
	String firstName;
	String lastName;

	public Opponent(){
		
	}
	
	public Opponent(RecentFriend recentFriend) {
		this.userId = recentFriend.getFriendId();
		this.name = recentFriend.getName();
		this.deviceId = recentFriend.getDeviceId();
		
		// Splits on single spaces. For example, "Ana Maria Lopez" gives firstName "Ana" and
		// lastName "Maria Lopez", and a one-word name leaves lastName empty. A null name throws a
		// NullPointerException here.
		String[] names = this.name.split(" ");
		int idx = 0;
		// A name made only of spaces splits into no tokens, so firstName keeps the raw name.
		if(names.length > 0){
			firstName = names[0];
		}else{
			firstName = this.name;
		}
		lastName = "";
		
		// Double spaces produce empty tokens. For example, "Ana  Lopez" gives lastName " Lopez".
		if(names.length > 1){
			idx = 0;
			for(String n : names){
				// If we are in the first token we ignore it (is first name)
				// The second token onwards are joined with a single space and
				// added to the last name
				if(idx == 0){
					
				}else if(idx > 1){
					lastName = lastName + " " + n;
				}else{
					lastName = lastName + n;
				}			
				idx++;
			}
		}		
	}
	
	public Opponent(GraphUser graphUser) {
		this.userId = graphUser.getId();
		this.name = graphUser.getName();
		// No device id is taken from a graph user, so it is set to "" rather than left null.
		this.deviceId = "";
		
		this.firstName = graphUser.getFirstName();
		this.lastName = graphUser.getLastName();
	}

	public Opponent(JSONObject jsonObject) {
		try {
			// Parse userId
			if(jsonObject.has("userId") && !jsonObject.isNull("userId")){
				this.userId = jsonObject.getString("userId");
			}
			
			// Parse name
			if(jsonObject.has("name") && !jsonObject.isNull("name")){
				this.name = jsonObject.getString("name");
			}
			
			// Parse deviceId
			if(jsonObject.has("deviceId") && !jsonObject.isNull("deviceId")){
				this.deviceId = jsonObject.getString("deviceId");
			}
			
			// If "name" was absent or null, the split throws and the exception is caught below.
			// firstName and lastName then stay null, while userId and deviceId keep their parsed
			// values.
			String[] names = this.name.split(" ");
			int idx = 0;
			if(names.length > 0){
				firstName = names[0];
			}else{
				firstName = this.name;
			}
			lastName = "";
			
			if(names.length > 1){
				idx = 0;
				for(String n : names){
					// If we are in the first token we ignore it (is first name)
					// The second token onwards are joined with a single space and
					// added to the last name
					if(idx == 0){
						
					}else if(idx > 1){
						lastName = lastName + " " + n;
					}else{
						lastName = lastName + n;
					}			
					idx++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
