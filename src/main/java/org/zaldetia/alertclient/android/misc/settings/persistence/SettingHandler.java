/*
 * Base class for a group of settings kept as one XML document under a fixed id in a persistent
 * store. save() has the subclass write its fields through encodeInfo, turns the XML text into
 * UTF-8 bytes, passes them through SimpleCrypto's encrypt and stores them. read() does the reverse
 * and hands the parser to the subclass's decodeInfo. Any failure while reading makes read() call
 * save(), so the current in-memory values replace whatever was stored. The public entry points are
 * synchronized on the handler, and a clearing flag lets subclasses stop save() from writing.
 */
package org.zaldetia.alertclient.android.misc.settings.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.zaldetia.alertclient.android.misc.SimpleCrypto;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

public abstract class SettingHandler {
    private String m_sStoreId;
    private IPersistentStore m_IPersistentStore;
    /**
     * While true, save() returns without writing anything; subclasses switch it through
     * setClearingSettings.
     */
    private boolean m_bIsClearing ;

    public SettingHandler(IPersistentStore store, String sId) {
        m_IPersistentStore = store;
        m_sStoreId = sId;
    }

    protected void saveData(byte[] data) throws Exception {
        checkStore();
        byte[] encrypted = new SimpleCrypto().encrypt(data);
        m_IPersistentStore.saveData(m_sStoreId, encrypted);
    }

    protected boolean isClearingSettings() { return m_bIsClearing; }
    protected void setClearingSettings(boolean bClearing) { m_bIsClearing = bClearing; }

    /**
     * Throws both when the store holds nothing under the id and when it holds something other than
     * a byte array; read() turns either case into a save().
     */
    protected byte[] readData() throws Exception {
        checkStore();
        byte[] result;
        Object encrypted = m_IPersistentStore.readData(m_sStoreId);
        if (encrypted == null)
            throw new Exception("Persistent store null data");

        if (encrypted instanceof byte[])
        {
            result = new SimpleCrypto().decrypt((byte[])encrypted);
        }
        else
        {
            throw new Exception("Persistent store invalid class type");
        }

        return result;
    }

    private void checkStore() throws Exception {
        if (m_IPersistentStore == null)
            throw new Exception("Persistent store not set");
    }


    protected  abstract void decodeInfo(KXmlParser parser) throws Exception ;

    protected  abstract void encodeInfo(KXmlSerializer out) throws Exception ;

    /**
     * nextTag puts the parser on the root start tag before the subclass runs. The subclass must
     * leave it on the root end tag, because the following next() has to reach the end of the
     * document or require throws.
     */
    protected void decodeInfo(byte[] data) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        parser.nextTag();

        decodeInfo(parser);

        parser.next();
        parser.require(XmlPullParser.END_DOCUMENT, null, null);
    }

    /**
     * Returns null instead of throwing when serialisation fails, and save() treats null as nothing
     * to write.
     */
    protected String encodeInfo() {
        String result = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        KXmlSerializer out = new KXmlSerializer();

        try {
            out.setOutput(data, "UTF-8");
            out.startDocument("UTF-8", null);
            encodeInfo(out);
            out.endDocument();
            result = new String(data.toByteArray(), "UTF-8");
        } catch ( Exception e ) {
            // ignore it if it doesn't work
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public synchronized void reset() throws Exception {
        checkStore();
        m_IPersistentStore.deleteData(m_sStoreId);
    }

    public synchronized void save() {
        if (isClearingSettings()) return;

        String info = encodeInfo();

        if (info != null)
        {
            try
            {
                saveData(info.getBytes("UTF-8"));
            }
            catch ( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Declared to throw, but every exception is caught here: a missing, unreadable or malformed
     * record is overwritten by saving the current values.
     */
    public synchronized void read() throws Exception {
        try {
            byte[] data = readData();
            if (data == null) throw new Exception("Null data from store");
            decodeInfo(data);

        } catch (Exception e) {
            save();
        }
    }

}
