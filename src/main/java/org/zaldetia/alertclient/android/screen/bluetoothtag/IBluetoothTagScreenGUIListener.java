/*
 * Receives formatted text with a colour index for one field index, meant for either that field's
 * label or its value.
 */
package org.zaldetia.alertclient.android.screen.bluetoothtag;

public interface IBluetoothTagScreenGUIListener
{
    public void updateFieldLabel(int source, int view, String label, int colorType);
    public void updateFieldValue(int source, int view, String text, int colorType);
}
