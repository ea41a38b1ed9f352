/*
 * Turns a map of permission names to granted flags into diagnostics output: either one XML
 * permission element per entry inside a permissions wrapper, or two-column rows in a Vector. Each
 * XML entry goes through an instance whose getValue supplies the attribute values that
 * setElementAttributes writes, with the android.permission. prefix stripped from the name.
 */
package org.zaldetia.alertclient.android.misc.diagnostics;

import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.android.misc.settings.coding.ClientAttributes;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class PermissionAttributes extends ClientAttributes
{
    public final static int ATTRIBUTE_PERMISSION = 0;
    public final static int ATTRIBUTE_VALUE = 1;
    private static final String PERMISSION_NAME_PREFIX = "android.permission.";
    private String permission;
    private boolean value;

    public PermissionAttributes(String permission, boolean value)
    {
        this.permission = permission;
        this.value = value;
        // The attribute names line up with the index constants, so index 0 is written as
        // permission and index 1 as value.
        ATTRIBUTES = new String[] { Diagnostics.ELEMENT_PERMISSION, "value" };
    }

    @Override
    public String getValue(int iAttribute)
    {
        switch (iAttribute)
        {
            case ATTRIBUTE_PERMISSION :
                // Strips the prefix only when it starts the name; for example,
                // android.permission.CAMERA becomes CAMERA, while a name from another namespace
                // passes unchanged.
                return permission.indexOf(PERMISSION_NAME_PREFIX) == 0 ? permission.substring(PERMISSION_NAME_PREFIX.length()) : permission;
            case ATTRIBUTE_VALUE :
                return Boolean.toString(value);
        }

        return null;
    }

    public static void encode(KXmlSerializer s, Hashtable<String, Boolean> permissions) throws Exception
    {
        // A null or empty map writes nothing, not even an empty permissions element; entries
        // follow the Hashtable's key order, which is unspecified.
        if (permissions != null && permissions.size() > 0)
        {
            s.startTag(null, Diagnostics.ELEMENT_PERMISSIONS);
            for (String permission : permissions.keySet())
            {
                boolean value = permissions.get(permission).booleanValue();
                s.startTag(null, Diagnostics.ELEMENT_PERMISSION);
                setElementAttributes(s, new PermissionAttributes(permission, value));
                s.endTag(null, Diagnostics.ELEMENT_PERMISSION);
            }
            s.endTag(null, Diagnostics.ELEMENT_PERMISSIONS);
        }
    }

    public static void encode(Vector<String[]> values, Hashtable<String, Boolean> permissions) throws Exception
    {
        if (permissions != null && permissions.size() > 0)
        {
            for (String permission : permissions.keySet())
            {
                // Each row is {short name, Allowed or DENIED}, using the same prefix stripping as
                // getValue.
                values.add(new String[] {
                        permission.indexOf(PERMISSION_NAME_PREFIX) == 0 ? permission.substring(PERMISSION_NAME_PREFIX.length()) : permission,
                        permissions.get(permission).booleanValue()
                        ? "Allowed"
                        : "DENIED"});
            }
        }
    }

    /**
     * Collects {time, level, seconds since the highest level} for every recorded battery level divisible by 5.
     */
    private static Vector logBatteryDecayTimes(final long[] adBatteryLevels)
    {
        Vector lstDecayTimes = new Vector();
        // Holds the index of the highest recorded multiple-of-5 level; that level is the reference
        // and gets no row of its own.
        int iStartLevelIndex = -1;
        // Index i stands for level i+1, so the array needs at least 100 entries, and a time of 0
        // or less marks a level never reached. For example, level 100 at 1000000 and level 95 at
        // 1300000 give one row {1300000, 95, 300}.
        for (int i = 99; i >= 0; i--)
        {
            long dTime = adBatteryLevels[i];
            if (dTime > 0)
            {
                int iBatteryLevel = i + 1;
                if (iBatteryLevel % 5 == 0)
                {
                    if (iStartLevelIndex == -1)
                    {
                        iStartLevelIndex = i;
                    }
                    else
                    {
                        lstDecayTimes.addElement(new long[] { dTime, iBatteryLevel, ((int)(dTime - adBatteryLevels[iStartLevelIndex]))/1000 });
                    }
                }
            }
        }

        return lstDecayTimes;
    }
}
