package org.zaldetia.alertclient.android.message.receive;

import java.util.Vector;

import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.AlertMessage;
import org.zaldetia.alertclient.android.message.DiagnosticsMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.SMSPortMessage;
import org.zaldetia.alertclient.android.message.ServerCheckMessage;
import org.zaldetia.alertclient.android.message.StatusMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.SimpleCrypto;
import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.screen.alert.IAlertHelper;
import org.zaldetia.alertclient.android.server.IServerTaskListener;
import org.zaldetia.alertclient.android.server.ServerRequest;

public class MessageHelper implements IServerTaskListener, IMessageHandler{
	final static String[] MESSAGE_RECEIVER_HEADER = {"TrackaPhoneAC", "TAP"};

	public final static int MESSAGE_RECEIVER_ACTION_LOCATE = 0;
	public final static int MESSAGE_RECEIVER_ACTION_LOAD_SETTINGS = 1;
	public final static int MESSAGE_RECEIVER_ACTION_INITIALISE = 2;
	public final static int MESSAGE_RECEIVER_ACTION_SERVER_CHECK = 3;
	public final static int MESSAGE_RECEIVER_ACTION_PROXY_DETAILS = 4;
	public final static int MESSAGE_RECEIVER_ACTION_CALL_RED_ALERT = 5;
	public final static int MESSAGE_RECEIVER_ACTION_CALL_PHONE_NO = 6;
	public final static int MESSAGE_RECEIVER_ACTION_HANGUP_CALL = 7;
	public final static int MESSAGE_RECEIVER_ACTION_DIAGNOSTIC_REPORT = 8;
	public final static int MESSAGE_RECEIVER_ACTION_URL_QUERYSTRING = 9;
	public final static int MESSAGE_RECEIVER_ACTION_DEBUG_MODE = 10;
	public final static int MESSAGE_RECEIVER_ACTION_REMOTE_LAUNCH = 11;
	public final static int MESSAGE_RECEIVER_ACTION_STOP_RED_MODE = 12;
	public final static int MESSAGE_RECEIVER_ACTION_GET_LOGS = 13;
	public final static int MESSAGE_RECEIVER_ACTION_CANCEL_LOG_REQUEST = 14;
	public final static int MESSAGE_RECEIVER_ACTION_SYSTEM_DUMP = 15;
	public final static int MESSAGE_RECEIVER_ACTION_RESET_GPS = 16;
    public final static int MESSAGE_RECEIVER_ACTION_START_ALERT = 17;
    public final static int MESSAGE_RECEIVER_ACTION_STOP_ALERT = 18;
    public final static int MESSAGE_RECEIVER_ACTION_RESTART = 19;
    public final static int MESSAGE_RECEIVER_ACTION_TOGGLE_FLIGHT_MODE = 20;
    public final static int MESSAGE_RECEIVER_ACTION_DOWNLOAD_FILE = 21;
    public final static int MESSAGE_RECEIVER_ACTION_DOWNLOAD_SW_UPDATE = 22;

	private static int m_iDefaultSmsPort = 16000;
	private static int m_iMaxSmsPort = 16999;
	
	IMessageReceiver messageReceiver;
    boolean m_bMessageListenerOK;
    boolean initialiseMessageReceiver;

    IClientListener m_ITrackaPhoneACPListener;
    IAlertHelper m_IAlertHelper;
    IApplicationListener m_IApplicationListener;

    private Settings settings;

    static final long MIN_SW_UPDATE_NOTIFICATION_TIME = 3600 * 1000; // milliseconds
	
	long m_lLastSoftwareUpdateNotification;
	
	public MessageHelper(IClientListener listener, IAlertHelper alertHelper, IApplicationListener applicationListener, boolean initialiseMessageReceiver) {
		this.m_ITrackaPhoneACPListener = listener;
		this.m_IAlertHelper = alertHelper;
		this.m_IApplicationListener = applicationListener;
        settings = this.m_ITrackaPhoneACPListener.getSettings();
        this.initialiseMessageReceiver = initialiseMessageReceiver;
	}

	public void setMessageReceiver(IMessageReceiver iMessageReceiver) {
    	messageReceiver = iMessageReceiver;

        if (initialiseMessageReceiver && messageReceiver != null) {
            messageReceiver.initialiseReceiver();
        }
    }
    
    public static int getDefaultSmsPort() { return m_iDefaultSmsPort; }
    public static void setDefaultSmsPort(int port) { m_iDefaultSmsPort = port; }

    public static int getMaxSmsPort() { return m_iMaxSmsPort; }
	public static void setMaxSmsPort(int port) { m_iMaxSmsPort = port; }

	public boolean isMessageListenerOK() {
		return m_bMessageListenerOK;
	}

