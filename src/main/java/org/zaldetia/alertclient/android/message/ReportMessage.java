/*
 * Base class for queued server requests. It holds each message's retry, priority, progress and
 * transmission-type state. It builds a bracketed text body from a header, the subclass's detail
 * and a footer, and it parses the server's text response. Subclasses supply the detail, action,
 * type, parameters and response check through the abstract methods. Retry timing runs from a start
 * time set at construction or by resetStartTime: the GPRS window and the back-off delay are both
 * measured from it. The response is stored as bytes by setResponse, and the validity, account,
 * service-flag and pull-message parsers all read it back through getResponse.
 */
package org.zaldetia.alertclient.android.message;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.server.IServerTaskListener;

/**
 * 
 * ReportMessage is an abstract class that defines methods which must be
 * implemented by sub classes.
 */

public abstract class ReportMessage implements Serializable {
	// Retry back-off times in seconds: { retry delay, expiry since start }.
	// An expiry of 0 means the entry never expires.
	private final int[][] RETRY_BACKOFF_TIMES = { { 15, 120 }, { 60, 600 },
			{ 120, 1800 }, { 600, 3600 }, { 1200, 7200 }, { 3600, 0 } };
	/**
	 * Column indices into each RETRY_BACKOFF_TIMES pair.
	 */
	public static final int RETRY_BACKOFF_TIME_INDEX = 0;
	public static final int RETRY_BACKOFF_EXPIRE_INDEX = 1;

	/**
	 * getFailureReason cuts stored reasons to this many characters.
	 */
	public static final int MAX_FAILURE_REASON_LENGTH = 75;

	/**
	 * Marker that getPullMessages searches for; the pulled messages start right after its newline.
	 */
	private final String MESSAGES_PREFIX = "[MESSAGES]\n";

	/**
	 * Counts retries made so far; isMaxRetryIterationsExceeded compares it with the maximum, where
	 * -1 means no limit.
	 */
	private int m_iRetryIterations;
	private int m_iMaxRetryIterations;

	private boolean m_bCancelRetriesOnAccountFailure;
	private boolean m_bShowProgress;
	private String m_sProgressText;
	private boolean m_bNotifyUserOfFailure;

	// Transmission type names, indexed by the TX_TYPE_* values
	public static final String TX_TYPES[] = { "GPRS", "SMS", "GPRS" };
	public static final int TX_TYPE_GPRS = 0;
	public static final int TX_TYPE_TEXT = 1;
	public static final int TX_TYPE_GPRS_WITH_TEXT_FAILOVER = 2;

	// File message items sent with the message
	private Vector m_vFileMessageItems;

	// Suppression of HTTP failure reports
	private boolean m_bDontReportHTTPFailures;

	// Request actions sent to the server
	public static final int REQUEST_TYPE_MESSAGE = 0;
	public static final int REQUEST_TYPE_SERVER_CHECK = 1;
	public static final int REQUEST_TYPE_DOWNLOAD_STATUS_TYPES = 2;
	public static final int REQUEST_TYPE_DOWNLOAD_OPTIONS = 3;
	public static final int REQUEST_TYPE_REPORT_SMS_PORT = 4;
	public static final int REQUEST_TYPE_SYNC_AMBER = 5;
	public static final int REQUEST_TYPE_DIAGNOSTICS_TECH_SUPPORT = 6;
	public static final int REQUEST_TYPE_PULL_MESSAGES = 7;
	public static final int REQUEST_TYPE_PENDING_PULL_MESSAGES = 8;
	public static final int REQUEST_TYPE_PULL_MESSAGE_DELIVERED = 9;
	public static final int REQUEST_TYPE_TEST = 10;
	public static final int REQUEST_TYPE_SERVER_MSISDN = 11;

