package org.zaldetia.alertclient.android.message.notification;

import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.notification.NotifyCode;

/**
 * SimChangeMessage
 */
public class SimChangeMessage extends NotifyMessage
{
	private String m_sOldIMSI;
	private String m_sNewIMSI;
	
	/**
	 * Instantiates a new sim change message.
	 * 
	 * @param sOldIMSI the old imsi value
	 * @param sNewIMSI the new imsi value
	 * @param iTxInstruction the transmission instruction
	 */
	public SimChangeMessage(String sOldIMSI, String sNewIMSI, int iTxInstruction)
	{
		// The expiry is passed as 0L and the timestamp is taken at construction time.
		super(NotifyCode.CODE_SIM_CHANGED, System.currentTimeMillis(), 0L);
		
		m_sOldIMSI = sOldIMSI;
		m_sNewIMSI = sNewIMSI;

		setTxType(iTxInstruction);
		this.setHighPriority(false);

		// Allow 24 hours before failing over onto GPRS
		if (iTxInstruction == 0 || iTxInstruction == 2)
		{
			setTimeBeforeFailoverGPRS(86400L);
		}
	}
		
	public String getMessageDetail()
	{
		StringBuffer sb = new StringBuffer();

		sb.append('[');
		sb.append(notifyCode.code());
		sb.append(';');
		sb.append(m_lTimestamp);
		sb.append(';');
		// A null IMSI is written as "-", so the field count stays fixed at five: code, time, old,
		// new and network.
		sb.append((m_sOldIMSI == null) ? "-" : m_sOldIMSI);
		sb.append(';');
		sb.append((m_sNewIMSI == null) ? "-" : m_sNewIMSI);
		sb.append(';');
		sb.append(GeneralDeviceInfo.getNetworkName());
		sb.append(']');

		if (getTxType() == 0 || getTxType() == 2)
		{
			sb.append("[SERVER_TIME_ADJUST]");
		}
				
		return sb.toString();
	}
}
