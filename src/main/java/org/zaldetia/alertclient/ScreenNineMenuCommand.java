/*
 * A menu command that, when selected, asks the helper it was built with to switch to screen 9.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.menu.IMenuCommandListener;

class ScreenNineMenuCommand implements IMenuCommandListener
{
  ScreenNineMenuCommand(AndroidClientHelper h)
   { helper = h; }
   
// Implementation of IMenuCommandListener
   
public void menuCommandSelected()
   { helper.setScreen(9); }
   
AndroidClientHelper helper;
}
