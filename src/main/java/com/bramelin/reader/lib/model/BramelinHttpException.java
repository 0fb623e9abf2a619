package com.bramelin.reader.lib.model;

/**
 * An Exception subclass with an additional field for the bramelinExceptionCode.
 */
public class BramelinHttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public Exception originalException;
	/**
	 * Stays BramelinExceptionCodeNone (-1) unless a caller sets it, for example to
	 * BramelinExceptionCodeCaptiveNetworkDownloadFailed (-2).
	 */
	public int bramelinExceptionCode = BramelinExceptionCodeNone; // default. 
	public static final int BramelinExceptionCodeNone = -1;
	public static final int BramelinExceptionCodeCaptiveNetworkDownloadFailed = -2;
	
	public String Webpage_signup;
	public String Webpage_password;
	
}
