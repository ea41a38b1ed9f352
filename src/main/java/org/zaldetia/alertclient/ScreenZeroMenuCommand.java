/*
 * A menu command that, when selected, asks the helper it was built with to switch to screen 0.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.menu.IMenuCommandListener;

class ScreenZeroMenuCommand implements IMenuCommandListener
{

  ScreenZeroMenuCommand(AndroidClientHelper h)
   { helper = h; }
   
// Implementation of IMenuCommandListener
   
public void menuCommandSelected()
  { helper.setScreen(0); }   
    
AndroidClientHelper helper;
}
