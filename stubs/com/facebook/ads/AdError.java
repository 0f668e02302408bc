// Stand-in for the Audience Network SDK (not the real library): a load failure.
package com.facebook.ads;

public class AdError {
	public static final AdError NO_FILL = new AdError(1001, "No fill");

	private final int errorCode;
	private final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorCode + " " + errorMessage;
	}
}
