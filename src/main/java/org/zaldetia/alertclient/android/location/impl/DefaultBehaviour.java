/*
 * Base for the behaviour classes. It keeps the client listener and reads its settings once at
 * construction, so subclasses share that settings object; a null listener fails inside the
 * constructor.
 */
package org.zaldetia.alertclient.android.location.impl;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public abstract class DefaultBehaviour
{
    protected IClientListener clientListener;
    protected Settings settings;

    public DefaultBehaviour(IClientListener clientListener)
    {
        this.clientListener = clientListener;

        // Init
        this.settings = this.clientListener.getSettings();
    }
}
