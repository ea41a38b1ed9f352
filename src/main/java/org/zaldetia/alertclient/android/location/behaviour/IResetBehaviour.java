/*
 * Contract for checking whether GPS needs a reset, and for resetting it.
 */
package org.zaldetia.alertclient.android.location.behaviour;

public interface IResetBehaviour
{
    void checkResetOrRestartRequired(long dtMotionStart);
    void resetGps();
}
