package org.zaldetia.alertclient.android.menu;

/**
 * One entry of a screen's menu: its text and the command run when it is selected.
 */
public class ScreenMenuItem
{
	/** Identifies the command; -1 for items built without one. */
	private int menuId;
	private String menuText;
	private IMenuCommandListener commandListener;

	/**
	 * Text and listener may be null, as a separator passes both.
	 */
	public ScreenMenuItem(int menuId, String menuText, IMenuCommandListener commandListener)
	{
		this.menuId = menuId;
		this.menuText = menuText;
		this.commandListener = commandListener;
	}

	public ScreenMenuItem(String menuText, IMenuCommandListener commandListener)
	{
		this(-1, menuText, commandListener);
	}

	/**
	 * Only MenuSeparator returns true. Its text is null, so check this before showing text.
	 */
	public boolean isSeparator()
	{
		return false;
	}

	public String getMenuText()
	{
		return menuText;
	}

	/**
	 * Runs the item's command. An item without a command does nothing.
	 */
	public void executeCommand()
	{
		if (commandListener != null)
		{
			commandListener.menuCommandSelected();
		}
	}
}
