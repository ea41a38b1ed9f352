/*
 * A menu command that, when selected, asks the helper it was built with to open the camera.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.menu.IMenuCommandListener;

class OpenCameraMenuCommand implements IMenuCommandListener
{
  OpenCameraMenuCommand(AndroidClientHelper h)
   { helper = h; }
   
// Implementation of IMenuCommandListener
   
public void menuCommandSelected()
   { helper.openCamera(); }
   
AndroidClientHelper helper;
}
