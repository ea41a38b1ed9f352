/*
 * Holds one status type: its collection, name, label, colour, id, customer id and sequence index.
 * String getters return an empty string in place of null, so callers such as the collection
 * grouping never see a null name. isValid accepts only non-empty names and positive ids and index.
 */
package org.zaldetia.alertclient.android.status;

public class StatusInf
{
    private String m_sCollectionName;
    private String m_sStatusName;
    private String statusColour;
    private int m_iStatusId;
    private int m_iCustomerId;
    private int m_iSequenceIndex;
    private String m_sStatusLabel;

    /**
     * All five checks must pass; a zero or negative customer id, status id or sequence index makes
     * the object invalid.
     */
    public boolean isValid() {
        if (m_sStatusName != null && m_sStatusName.length() > 0 &&
                m_sCollectionName != null && m_sCollectionName.length() > 0 &&
                m_iStatusId > 0 && m_iCustomerId > 0 && m_iSequenceIndex > 0) {
            return true;
        }
        return false;
    }

    public int getCustomerId() {
        return m_iCustomerId;
    }
    public void setCustomerId(int iCustomerId) {
        m_iCustomerId = iCustomerId;
    }

    public int getSequenceIndex() {
        return m_iSequenceIndex;
    }
    public void setSequenceIndex(int m_iSequenceIndex) {
        this.m_iSequenceIndex = m_iSequenceIndex;
    }

    public String getCollectionName() {
        return (m_sCollectionName == null) ? "" : m_sCollectionName;
    }
    public void setCollectionName(String sCollectionName) {
        m_sCollectionName = sCollectionName;
    }

    public String getStatusName() { return (m_sStatusName == null) ? "" : m_sStatusName; }

    public String getStatusLabel() { return (m_sStatusLabel == null) ? "" : m_sStatusLabel; }

    public String getStatusColour() { return (statusColour == null) ? "" : statusColour; }
    public void setStatusColour(String colour) { this.statusColour = colour; }

    public void setStatusName(String m_sStatusName) {
        this.m_sStatusName = m_sStatusName;
    }

    public void setStatusLabel(String sLabel) {
        m_sStatusLabel = sLabel;
    }

    public int getStatusId() { return m_iStatusId; }

    public void setStatusId(int m_iStatusId) {
        this.m_iStatusId = m_iStatusId;
    }

    /**
     * Shows the label if it is non-empty, otherwise the collection name, otherwise "---".
     */
    @Override
    public String toString() {
        if (m_sStatusLabel != null && m_sStatusLabel.length() > 0) {
            return (m_sStatusLabel);
        } else if(m_sCollectionName != null && m_sCollectionName.length() > 0) {
            return (m_sCollectionName);
        } else {
            return "---";
        }
    }
}
