/*
 * A Runnable that updates the activity title bar when run. A non-null text shows the indeterminate
 * progress indicator and appends the text to the app name. A null text hides the indicator and
 * leaves only the app name.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.AlertClientActivity;
import org.zaldetia.alertclient.android.logger.Logger;

class ProgressTitleRunnable implements Runnable
{

ProgressTitleRunnable(AndroidClientHelper h,String s,AlertClientActivity a)
  { helper = h;
    text = s;
    activity = a;
  }

public void run()
   { String appName;
     String title;
     
     Logger.debug("Starting progress","text",text);
     activity.setProgressBarIndeterminateVisibility(text != null);
     appName = activity.getString(R.string.app_name);
            
     // For example, text "Sending" gives the app name, then spaces, then "Sending" wrapped in five
     // dots on each side.
     title = appName + (text != null ? ("      ....." + text + ".....") : "");
            
     activity.setTitle(title);
   }

AndroidClientHelper helper;
String text;
AlertClientActivity activity;
}
