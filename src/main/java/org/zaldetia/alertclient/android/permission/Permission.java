/*
 * Checks and requests the Android runtime permissions listed in RequiredPermission, and keeps a
 * list of permissions to skip. Each check goes through isPermitted, which asks ContextCompat.
 * checkPermissions walks the enum in declaration order and prompts for only the first missing,
 * non-excluded permission, so it has to be called again once the answer arrives. The exclusion
 * list lives in a static Vector and is saved as one permission per line in a text file.
 * loadExclusions computes the file's directory, and saveExclusions writes there, so loadExclusions
 * must run before addExcludedPermission.
 */
package org.zaldetia.alertclient.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Permission
{

    /**
     * Request codes passed to requestPermissions; Android hands the same code back with the
     * result, so the receiver can tell which permission was answered.
     */
    public final static int ACTIVITY_RESULT_LOCATION_PERMISSION                = 1;
    public final static int ACTIVITY_RESULT_READ_PHONE_STATE_PERMISSION        = 2;
    public final static int ACTIVITY_RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION = 3;
    public final static int ACTIVITY_RESULT_CALL_PHONE_PERMISSION              = 4;
    public final static int ACTIVITY_RESULT_FOREGROUND_SERVICE_PERMISSION      = 5;
    public final static int ACTIVITY_RESULT_SYSTEM_ALERT_WINDOW_PERMISSION     = 6;
    public final static int ACTIVITY_RESULT_ANSWER_PHONE_CALLS                 = 7;
    public final static int ACTIVITY_RESULT_BACKGROUND_LOCATION_PERMISSION     = 8;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis, recorded together with
     * waitingForResult whenever checkPermission starts a prompt.
     */
    public static long waitingStartTime = 0;
    public static boolean waitingForResult = false;

    /**
     * Empty until loadExclusions fills it with the app's external files path plus "/alertClient/".
     */
    private static String EXCLUDED_PERMISSIONS_DIRECTORY = "";
    private static final String EXCLUDED_PERMISSIONS_FILENAME = "excludedPermissions.txt";

    /**
     * In-memory exclusion list shared by every static method here. Vector's methods are
     * synchronized, so individual add and contains calls from different threads do not corrupt it.
     */
    private static final Vector<String> excludedPermissions = new Vector<String>();

    /**
     * Returns early if the permission is already present, so neither the list nor the file gets a
     * duplicate. Otherwise it adds the permission in memory first, then appends it to the file.
     */
    public static void addExcludedPermission(Context context, String permission) {
        if (isExcludedPermission(permission)) {
            return;
        }

        excludedPermissions.add(permission);

        saveExclusions(permission);
    }

    public static boolean isExcludedPermission(String permission) {
        return excludedPermissions.contains(permission);
    }

    /**
     * Covers every RequiredPermission, excluded ones included, keyed by the Android permission
     * string.
     */
    public static Hashtable<String, Boolean> getPermissionValues(Context context) {
        // Map of permissions and true/false on whether they're granted
        Hashtable<String, Boolean> permissions = new Hashtable<String, Boolean>();

        for (RequiredPermission pr : RequiredPermission.values()) {
            permissions.put(pr.permission, isPermitted(context, pr));
        }

        return permissions;
    }

    public static boolean isPermitted(Context context, RequiredPermission requiredPermission) {
        // A permission the system doesn't know is treated as granted
        boolean retVal = true;

        try {

            int granted = PackageManager.PERMISSION_GRANTED;
            // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED. For example, a
            // denied location permission makes retVal false.
            int hasIt   = ContextCompat.checkSelfPermission(context, requiredPermission.permission);

            retVal = (hasIt == granted);

        }
        catch (IllegalArgumentException e) {
        }

        return retVal;

    }

    /**
     * Only reports status and never prompts. It returns false at the first non-excluded permission
     * that is not granted; excluded permissions never cause false.
     */
    public static boolean isAllPermitted(Context context) {

        for (RequiredPermission pr : RequiredPermission.values()) {
            if (!isExcludedPermission(pr.permission) && !isPermitted(context, pr)) {
                return false;
            }
        }

        return true;

    }

    public static boolean checkPermissions(final Activity activity) {
        /////////////////////////////////////////////////////////////////////////////////
        // Make sure we have all the required permissions otherwise bring up the       //
        // permission dialog.                                                          //
        /////////////////////////////////////////////////////////////////////////////////

        for(RequiredPermission pr : RequiredPermission.values()) {
            // The check stops at the first permission that triggers a prompt, so at most one
            // request is started per call.
            if (!isExcludedPermission(pr.permission) && !checkPermission(activity, pr)) {
                return false;
            }
        }

        return true;

    }

    /**
     * Returns true when the permission is already granted. It returns false after starting either
     * the explanation dialog or the system request; the answer comes back later through the
     * activity.
     */
    private static boolean checkPermission(Activity activity, final RequiredPermission requiredPermission) {
        /////////////////////////////////////////////////////////////////////////////////
        // Make sure we have the required permission otherwise bring up the            //
        // permission dialog.                                                          //
        /////////////////////////////////////////////////////////////////////////////////

        if (!isPermitted(activity.getApplicationContext(), requiredPermission)) {

            try {

                // Both flags are set before branching, so the wait is recorded even when the
                // explanation dialog goes up before the actual request.
                waitingForResult = true;
                waitingStartTime = System.currentTimeMillis();

                // Android returns true here when the user has previously denied this permission,
                // so the user sees the enum's message before the system prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermission.permission)){
                    showExplanation(activity, "Permission Required", requiredPermission.requestMessage, requiredPermission);
                }
                else{
                    ActivityCompat.requestPermissions(activity, new String[]{requiredPermission.permission}, requiredPermission.activityResult);
                }
            }
            catch (IllegalArgumentException e) {
                // Treated as granted, matching isPermitted's handling of the same exception.
                return true;
            }

            return false;

        }
        else {
            return true;
        }

    }

    /**
     * The system request is sent only from the OK button's click handler; the dialog itself grants
     * nothing.
     */
    private static void showExplanation(final Activity activity, String title, String message, final RequiredPermission requiredPermission) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(activity, new String[]{requiredPermission.permission}, requiredPermission.activityResult);
                    }

                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public static void loadExclusions(Context context){

        BufferedReader br = null;
        try {

            // For example, this gives something like "<external files dir>/alertClient/". The same
            // directory is reused later by saveExclusions.
            EXCLUDED_PERMISSIONS_DIRECTORY = context.getExternalFilesDir(null).getPath() + "/alertClient/";

            File dir = new File(EXCLUDED_PERMISSIONS_DIRECTORY);

            if(!dir.exists()){
                dir.mkdirs();
            }

            File exclusionsFile = new File(EXCLUDED_PERMISSIONS_DIRECTORY, EXCLUDED_PERMISSIONS_FILENAME);
            // A missing file means no exclusions yet; the directory still gets created above.
            if(!exclusionsFile.exists()){
                return;
            }

            br = new BufferedReader(new FileReader(exclusionsFile));
            String sCurrentLine;
            // Each line is one permission, trimmed before storing. Any exception is printed and
            // swallowed, which keeps whatever lines were read before it.
            while ((sCurrentLine = br.readLine()) != null) {
                if(!isExcludedPermission(sCurrentLine)) {
                    excludedPermissions.add(sCurrentLine.trim());
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            }
            catch (Exception e) {
            }
        }

    }

    /**
     * Appends a single permission plus a newline, matching the line-per-entry format that
     * loadExclusions reads with readLine. The bytes use the platform default charset.
     */
    private static void saveExclusions(String permission){

        FileOutputStream fos = null;
        try {

            File file = new File(EXCLUDED_PERMISSIONS_DIRECTORY, EXCLUDED_PERMISSIONS_FILENAME);
            // The append flag is true when the file already exists; otherwise a new file is
            // created.
            fos = new FileOutputStream(file, file.exists());

            fos.write(permission.getBytes());
            fos.write("\n".getBytes());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }

    }

    /////////////////////////////////////////////////////////////////////////////////
    // Enum to contain all the permissions required by this application.           //
    /////////////////////////////////////////////////////////////////////////////////

    public enum RequiredPermission {

		/**
		 * Declaration order is the order in which checkPermissions prompts. The literal request
		 * codes 1, 2 and 3 equal ACTIVITY_RESULT_LOCATION_PERMISSION,
		 * ACTIVITY_RESULT_READ_PHONE_STATE_PERMISSION and
		 * ACTIVITY_RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION.
		 */
		Location("android.permission.ACCESS_FINE_LOCATION", 1, "Location is required for this application to run"), 
        BackgroundLocation("android.permission.ACCESS_BACKGROUND_LOCATION", Permission.ACTIVITY_RESULT_BACKGROUND_LOCATION_PERMISSION, "Background location is required for this application to run"),
        ReadPhoneState("android.permission.READ_PHONE_STATE", 2, "Phone access is required for this application to run"), 
        WriteExternalStorage("android.permission.WRITE_EXTERNAL_STORAGE", 3, "Storage is required for this application to run"),
		CallPhone("android.permission.CALL_PHONE", Permission.ACTIVITY_RESULT_CALL_PHONE_PERMISSION, "Phone Call is required for this application to run"), 
        ForegroundService("android.permission.FOREGROUND_SERVICE",  Permission.ACTIVITY_RESULT_FOREGROUND_SERVICE_PERMISSION, "Foreground Service is required for this application to run"),
		AnswerPhoneCalls("android.permission.ANSWER_PHONE_CALLS",  Permission.ACTIVITY_RESULT_ANSWER_PHONE_CALLS, "Answer Phone Calls is required for this application to run");

        /**
         * These hold the Android permission string, the request code passed to requestPermissions,
         * and the text shown in the explanation dialog.
         */
        String permission;
        int activityResult;
		String requestMessage;

        RequiredPermission(String permission, int activityResult, String requestMessage) {
            this.permission     = permission;
            this.activityResult = activityResult;
            this.requestMessage = requestMessage;
        }

    }

}
