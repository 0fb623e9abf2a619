/*
 * Exception whose message quotes the given URL and states it is not valid.
 */
package com.bramelin.reader.lib.model;

public class ValidUrlException extends Exception {
	private String url;
	
	public ValidUrlException(String url){
		this.url = url;
	}
	
	public String getMessage(){
		return "Url \"" + url + "\" is not Valid";
	}
}
