/*
 * Extends the application callbacks with the Android main looper, activity and context, plus a
 * toBack request.
 */
package org.zaldetia.alertclient;

import android.content.Context;
import android.os.Looper;

import org.zaldetia.alertclient.android.AlertClientActivity;

public interface IAndroidListener extends IApplicationListener
{

public Looper getMainLooper();

public AlertClientActivity getAndroidActivity();

public Context getAndroidContext();

public void toBack();

}
