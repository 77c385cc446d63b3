/*
 * Callback contract with separate success and failure notifications, neither carrying data.
 */
package com.telrero.petbar_android.api;

public interface CompletionListener
{
	void onSuccess();
	void onFailure();
}
