// Stand-in for the Facebook SDK 3.x GraphUser: a Facebook user as the Request stand-in gives it.
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();

	String getUsername();

	String getFirstName();

	String getLastName();
}
