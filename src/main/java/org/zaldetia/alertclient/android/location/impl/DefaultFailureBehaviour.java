/*
 * Empty default implementation of the methodless IFailureBehaviour interface.
 */
package org.zaldetia.alertclient.android.location.impl;

import org.zaldetia.alertclient.android.location.behaviour.IFailureBehaviour;

public class DefaultFailureBehaviour implements IFailureBehaviour
{
}