	public void handleMessageSent(ReportMessage reportMessage) {
		if (reportMessage != null) {
            switch (reportMessage.getMessageType()) {
		    	case 1: // initialisation
		            handleInitialisationMessage(reportMessage);
		        break;

                case 4: // server check
                    handleServerCheckResponse(reportMessage);
                break;

                case 14: // diagnostics
                    handleDiagnosticsResponse(reportMessage);
                break;

                case 3: // alert
		        	handleAlertMessageResponse((AlertMessage) reportMessage);
		        	break;
		        
		        case 2: // location
		        	handleLocationReportResponse(reportMessage);
		        	break;
		        
		        case 5: // status
		        	handleStatusReportResponse(reportMessage);
		        	break;
		        
		        case 7: // SMS port report
		        	handleSMSPortReportResponse(reportMessage);
		        	break;

		        case 12: // notification
		        	handleNotification(reportMessage);
		        	break;
	
		        case 17: // keep alive
		        	handleKeepAliveResponse(reportMessage);
		        	break;
	
		        case 9: // load settings
		        	handleLoadSettingsResponse(reportMessage);
		        	break;
	
		        case 8: // user message
		        	handleUserMessageResponse(reportMessage);
		        	break;
	
		        default:
		        	break;
            }
            
            if (reportMessage.m_IServerTaskListener != null) {
            	reportMessage.m_IServerTaskListener.serverTaskComplete(reportMessage);
            }
		}
	}

	private void handleKeepAliveResponse(ReportMessage reportMessage) {
		handlePullMessages(reportMessage);
	}
	
	private void handlePullMessages(ReportMessage reportMessage) {
		Vector<String> vMessages = reportMessage.getPullMessages();
		
		if (vMessages != null && vMessages.size() != 0) {
			for (String strMessage : vMessages) {
				if (!isValidPrefix(strMessage)) {
					// Try decoding the messages
					strMessage = decodeIncomingMessage(strMessage);
				}

				Logger.info("Received pull message", "message", strMessage);

				ServerRequest serverRequest = extractIncomingMessage(strMessage);

				if (serverRequest != null) {
					m_ITrackaPhoneACPListener.handleServerRequest(serverRequest);
				}
			}
		}
	}
	
	private void handleUserMessageResponse(ReportMessage reportMessage) {
		if (reportMessage.isResponseOK()) {
			if (reportMessage.isAllMessagesWithIdSent()) {
				m_ITrackaPhoneACPListener.showMessage(reportMessage.getFriendlyName() + " sent OK");
			}
		} else {
			m_ITrackaPhoneACPListener.showMessage(reportMessage.getFriendlyName() + " failed.\nReason: " + reportMessage.getFailureReason());
		}
	}

	private void handleNotification(ReportMessage reportMessage) {
	}

	private void handleLocationReportResponse(ReportMessage reportMessage) {
		if (reportMessage.isQuietHandset()) return;

		// Transmission type 1 is SMS
		if (reportMessage.getTxType() == 1) {
			m_ITrackaPhoneACPListener.showMessage("Location sent by text message");
		} else {
			m_ITrackaPhoneACPListener.showMessage(String.format("Location %s", reportMessage.isResponseOK() ? "sent OK" : " report failed"));
		}
	}

	private void handleStatusReportResponse(ReportMessage reportMessage) {
		if (reportMessage.isResponseOK()) {
			settings.appInfo.setLastStatusReport(((StatusMessage) reportMessage).getStatusReport().getStatusId());
			settings.appInfo.save();
		} else {
			String strMessage = "Status report could not be sent.\nReason: " + reportMessage.getFailureReason();
			m_ITrackaPhoneACPListener.showMessage(strMessage);
		}
	}

	private void handleAlertMessageResponse(AlertMessage reportMessage) {
	}

	private void handleLoadSettingsResponse(ReportMessage reportMessage) {
		if (!reportMessage.isQuietHandset()) {
			if (reportMessage.isResponseOK()) {
				m_ITrackaPhoneACPListener.showMessage("Settings reloaded OK");
			} else {
				String strMessage = "Settings could not be reloaded.\nReason: " + reportMessage.getFailureReason();
				m_ITrackaPhoneACPListener.showMessage(strMessage);
			}
		}
	}

	private void handleInitialisationMessage(ReportMessage reportMessage) {
	}

    
	private void handleSMSPortReportResponse(ReportMessage reportMessage) {
		if (!reportMessage.isResponseOK()) {
		}
	}
	
