/*
 * Groups status types into named collections, each kept in ascending sequence-index order, and
 * records the customer id they belong to. The map is created lazily on the first add, so every
 * reader treats a null map as empty. Entries are filed under the name from getCollectionName,
 * which turns a null name into an empty string; this matters because Hashtable rejects null keys.
 */
package org.zaldetia.alertclient.android.status;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StatusCollections {
    /**
     * Collection name to its status types, sorted by sequence index; null until the first add.
     */
    private Hashtable<String, Vector<StatusInf>> m_hCollections;

    private int m_iCustomerId;

    public int getCustomerId() {
        return m_iCustomerId;
    }

    public void setCustomerId(int iCustomerId) {
        m_iCustomerId = iCustomerId;
    }

    /**
     * Builds a fresh vector of the keys, in the Hashtable's own enumeration order, which is not
     * sorted.
     */
    public Vector<String> getCollectionNames()
    {
        Vector<String> vCollectionNames = new Vector<String>();
        if(m_hCollections != null)
        {
            Enumeration<String> enu = m_hCollections.keys();
            while(enu.hasMoreElements())
            {
                vCollectionNames.addElement(enu.nextElement());
            }
        }

        return vCollectionNames;
    }

    /**
     * Null input is ignored. Status types with an equal sequence index go after the ones already
     * present.
     */
    public void addCollectionStatusType(StatusInf statusInf)
    {
        if(statusInf != null)
        {
            if(m_hCollections == null)
            {
                m_hCollections = new Hashtable<String, Vector<StatusInf>>();
            }

            Vector<StatusInf> vStatusTypes;
            if(m_hCollections.containsKey(statusInf.getCollectionName()))
            {
                vStatusTypes = m_hCollections.get(statusInf.getCollectionName());
            }
            else
            {
                vStatusTypes = new Vector<StatusInf>();
                m_hCollections.put(statusInf.getCollectionName(), vStatusTypes);
            }

            if(vStatusTypes.size() > 0)
            {
                //Find the object's place in the collection, ordered by sequence index
                for(int i=0; i<vStatusTypes.size(); i++)
                {
                    StatusInf sInf = vStatusTypes.elementAt(i);
                    if(statusInf.getSequenceIndex() < sInf.getSequenceIndex())
                    {
                        vStatusTypes.insertElementAt(statusInf, i);
                        break;
                    } else if(i == vStatusTypes.size() -1 )
                    {
                        vStatusTypes.addElement(statusInf);
                        break;
                    }

                }
            }
            else
            {
                vStatusTypes.addElement(statusInf);
            }
        }
    }

    /**
     * Returns the stored vector itself, so changes made by the caller alter the collection. An
     * unknown name gets a new empty vector that is not stored.
     */
    public Vector<StatusInf> getCollectionStatusTypes(String sCollectionName)
    {
        if(m_hCollections != null && m_hCollections.containsKey(sCollectionName))
        {
            Vector<StatusInf> vStatusTypes = m_hCollections.get(sCollectionName);
            return vStatusTypes;
        }

        return new Vector<StatusInf>();
    }

    /**
     * Removes every collection but keeps the customer id.
     */
    public void clearStatusTypes()
    {
        if(m_hCollections != null)
        {
            m_hCollections.clear();
        }
    }

    /**
     * Joins every collection's types. Within a collection the order is by sequence index; across
     * collections it follows the key enumeration.
     */
    public Vector<StatusInf> getAllStatusTypes()
    {
        Vector<StatusInf> vStatusTypes = new Vector<StatusInf>();
        Vector<String> vCollectionNames = getCollectionNames();
        for(int i=0; vCollectionNames!=null && i<vCollectionNames.size(); i++)
        {
            Vector<StatusInf> vCollectionStatusTypes = getCollectionStatusTypes(vCollectionNames.elementAt(i));
            for(int j=0; vCollectionStatusTypes!=null && j<vCollectionStatusTypes.size(); j++)
            {
                vStatusTypes.addElement(vCollectionStatusTypes.elementAt(j));
            }
        }

        return vStatusTypes;
    }
}
