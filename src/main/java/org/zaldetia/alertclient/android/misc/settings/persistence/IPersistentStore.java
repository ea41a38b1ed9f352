/*
 * Contract for a store that saves, reads and deletes one object per string id; every call may
 * throw.
 */
package org.zaldetia.alertclient.android.misc.settings.persistence;

public interface IPersistentStore {
    public abstract void saveData(String id, Object data) throws Exception ;
    public abstract Object readData(String id) throws Exception ;
    public abstract void deleteData(String id) throws Exception ;
}
