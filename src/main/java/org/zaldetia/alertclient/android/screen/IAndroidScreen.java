/*
 * Contract for a screen that creates, holds and drops its Fragment, and supplies its menu items,
 * title and value refresh.
 */
package org.zaldetia.alertclient.android.screen;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.android.menu.ScreenMenuItem;

public interface IAndroidScreen
{
	public Fragment newFragment();
	public void setFragment(Fragment fragment);
	public Vector<ScreenMenuItem> getMenu();
	public String getTitle();
	public Fragment getFragment();
	public void destroyFragment();
	public void refreshValues();
}