	// Message types
	public static final int MESSAGE_TYPE_INIITIALISATION = 1;
	public static final int MESSAGE_TYPE_LOCATION_REPORT = 2;
	public static final int MESSAGE_TYPE_ALERT = 3;
	public static final int MESSAGE_TYPE_SERVER_CHECK = 4;
	public static final int MESSAGE_TYPE_STATUS = 5;
	public static final int MESSAGE_TYPE_LOAD_STATUS = 6;
	public static final int MESSAGE_TYPE_REPORT_SMS_PORT = 7;
	public static final int MESSAGE_TYPE_USER_MESSAGE = 8;
	public static final int MESSAGE_TYPE_LOAD_OPTIONS = 9;
	public static final int MESSAGE_TYPE_SYNC_AMBER = 10;
	public static final int MESSAGE_TYPE_COMMAND_RESPONSE = 11;
	public static final int MESSAGE_TYPE_NOTIFICATION = 12;
	public static final int MESSAGE_TYPE_LOW_BATTERY = 13;
	public static final int MESSAGE_TYPE_DIAGNOSTICS = 14;
	public static final int MESSAGE_TYPE_SERVER_MSISDN = 15;
	public static final int MESSAGE_TYPE_LOG_MESSAGE = 16;
	public static final int MESSAGE_TYPE_KEEP_ALIVE = 17;
	public static final int MESSAGE_TYPE_DOWNLOAD_FILE = 18;
	public static final int MESSAGE_TYPE_CONFIG_REPORT = 19;
	public static final int MESSAGE_TYPE_PUSH_TOKEN = 20;

	// Data items
	private long m_lLastRetryTime;
	private long m_lNextRetryTime;

	// The delay before retrying following a failure
	protected long m_lFailureRetryDelay;

	// The delay before retrying following an account
	// or SIM failure
	protected long m_lAccountErrorRetryDelay;
	protected long m_lAccountWaitingRetryDelay;

	// The time in seconds after the start time until the GPRS
	// retry time. If it is zero or less, GPRS is not allowed.
	private long m_lTimeBeforeFailoverGPRS;

	// The friendly name of the message, also the default progress text
	private String m_sFriendlyMessageName;

	// Whether identical messages are removed from the queue
	private boolean m_bRemoveIdenticalMessagesFromQueue;

	// Quiet flag reported to the server
	private boolean m_bQuietServer;

	// Whether the message stays quiet on the handset
	private boolean m_bQuietHandset;

	// Whether all messages with the same id have been sent
	private boolean m_bAllMessagesWithIdSent;

	// This is the transmission type of the message
	private int m_iTxType;

	// This is the time the message was created or last reset
	private long m_lStartTime;

	// This is the response returned from the server
	private byte[] m_byteMessageResponse;

	// The reason for a server message failure
	private String m_sFailureReason;

	// The identifier for initialisation or trace messages
	private String m_sMessageId;

	// Priority of the message in the queue
	private boolean m_bHighPriority;

	// A temporary generated sms id
	private String smsId;

	// cache id
	private String cacheId;
	/**
	 * Flag set and read by callers through isHttpFailureMode and setHttpFailureMode; nothing in
	 * this class acts on it.
	 */
	private boolean httpFailureMode;
	/**
	 * Transient, so it is not serialized and is null on a deserialized message until reassigned.
	 */
	public transient IServerTaskListener m_IServerTaskListener;
	private int responseCode;

	// a sequential message index
	private int messageIndex;
	/**
	 * Static state is not serialized, so only the per-instance messageIndex travels with a stored
	 * message; the lock keeps concurrent constructors from reading the same counter value.
	 */
	private static int lastMessageIndex;
	private static Object messageIndexLock = new Object();

	// server timestamp
	private long timestamp;

	/**
	 * Takes the next sequential index under the shared lock, then sets defaults: high priority,
	 * unlimited retries (-1) and a 15000 minimum retry time. It then stamps the start time that
	 * the GPRS window and the back-off table are measured from.
	 */
	public ReportMessage(int iTxType, long lTimeBeforeFailoverGPRS,
			boolean bNotifyUserOfFailure) {
		synchronized (messageIndexLock) {
			this.messageIndex = ++lastMessageIndex;
		}

		this.m_iTxType = iTxType;
		this.m_lTimeBeforeFailoverGPRS = lTimeBeforeFailoverGPRS;
		this.m_bNotifyUserOfFailure = bNotifyUserOfFailure;
		this.m_bHighPriority = true;
		this.m_iRetryIterations = 0;
		this.m_iMaxRetryIterations = -1;
		this.m_iMinimumRetryTime = 15000; // default, message can
											// customize
		resetStartTime();
	}

	/**
	 * Declared after the constructor but has no initializer, so the constructor's 15000 default is
	 * not overwritten.
	 */
	private int m_iMinimumRetryTime;

	public int getMinimumRetryTime() {
		return m_iMinimumRetryTime;
	}

	public void setMinimumRetryTime(int iMinimumRetryTime) {
		this.m_iMinimumRetryTime = iMinimumRetryTime;
	}

