/*
 * Marker type for alert screen listeners; it adds nothing to IScreenListener.
 */
package org.zaldetia.alertclient.android.screen.alert;

import org.zaldetia.alertclient.android.screen.IScreenListener;

public interface IAlertScreenListener extends IScreenListener
{
}
