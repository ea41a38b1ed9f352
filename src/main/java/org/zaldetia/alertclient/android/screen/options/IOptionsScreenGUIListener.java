/*
 * Declares the GUI operations an options screen drives: laying out fields and separators,
 * initialising fields with a type, description and defaults, and reading, setting or locking their
 * values by integer field id.
 */
package org.zaldetia.alertclient.android.screen.options;

public interface IOptionsScreenGUIListener
{
    void startLayout();

    void finishLayout();

    void addSeparator();

    void addField(int fieldId);

    void updateFieldValue(int field, int choice);

    void updateFieldValue(int field, String sValue);

    String getFieldValue( int field);

    void setFieldEditable(int fieldId, boolean fValue);

    void initField( int field, int fieldType,String p_sDescription, String p_sDefaultValue[] );

    void groupComplete( int groupId );
}
