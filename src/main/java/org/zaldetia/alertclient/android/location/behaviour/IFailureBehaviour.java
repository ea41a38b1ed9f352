/*
 * Interface with no methods, implemented by DefaultFailureBehaviour.
 */
package org.zaldetia.alertclient.android.location.behaviour;

public interface IFailureBehaviour
{
}