	private void handleServerCheckResponse(final ReportMessage reportMessage) {
		Logger.info("Handling Server Check response");

		m_ITrackaPhoneACPListener.stopProgress();

        ServerCheckMessage iscMessage = (ServerCheckMessage) reportMessage;

        if (iscMessage.isInitialisationServerCheck()) {
			m_ITrackaPhoneACPListener.initialisationComplete();
		}

        if (reportMessage.isResponseOK()) {
			boolean[] enabledServices = reportMessage.getEnabledServices();

            if (enabledServices != null && enabledServices.length >= AccountInfo.ENABLED_SERVICES.length) {
				m_ITrackaPhoneACPListener.updateForEnabledServices(enabledServices);
			}

			if (!iscMessage.isQuietHandset()) {
				m_ITrackaPhoneACPListener.showMessage(reportMessage.getFriendlyName() + " OK");
			}

			m_ITrackaPhoneACPListener.updateServerCheckStatus(true, null);

			// Register for message push notifications
			PushMessagingService.init(m_ITrackaPhoneACPListener.context());

		} else {
			if (reportMessage.isResponseAccountFailure() || reportMessage.isResponseAccountWaiting()) {
				m_ITrackaPhoneACPListener.updateServerCheckStatus(false, reportMessage.getFailureReason());
			} else {
				m_ITrackaPhoneACPListener.updateInitialisationStatus(reportMessage.getFailureReason());
			}

			if (reportMessage.isResponseAccountFailure()) {
				m_ITrackaPhoneACPListener.updateForEnabledServices(null);
			}

			if (!iscMessage.isQuietHandset()) {
				m_ITrackaPhoneACPListener.showMessage(reportMessage.getFriendlyName() + " Failed. Reason: " + reportMessage.getFailureReason());
			}
		}

		Logger.info("Completed handling Server Check response");
	}

    private void handleDiagnosticsResponse(ReportMessage reportMessage) {
        DiagnosticsMessage diagReportMessage = (DiagnosticsMessage) reportMessage;

        if (reportMessage.isResponseOK()) {
            if (!diagReportMessage.isQuietHandset()) {
                m_ITrackaPhoneACPListener.showMessage(reportMessage.getFriendlyName() + " sent OK");
            }
        } else {
            if (!reportMessage.isQuietHandset()) {
                String strMsg = reportMessage.getFriendlyName() + " Failed.";

				if (reportMessage.getFailureReason() != null && reportMessage.getFailureReason().trim().length() > 0) {
					strMsg += "\nReason: " + reportMessage.getFailureReason().trim();
				}

                m_ITrackaPhoneACPListener.showMessage(strMsg);
            }
        }
    }

    @Override
    public void serverTaskComplete(ReportMessage reportMessage) {
    	if (reportMessage.isResponseOK()) {
    		// Store the SMS port in the preferences
    		settings.appInfo.setSMSPort(((SMSPortMessage) reportMessage).getSMSPort());
    		settings.appInfo.save();
    	} else {
			// Failed, so hand the message back to the listener
			m_ITrackaPhoneACPListener.addMessage(reportMessage);
		}
    }

    private String decodeIncomingMessage(String strMessage) {
        byte[] baMessage = GeneralUtils.convertHexStringToByteArray(strMessage);

        if (baMessage != null) {
            strMessage = SimpleCrypto.decryptSimple(baMessage);
        }

        return strMessage;
    }
    
    public static boolean isValidPrefix(String message) {
    	Logger.logCall("message", message);
    	
    	if (message != null) {
			for (String strPrefix : MESSAGE_RECEIVER_HEADER) {
				String prefix = String.format("%s:", strPrefix);

				if (message.indexOf(prefix) == 0) {
					return true;
				}
			}
		}

        return false;
    	
    }

	private ServerRequest extractIncomingMessage(String message) {
    	// "prefix:action:detail"
    	int iFirstPos = message.indexOf(':');
    
    	if (iFirstPos != -1) {
    		int iSecondPos = message.indexOf(':', iFirstPos + 1);
    
    		if (iSecondPos != -1) {
    			try {
    				int iRequestType = Integer.parseInt(message.substring(iFirstPos + 1, iSecondPos));
    				String requestDetail = message.substring(iSecondPos + 1);
    
    				return new ServerRequest(iRequestType, requestDetail);
    			} catch (Exception e) {
                }
    		}
    	}
    
    	return null;
    }

    @Override
    public boolean messageReceived(String message) {
    	if (settings.appInfo.isDebugMode()) Logger.info("Rxd msg: " + message);

		if (!isValidPrefix(message)) {
			// Try decoding the messages
			message = decodeIncomingMessage(message);
		}

		boolean messageReceived = false;

		if (isValidPrefix(message)) {
			ServerRequest serverRequest = extractIncomingMessage(message);

			if (serverRequest != null) {
				String summary = "SR: " + serverRequest.getRequestType();

				if (settings.appInfo.isDebugMode()) {
					summary += "," + serverRequest.getRequestDetail();
				}

				Logger.info(summary);
				m_ITrackaPhoneACPListener.handleServerRequest(serverRequest);
				messageReceived = true;
			}
		}

		return messageReceived;
    }

	@Override
	public void messageReceiverInitialised(int port) {
		Logger.info("Report SMS port: " + port);
				
		// If the user registered then set the interval to one hour, otherwise ten minutes because
		// it's possible that user is in the middle of registering and we need to get the port number
		// to them as soon as possible.
		int checkInterval = settings.appInfo.getServerCheckPassed() ? 3600 : 600;

		m_ITrackaPhoneACPListener.updatePort(Integer.toString(port));

		SMSPortMessage reportMessge = new SMSPortMessage(port, 2, checkInterval);
		reportMessge.m_IServerTaskListener = MessageHelper.this;
		m_ITrackaPhoneACPListener.addMessage(reportMessge);
	}
}
