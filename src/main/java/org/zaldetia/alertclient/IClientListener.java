/*
 * Declares a broad callback surface with no state of its own. It covers screen navigation and
 * menus, settings and diagnostics, startup progress, status text, report messages and server
 * traffic, location, alerts, notifications, sounds, Bluetooth, camera and dialling. Results of
 * longer operations come back through listeners passed in: IServerTaskListener for server replies
 * and IOptionSelectionListener for user choices.
 */
package org.zaldetia.alertclient;

import android.content.Context;

import java.util.Vector;

import org.zaldetia.alertclient.android.AlertClientActivity;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.diagnostics.Diagnostics;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;
import org.zaldetia.alertclient.android.server.IServerTaskListener;
import org.zaldetia.alertclient.android.server.ServerRequest;
import org.zaldetia.alertclient.android.status.StatusInf;

public interface IClientListener 
{

public Vector getLogMenu();

public boolean isRunning();

public void applicationActive(boolean flag);

public boolean isApplicationActive();

public void logToScreen(String text);

public void setScreen(int screen);

public void setLastScreen();

public int getCurrentScreenId();

public int getPreviousScreen();

public Context context();

public AlertClientActivity activity();

public Settings getSettings();

public Diagnostics getDiagnostics();

public void refreshOptions(boolean initialise);

public void refreshStatusTypes(boolean initialise);

public Vector getAlertsMenu();

public Vector<ScreenMenuItem> getAppStatusMenu();

public Vector<ScreenMenuItem> getBluetoothTagMenu();

public Vector getReportStatusMenu();

public void getGeneralMenuItems(Vector menuOptions);

public void getNavigationMenuItems(Vector menuOptions,int currentScreenID);
      
public boolean isStartupComplete();

public boolean isInitialising();

public ISensorProvider getSensorProvider();

public long getAppStartTime();

public void initialisationComplete();

/**
 * Overloaded: this form takes a stage string, and the next one takes no argument.
 */
public void updateInitialisationStatus(String stage);

public void updateInitialisationStatus();

public void updateLocation(int status);

/**
 * Takes one boolean per location mode, packed into a single array.
 */
public void updateForEnabledServices(boolean[] enabledLocationModes);

public void updateSensorStatus(String status);

public void updatePort(String comments);

/**
 * The one-argument form gives no way to pass the escape flag that the next overload takes.
 */
public void setStatus(String message);

public void setStatus(String message,boolean escape);

public void finalizeApplication();

/**
 * The choice comes back asynchronously: optionSelected receives an option number, or dialogFailed
 * is called if the dialog cannot complete.
 */
public void getUserSelection(String title,String[] options,int defaultOption,int width,IOptionSelectionListener listener);

public void closeUserSelection();

/**
 * The same ReportMessage type flows through addMessage and the two outcome callbacks, messageSent
 * and messageFailed.
 */
public void addMessage(ReportMessage rm);

public void messageSent(ReportMessage rm);

public void messageFailed(ReportMessage rm);

public void showMessage(String text);

/**
 * Repeats the method of the same name on IApplicationListener, so a class implementing both needs
 * only one body.
 */
public void closeApplication();

/**
 * Overloaded: a plain connected flag here, or free-form state, info and arg strings in the next
 * form.
 */
public void updateHTTPStatus(boolean connected);

public void updateHTTPStatus(String state,String info,String arg);

public void updateServerCheckStatus(boolean success,String comment);

public void handleServerRequest(ServerRequest request);

public void requestProxyPassword(String promptText);

public void updateHTTPConnectingRoute(String route);

public void setLocationMode(int operation,boolean flag);

public void locationUpdated(LocationInf location,LocationCheckInf locationCheck);

public void reportLocation(LocationInf location,int operation,boolean immediate);

/**
 * Returns a boolean as well as taking an IServerTaskListener, whose serverTaskComplete receives
 * the finished ReportMessage.
 */
public boolean reportAlert(int alertType,int helpLevel,byte[] data,IServerTaskListener taskListener);

public void imageCaptured(byte[] imageData);

public void cancelCustomReminder();

public void playCustomReminder();

public void dialPhoneNo(String number);

public void notifyUser(int type,boolean force,int notificationLevel);

public void vibrate(int duration);

public void beepShort();

public void beepLong();

public void bluetoothMessage(String data,String deviceName);

public void toFront();

public void redCallModeStarted();

public void sendDiagnostics(int diagnosticCode,int requestID);

/**
 * Completion is reported through the same IServerTaskListener callback that reportAlert uses.
 */
public void reportStatus(StatusInf status,IServerTaskListener requestCompleteListener);

public void doServerCheck(boolean background,boolean initMode,boolean ignoreWait);

/**
 * ServerMsisdnTaskListener calls a helper method with this name and these parameters, passing
 * ignoreWait as true.
 */
public void doServerInitialisation(boolean quietHandset,boolean ignoreWait);

public void cameraStarted();

public void cameraStopped();

public void toggleDebugMode();

public void enableReporting(boolean reporting);

public void showSoftwareUpdateAvailable(String newVersion);

public void dialRedPhoneNo(boolean doNotWait);

public void locationProviderInitialisationFailed(int provider);

public void stopProgress();

}
