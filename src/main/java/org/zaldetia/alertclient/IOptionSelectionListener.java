/*
 * A serializable callback for an option dialog: optionSelected gets the option number, and
 * dialogFailed reports failure.
 */
package org.zaldetia.alertclient;

import java.io.Serializable;

public abstract class IOptionSelectionListener implements Serializable
{

public abstract void optionSelected(int optionNo);

public abstract void dialogFailed();

private static final long serialVersionUID = 1L;

}
