package org.zaldetia.alertclient.android.misc.networkinfo;

/**
 * Holds one URL parameter with two connection flags. The flags are independent:
 * hasConnectedSuccessfully stays as set even after setLastConnectionSucessful(false), so a
 * parameter can have succeeded once while its latest attempt failed. Both start false.
 */
public class UrlParameter
{
    private String m_sUrlParameter;
    private boolean m_bHasConnectedSuccessfully;
    private boolean m_bLastConnectionSucessful;
    
    public UrlParameter(String sUrlParameter)
    {
        m_sUrlParameter = sUrlParameter;
    }

    /**
     * @return the url parameter
     */
    public String getUrlParameter()
    {
        return m_sUrlParameter;
    }

    /**
     * @param sUrlParameter the url parameter to set
     */
    public void setUrlParameter(String sUrlParameter)
    {
        m_sUrlParameter = sUrlParameter;
    }

    /**
     * @return whether a connection has succeeded
     */
    public boolean hasConnectedSuccessfully()
    {
        return m_bHasConnectedSuccessfully;
    }

    /**
     * @param bHasConnectedSuccessfully whether a connection has succeeded
     */
    public void setHasConnectedSuccessfully(boolean bHasConnectedSuccessfully)
    {
        m_bHasConnectedSuccessfully = bHasConnectedSuccessfully;
    }

    /**
     * @return whether the last connection succeeded
     */
    public boolean isLastConnectionSucessful()
    {
        return m_bLastConnectionSucessful;
    }

    /**
     * @param bIsLastSuccessful whether the last connection succeeded
     */
    public void setLastConnectionSucessful(boolean bIsLastSuccessful)
    {
        m_bLastConnectionSucessful = bIsLastSuccessful;
    }
}
