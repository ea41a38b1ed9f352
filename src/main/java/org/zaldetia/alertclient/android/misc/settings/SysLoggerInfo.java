/*
 * Holds runtime request state for reporting location logs: a flag, a start and an end index, and
 * an optional message. It is a persisted setting group whose XML form is read and written by
 * SysLoggerCoding. The constructor sets the flag to false once the base constructor has run.
 */
package org.zaldetia.alertclient.android.misc.settings;

import org.zaldetia.alertclient.android.misc.settings.coding.SysLoggerCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class SysLoggerInfo extends SettingHandler {
	
	//info provided at runtime
	private boolean reportLocLogs;
	private int reportLocLogsStartIndex;
	private int reportLocLogsEndIndex;
	/**
	 * The message is null until set, and hasReportMessage treats null, empty and whitespace-only
	 * text alike.
	 */
	private String reportMessage;
	
	public SysLoggerInfo(IPersistentStore store, String settingsStoreId) {
		super(store, settingsStoreId); 
		// After construction reportLocLogs is false, the indexes keep their int default of 0 and
		// the message stays null.
		setDefaultReportLocLogs();
	}
	
	/**
	 * Only the flag is reset here; the indexes and the message keep whatever values they had.
	 */
	public void setDefaultReportLocLogs() {
		setReportLocLogs(false);
		setReportLocLogs(false);
	}
	public boolean isReportLocLogs() {
		return reportLocLogs;
	}
	public void setReportLocLogs(boolean reportLocLogs_) {
		reportLocLogs = reportLocLogs_;		
	}
	public boolean hasReportMessage() {
		// The text is trimmed before its length is checked, so a message of only spaces counts as
		// absent; for example, "  " gives false.
		return (reportMessage != null && reportMessage.trim().length() > 0);
	}
	public String getReportMessage() {
		return reportMessage;
	}
	public void setReportMessage(String reportMessage_) {	
		reportMessage = reportMessage_;
	}
	public int getReportLocLogsStartIndex() {
		return reportLocLogsStartIndex;
	}
	/**
	 * The value is stored as given, with no check against the end index or any range.
	 */
	public void setReportLocLogsStartIndex(int reportLocLogsStartIndex_) {
		reportLocLogsStartIndex = reportLocLogsStartIndex_;
	}
	public int getReportLocLogsEndIndex() {
		return reportLocLogsEndIndex;
	}
	public void setReportLocLogsEndIndex(int reportLocLogsEndIndex_) {
		reportLocLogsEndIndex = reportLocLogsEndIndex_;
	}

	
	@Override
	protected void decodeInfo(KXmlParser parser) throws Exception {
		// Parsing is done by SysLoggerCoding, which is given this instance.
		SysLoggerCoding.decodeSettings(parser, this);
	}
	@Override
	protected void encodeInfo(KXmlSerializer ser) throws Exception {
		SysLoggerCoding.encodeSettings(ser, this);
	}

}
