/*
 * Callbacks for a support screen's view: setting labels and values by category and field index,
 * showing or hiding a category, attaching click and long-click handlers, and fetching the hosting
 * fragment.
 */
package org.zaldetia.alertclient.android.screen.support;

import android.view.View;

import androidx.fragment.app.Fragment;

public interface ISupportScreenGUIListener {
	public void updateFieldLabel(int p_category, int p_field, String p_sValue,
			final int p_colour, boolean inGuiThread);
	public void updateFieldValue(int p_category, int p_field, String p_sValue,
			final int p_colour, boolean inGuiThread);
	public void updateFieldGroup(int p_category, boolean visible);
	public Fragment fragment();
	public void updateFieldOnClick(int p_category, int p_field, View.OnClickListener p_onClickListener);
	public void updateFieldOnLongClick(int p_category, int p_field, View.OnLongClickListener p_onLongClickListener);
}
