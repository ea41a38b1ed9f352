/*
 * Extends IScreenListener with a refresh of the option fields and a way to record the previous
 * screen.
 */
package org.zaldetia.alertclient.android.screen.options;

import org.zaldetia.alertclient.android.screen.IScreenListener;

public interface IOptionsScreenListener extends IScreenListener
{

    void updateFields();
    void setPreviousScreen(int screen);
}
