package org.zaldetia.alertclient.android.screen.appstatus;

/**
 * Interface for receiving status screen updates
 */
public interface IStatusScreenGUIListener
{
	/** Update field label
	 * @param grp field group
	 * @param field field
	 * @param txt label text
	 * @param color text colour
	 */
	public void updateFieldLabel(int grp, int field, String txt, int color);
	
	/** Update field value
	 * @param grp field group
	 * @param field field
	 * @param val value text
	 * @param color text colour
	 */
	public void updateFieldValue(int grp, int field, String val, int color);
}