	public void setRemoveIdenticalMessagesFromQueue(boolean bFlag) {
		m_bRemoveIdenticalMessagesFromQueue = bFlag;
	}

	public boolean isRemoveIdenticalMessagesFromQueue() {
		return m_bRemoveIdenticalMessagesFromQueue;
	}

	public void setQuietServer(boolean bQuiet) {
		m_bQuietServer = bQuiet;
	}

	public boolean isQuietServer() {
		return m_bQuietServer;
	}

	public void setQuietHandset(boolean bQuiet) {
		m_bQuietHandset = bQuiet;
	}

	public boolean isQuietHandset() {
		return m_bQuietHandset;
	}

	/**
	 * With a maximum of 3, this turns true only once the count reaches 4, because the test is
	 * strictly greater; -1 disables it.
	 */
	public boolean isMaxRetryIterationsExceeded() {
		if (m_iMaxRetryIterations != -1)
			if (m_iRetryIterations > m_iMaxRetryIterations)
				return true;
		return false;
	}

	public int getMaxRetryIterations() {
		return m_iMaxRetryIterations;
	}

	public void setMaxRetryIterations(int iValue) {
		m_iMaxRetryIterations = iValue;
	}

	public int getRetryIterations() {
		return m_iRetryIterations;
	}

	public void incrementRetryIterations() {
		m_iRetryIterations++;
	}

	public boolean cancelRetriesOnAccountFailure() {
		return m_bCancelRetriesOnAccountFailure;
	}

	public void setCancelRetriesOnAccountFailure(boolean bSet) {
		m_bCancelRetriesOnAccountFailure = bSet;
	}

	/**
	 * Falls back to the friendly name when no text is set or the text is empty.
	 */
	public String getProgressText() {
		if (m_sProgressText != null && m_sProgressText.length() > 0)
			return m_sProgressText;
		else
			return getFriendlyName();
	}

	public boolean showProgress() {
		return m_bShowProgress;
	}

	/**
	 * Passing null clears any earlier progress text, so getProgressText returns the friendly name.
	 */
	public void showProgress(boolean bShow) {
		showProgress(bShow, null);
	}

	public void showProgress(boolean bShow, String sProgressText) {
		this.m_bShowProgress = bShow;
		this.m_sProgressText = sProgressText;
	}

	public void setProgressText(String sProgressText) {
		this.m_sProgressText = sProgressText;
	}

	public boolean isHighPriority() {
		return m_bHighPriority;
	}

	public void setHighPriority(boolean bHighPriority) {
		this.m_bHighPriority = bHighPriority;
	}

	public boolean getDontReportHTTPFailures() {
		return this.m_bDontReportHTTPFailures;
	}

	public void setDontReportHTTPFailures(boolean bFlag) {
		m_bDontReportHTTPFailures = bFlag;
	}

	/**
	 * When nothing has been added, this returns a new empty Vector that is not stored, so adding
	 * to it does not attach items; use addFileMessageItem instead.
	 */
	public Vector getFileMessageItems() {
		if (m_vFileMessageItems == null)
			return new Vector();
		else
			return m_vFileMessageItems;
	}

	/**
	 * Null items are ignored; the vector is created on the first real item.
	 */
	public void addFileMessageItem(FileMessageItem message) {
		if (message != null) {
			if (m_vFileMessageItems == null)
				m_vFileMessageItems = new Vector();
			m_vFileMessageItems.addElement(message);
		}
	}

	/**
	 * A positive fixed delay set by a subclass wins. Otherwise the first table row whose expiry
	 * has not yet passed is used. For example, 300 seconds after start, row one (expiry 120) has
	 * passed and row two (expiry 600) applies, giving 60000 ms. The last row has expiry 0 and
	 * always matches, so the table path never falls through.
	 */
	public long getFailureRetryDelay() {
		if (m_lFailureRetryDelay <= 0) {
			for (int i = 0; i < RETRY_BACKOFF_TIMES.length; i++) {
				int iRetryTime = RETRY_BACKOFF_TIMES[i][RETRY_BACKOFF_TIME_INDEX];
				int iExpireTime = RETRY_BACKOFF_TIMES[i][RETRY_BACKOFF_EXPIRE_INDEX];
				if ((iExpireTime == 0 || GeneralUtils
						.getSecondsElapsed(m_lStartTime) < iExpireTime)) {
					int iRetryMilliseconds = iRetryTime * 1000;
					return iRetryMilliseconds;
				}
			}
		}

		return m_lFailureRetryDelay;
	}

