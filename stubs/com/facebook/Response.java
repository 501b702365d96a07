// Stand-in for the Facebook SDK 3.x Response: the Request stand-in passes one to its callbacks; nothing reads it.
package com.facebook;

public class Response {

	Response() {
	}
}
