package com.fenlerel.billing;

/**
 * Outcome of a BillingHelper operation: the store's response code (0 is success) and a message.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/**
	 * Only 0 counts as success; store errors and the helper's negative codes are failures.
	 */
	public boolean isSuccess() {
		return response == BillingHelper.RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
