package com.selriria.library.utility;

/**
 * Implemented by the activity that submits a report. The upload calls both on the UI thread:
 * processResponse with the server's answer, then proceed when the upload succeeded.
 */
public interface SubmitResponder {

	void processResponse(String response);

	void proceed(String title);
}
