/*
 * A menu command that, when selected, asks the helper it was built with to switch to screen 6.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.menu.IMenuCommandListener;

class ScreenSixMenuCommand implements IMenuCommandListener
{
  ScreenSixMenuCommand(AndroidClientHelper h)
   { helper = h; }
   
// Implementation of IMenuCommandListener
   
public void menuCommandSelected()
   { helper.setScreen(6); }
   
AndroidClientHelper helper;
}
