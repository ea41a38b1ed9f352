/*
 * A menu command that, when selected, asks the helper it was built with to switch to screen 2.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.menu.IMenuCommandListener;

class ScreenTwoMenuCommand implements IMenuCommandListener
{
  ScreenTwoMenuCommand(AndroidClientHelper h)
   { helper = h; }
   
// Implementation of IMenuCommandListener
   
public void menuCommandSelected()
   { helper.setScreen(2); }   

AndroidClientHelper helper;
}
