package org.zaldetia.alertclient.android.message;

/**
 * Receives the result of a text entry screen: the text the user confirmed, or a cancel.
 */
public interface ITextEntryListener
{
	void textEntered(String text);

	void textCancelled();
}