	public long getAccountErrorRetryDelay() {
		return m_lAccountErrorRetryDelay;
	}

	public long getAccountWaitingRetryDelay() {
		return m_lAccountWaitingRetryDelay;
	}

	public int getTxType() {
		return m_iTxType;
	}

	public void setTxType(int iTxType) {
		this.m_iTxType = iTxType;
	}

	/**
	 * Decodes with the platform default charset and returns an empty string rather than null when
	 * no response is stored.
	 */
	public String getResponse() {
		if (m_byteMessageResponse != null)
			return new String(m_byteMessageResponse);
		else
			return "";
	}

	/**
	 * 
	 * get data returned from server, bytes only
	 */
	public byte[] getByteResponse() {
		// Returns the stored array itself, so changes to it change this message's response.
		return m_byteMessageResponse;
	}

	public boolean notifyUserOfFailure() {
		return m_bNotifyUserOfFailure;
	}

	public void setResponse(byte[] byteMessageResponse) {
		this.m_byteMessageResponse = byteMessageResponse;
	}

	public String getFriendlyName() {
		return m_sFriendlyMessageName;
	}

	public void setFriendlyName(String sFriendlyMessageName) {
		this.m_sFriendlyMessageName = sFriendlyMessageName;
	}

	public void setLastRetryTime() {
		m_lLastRetryTime = System.currentTimeMillis();
	}

	public long getLastRetryTime() {
		return m_lLastRetryTime;
	}

	public long getNextRetryTime() {
		return m_lNextRetryTime;
	}

	public void setNextRetryTime(long lNextRetryTime) {
		m_lNextRetryTime = lNextRetryTime;
	}

	/**
	 * Restarts both the back-off table and the GPRS window, and clears the last retry time.
	 */
	public void resetStartTime() {
		m_lStartTime = System.currentTimeMillis();
		m_lLastRetryTime = 0;
	}

	// Returns the retry time of the message as a string.
	public String getRetryTimeString(int iTxType) {
		// Formats the absolute retry time with Date.toString in the default time zone.
		long lTime = getRetryTime(iTxType);

		Date date = new Date(lTime);
		return date.toString();
	}

	/**
	 * GPRS is allowed only while the GPRS window is positive, and TEXT is always allowed.
	 * TX_TYPE_GPRS_WITH_TEXT_FAILOVER and any other value return false.
	 */
	public boolean isTxTypeAllowed(int iTxType) {
		if (iTxType == TX_TYPE_GPRS && m_lTimeBeforeFailoverGPRS > 0)
			return true;

		if (iTxType == TX_TYPE_TEXT)
			return true;

		return false;
	}

	/**
	 * For GPRS this is the start time plus the window in seconds; for example, 180 gives start +
	 * 180000 ms. For any other type it is the start time itself.
	 */
	public long getRetryTime(int iTxType) {
		long lTimeDiff = 0;
		if (iTxType == TX_TYPE_GPRS)
			lTimeDiff = m_lTimeBeforeFailoverGPRS * 1000L;

		return m_lStartTime + lTimeDiff;
	}

	/**
	 * True only when the current time is strictly after the retry time from getRetryTime.
	 */
	public boolean isRetryTimeExpired(int iTxType) {
		long lTime = getRetryTime(iTxType);

		long lCurrentTime = System.currentTimeMillis();
		if (lCurrentTime > lTime)
			return true;

		return false;
	}

	/**
	 * Text placed between the header and footer by getMessage.
	 */
	protected abstract String getMessageDetail();

	/**
	 * Request action code; subclasses put it into their parameters under "action".
	 */
	protected abstract int getMessageAction();

	public abstract boolean isResponseOK();

	public abstract boolean isByteResponseExpected();

	public abstract int getMessageType();

	public abstract Hashtable getMessageParameters();

	/**
	 * Returns false by default, so messages are never treated as duplicates unless a subclass
	 * overrides this.
	 */
	public boolean isIdenticalMessage(ReportMessage iServerMessage) {
		return false;
	}

