package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.diagnostics.Diagnostics;
import org.zaldetia.alertclient.android.misc.settings.Settings;

/**
 * Sends the diagnostics XML to the server. The XML is built when the message is made and only the
 * text is kept, since the message may be cached and Diagnostics and Settings are not Serializable.
 * Source: 0 server request, 1 user, 2 SIM change; only a user send is reported on the handset.
 */
public class DiagnosticsMessage extends ReportMessage
{
	private String m_sDiagnostics;
	private int m_iSource;
	private int m_iType;

	public DiagnosticsMessage(Diagnostics diagnostics, Settings settings, int iSource, int iType, int iTxType, long lTimeBeforeFailoverGPRS)
	{
		super(iTxType, lTimeBeforeFailoverGPRS, false);

		setFriendlyName("Diagnostics");
		setHighPriority(false);
		setQuietHandset(iSource != 1);

		m_iSource = iSource;
		m_iType = iType;
		// May be null if encoding failed; the request is then sent without the XML
		m_sDiagnostics = diagnostics.encodeDiagnostics(iType, settings);
	}

	public String getMessageDetail()
	{
		StringBuffer sb = new StringBuffer();

		// Type 3 sent by the user gives "[3;1]".
		sb.append('[');
		sb.append(m_iType);
		sb.append(';');
		sb.append(m_iSource);
		sb.append(']');

		return sb.toString();
	}

	public Hashtable getMessageParameters()
	{
		Hashtable messageParameters = new Hashtable();

		messageParameters.put("action", Integer.toString(getMessageAction()));
		messageParameters.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
		messageParameters.put("id", GeneralDeviceInfo.getDeviceId());
		messageParameters.put("swver", GeneralAppInfo.getSoftwareVersion());
		messageParameters.put("apptype", GeneralAppInfo.getApplicationType());
		messageParameters.put("type", Integer.toString(m_iType));
		messageParameters.put("source", Integer.toString(m_iSource));

		// Left out entirely rather than sent empty, so the server can tell a failed encoding from
		// empty diagnostics.
		if (m_sDiagnostics != null)
			messageParameters.put("diagnostics", m_sDiagnostics);

		return messageParameters;
	}

	public boolean isResponseOK()
	{
		// The server must answer with the text reply, not just HTTP 200.
		return isResponseTextOK();
	}

	protected int getMessageAction()
	{
		return REQUEST_TYPE_DIAGNOSTICS_TECH_SUPPORT;
	}

	public int getMessageType()
	{
		return MESSAGE_TYPE_DIAGNOSTICS;
	}

	public boolean isByteResponseExpected()
	{
		return false;
	}
}
