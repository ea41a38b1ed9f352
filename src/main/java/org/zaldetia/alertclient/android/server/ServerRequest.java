/*
 * Holds a request type and detail text that are set only in the constructor; getRequestDetail
 * returns an empty string in place of null.
 */
package org.zaldetia.alertclient.android.server;

public class ServerRequest
{
	private int m_iRequestType;
	private String m_sRequestDetail;
	
	
	public ServerRequest(int iRequestType, String sRequestDetail)
	{
		m_iRequestType = iRequestType;
		m_sRequestDetail = sRequestDetail;
	}
	
	public int getRequestType()
	{
		return m_iRequestType;
	}
	
	public String getRequestDetail()
	{
		return (m_sRequestDetail == null ? "" : m_sRequestDetail);
	}
	
}