	/**
	 * The result has the form header + detail + footer, for example
	 * "[ACP][version][device][user][7][5000][/ACP]" for an SMS port message.
	 */
	public String getMessage() {
		StringBuffer message = new StringBuffer();
		String sMessageHeader = getMessageHeader();
		String sMessageDetail = getMessageDetail();
		String sMessageFooter = getMessageFooter();

		message.append(sMessageHeader).append(sMessageDetail)
				.append(sMessageFooter);

		return message.toString();
	}

	private String getMessageHeader() {
		StringBuffer messageHeader = new StringBuffer();
		// Four bracketed fields follow the literal marker in this order: software version, device
		// id, user info and the subclass's message type.
		messageHeader.append("[ACP]")
				.append('[').append(GeneralAppInfo.getSoftwareVersion())
				.append(']').append('[').append(GeneralDeviceInfo.getDeviceId())
				.append(']').append('[').append(GeneralDeviceInfo.getUserInfo())
				.append(']').append('[').append(getMessageType()).append(']');

		return messageHeader.toString();
	}

	private String getMessageFooter() {
		StringBuffer messageFooter = new StringBuffer();
		messageFooter.append("[/ACP]");

		return messageFooter.toString();
	}

	// Returns the first line of the server's response
	public String getResponseValidityValue() {
		String sResponse = getResponse();
		if (sResponse != null) {
			int iCR = sResponse.indexOf("\n");
			if (iCR == -1)
				iCR = sResponse.length();

			sResponse = sResponse.substring(0, iCR);
		}

		return sResponse;
	}

	public double getLatestSoftwareVersion() {
		return 0;
	}

	/**
	 * Reads the third line of the response, the text between the second and third newlines, as
	 * comma-separated flags. A flag is true only when its text begins with "true". For example,
	 * "OK\nx\ntrue,false,true\n" with three services gives [true, false, true]. Slots with no flag
	 * stay false; flags beyond the array length are ignored; a response with fewer than three
	 * newlines gives all false.
	 */
	public boolean[] getEnabledServices() {
		// Initialise the return value
		boolean[] bEnabledServices = new boolean[AccountInfo.ENABLED_SERVICES.length];

		String sResponse = getResponse();
		if (sResponse != null) {
			int index0 = sResponse.indexOf("\n");
			int index1 = -1;
			if (index0 != -1)
				index1 = sResponse.indexOf("\n", index0 + 1);

			int index2 = -1;
			if (index1 != -1)
				index2 = sResponse.indexOf("\n", index1 + 1);

			// The third line holds the comma separated service flags
			if (index0 != -1 && index1 != -1 && index2 != -1 && index2 > index1) {
				String sEnabledServices = sResponse.substring(index1 + 1,
						index2);

				// Each pass takes the text before the next comma and drops it plus the comma. The
				// loop stops at the array length or when no comma remains.
				int i = 0;
				int iNext;
				while (i < bEnabledServices.length) {
					iNext = sEnabledServices.indexOf(',');
					if (iNext != -1) {
						String sService = sEnabledServices.substring(0, iNext);
						bEnabledServices[i] = (sService.indexOf("true") == 0);

						sEnabledServices = sEnabledServices.substring(iNext
								+ ",".length());
						i++;
					} else
						break;
				}

				// the last service has no trailing comma
				if (i < bEnabledServices.length)
					bEnabledServices[i] = (sEnabledServices.indexOf("true") == 0);
			}
		}

		return bEnabledServices;
	}

	/**
	 * The first line must equal "OK" exactly; case and surrounding spaces count.
	 */
	public boolean isResponseTextOK() {
		String sServerResponse = getResponseValidityValue();
		return (sServerResponse != null && sServerResponse
				.equals("OK"));
	}

	/**
	 * The two account responses take precedence over any stored reason. Otherwise the stored
	 * reason is cut to 75 characters, and "Unknown" is returned when none is set.
	 */
	public String getFailureReason() {
		if (isResponseAccountFailure())
			return "Handset not initialised on account";

		if (isResponseAccountWaiting())
			return "Initialisation message not yet delivered";

		if (m_sFailureReason == null)
			return "Unknown";
		else if (m_sFailureReason.length() > MAX_FAILURE_REASON_LENGTH)
			return m_sFailureReason.substring(0, MAX_FAILURE_REASON_LENGTH);
		else
			return m_sFailureReason;
	}

	public void setFailureReason(String sFailureReason) {
		this.m_sFailureReason = sFailureReason;
	}

