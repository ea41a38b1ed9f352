/*
 * Extends the general screen listener with account-info updates and a layout refresh for the
 * support screen.
 */
package org.zaldetia.alertclient.android.screen.support;

import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.screen.IScreenListener;

public interface ISupportScreenListener extends IScreenListener {
	
	public void update(AccountInfo trackaPhoneAccountInfo);

	public void refreshLayout();
}
