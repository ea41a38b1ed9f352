/*
 * Screen listener for text entry, set up with a title, initial text, hint, two commands, multiline
 * and password flags, and a result listener.
 */
package org.zaldetia.alertclient.android.screen;

import org.zaldetia.alertclient.android.message.ITextEntryListener;

public interface ITextScreenListener extends IScreenListener
{
	public String getText();
	public void initTextEntry(String p_sTitle, 
			   				  String p_sInitialText, 
			   				  String p_sInitialHint, 
			   				  String p_sCommand1, 
			   				  String p_sCommand2,
			   				  boolean p_bMultiline, 
			   				  boolean p_bUsePasswordCharacter, 
			   				  ITextEntryListener p_hTextEntryListener);
}
