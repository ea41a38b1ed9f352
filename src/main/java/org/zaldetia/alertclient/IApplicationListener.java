/*
 * Application callbacks: close it, report its class, and turn a raw menu Vector into
 * ScreenMenuItems.
 */
package org.zaldetia.alertclient;

import java.util.Vector;

import org.zaldetia.alertclient.android.menu.ScreenMenuItem;

public interface IApplicationListener 
{

public void closeApplication();

public Class getApplicationClass();

public Vector<ScreenMenuItem> buildMenu(Vector menu);

}
