package org.zaldetia.alertclient.android.menu;

/**
 * The action behind a menu item, run when the user selects the item.
 */
public interface IMenuCommandListener
{
	/**
	 * Runs when its item is selected. ScreenMenuItem calls it only when the item has a listener.
	 */
	void menuCommandSelected();
}
