/*
 * A menu command that, when selected, asks the helper it was built with to switch to screen 3.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.menu.IMenuCommandListener;

class ScreenThreeMenuCommand implements IMenuCommandListener
{
  ScreenThreeMenuCommand(AndroidClientHelper h)
   { helper = h; }
   
// Implementation of IMenuCommandListener
   
public void menuCommandSelected()
   { helper.setScreen(3); }
   
AndroidClientHelper helper;
}
