package com.example.androidpurchaseplugin.example.android.trivaldrivesample.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or a negative code
 * of IabHelper's own, with a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	@Override
	public String toString() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