	/**
	 * Keys are numbered by position, for example fileitem0, chunkIndex0, chunkCount0, then
	 * fileitem1 and so on. The chunk values are decimal strings. "mid" and "id" are added only
	 * when a message id is set.
	 */
	public Hashtable getFileItemParameters() {
		Hashtable messageParameters = new Hashtable();

		// For each file message item, we set the object parameter,
		// the index of the current chunk and the total count of chunks
		Vector messages = getFileMessageItems();
		for (int i = 0; i < messages.size(); i++) {
			FileMessageItem fileMessageItem = (FileMessageItem) messages
					.elementAt(i);

			messageParameters.put("fileitem" + i, fileMessageItem);

			messageParameters.put("chunkIndex" + i,
					Integer.toString(fileMessageItem.getChunkIndex()));
			messageParameters.put("chunkCount" + i,
					Integer.toString(fileMessageItem.getChunkCount()));
		}

		if (getMessageId() != null) {
			messageParameters.put("mid", getMessageId());
			messageParameters.put("id", GeneralDeviceInfo.getDeviceId());
		}

		return messageParameters;
	}

	public void setTimeBeforeFailoverGPRS(long lTime) {
		m_lTimeBeforeFailoverGPRS = lTime;
	}

	/**
	 * The whole response must equal "ACC_FAIL", so any extra line or trailing newline does not
	 * match; the same holds for ACC_WAITING below.
	 */
	public boolean isResponseAccountFailure() {
		return "ACC_FAIL".equals(getResponse());
	}

	public boolean isResponseAccountWaiting() {
		return "ACC_WAITING".equals(getResponse());
	}

	public String getMessageId() {
		return m_sMessageId;
	}

	public void setMessageId(String sMessageId) {
		this.m_sMessageId = sMessageId;
	}

	public boolean isAllMessagesWithIdSent() {
		return m_bAllMessagesWithIdSent;
	}

	public void setAllMessagesWithIdSent(boolean bSet) {
		m_bAllMessagesWithIdSent = bSet;
	}

	public String getSmsId() {
		return smsId;
	}

	/**
	 * Builds a 16-character id from the decimal millisecond time padded with random characters;
	 * for example, a 13-digit time gets 3 random characters. The id is stored as well as returned.
	 */
	public String createSmsId() {
		String created = Long.toString(System.currentTimeMillis());
		setSmsId(created + GeneralUtils.getRandomString(16 - created.length()));

		return getSmsId();
	}

	public void setSmsId(String smsId) {
		this.smsId = smsId;
	}

	/**
	 * @return cacheId
	 */
	public String getCacheId() {
		return cacheId;
	}

	/**
	 * 
	 * @param cacheId
	 *            the cacheId to set
	 */
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	/**
	 * http request failed mode
	 * 
	 * @return the httpFailureMode
	 */
	public boolean isHttpFailureMode() {
		return httpFailureMode;
	}

	/**
	 * @param httpFailureMode
	 *            the httpFailureMode to set
	 */
	public void setHttpFailureMode(boolean httpFailureMode) {
		this.httpFailureMode = httpFailureMode;
	}

	/**
	 * @param messageIndex
	 *            the messageIndex to set
	 */
	public void setMessageIndex(int messageIndex) {
		this.messageIndex = messageIndex;
	}

	/**
	 * @return messageIndex
	 */
	public int getMessageIndex() {
		return messageIndex;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Returns the lines after the "[MESSAGES]\n" marker, for example ["a", "b"] from
	 * "OK\n[MESSAGES]\na\nb\n", since String.split drops trailing empty strings. It returns null
	 * when the marker is absent or the first pulled line is blank.
	 */
	public Vector<String> getPullMessages() {
		String response = getResponse();

		if (response == null)
			return null;

		int startIndex = response.indexOf(MESSAGES_PREFIX);
		if (-1 == startIndex)
			return null;

		startIndex += MESSAGES_PREFIX.length();

		String[] recvMessages = response.substring(startIndex).split("\n");
		Vector<String> messages = null;
		if (null != recvMessages && 0 != recvMessages.length) {
			if (0 != recvMessages[0].trim().length()) {
				messages = new Vector<String>();
				for (String item : recvMessages) {
					messages.add(item);
				}
			}
		}

		return messages;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return server timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return whether a server timestamp is set
	 */
	public boolean hasTimestamp() {
		// Zero or negative values count as no timestamp.
		return this.timestamp > 0;
	}
}
