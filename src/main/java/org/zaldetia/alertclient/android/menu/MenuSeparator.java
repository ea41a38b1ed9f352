package org.zaldetia.alertclient.android.menu;

/**
 * A divider between groups of menu items. It has no text and no command.
 */
public class MenuSeparator extends ScreenMenuItem
{
	public MenuSeparator()
	{
		// Null text and command, so executeCommand does nothing for a separator.
		super(null, null);
	}

	@Override
	public boolean isSeparator()
	{
		return true;
	}
}
