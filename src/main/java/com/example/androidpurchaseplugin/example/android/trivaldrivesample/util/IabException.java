package com.example.androidpurchaseplugin.example.android.trivaldrivesample.util;

/**
 * Thrown by the synchronous IabHelper calls; it carries the failed IabResult.
 */
public class IabException extends Exception {
	private final IabResult mResult;

	public IabException(int response, String message) {
		super(message);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() {
		return mResult;
	}
}
