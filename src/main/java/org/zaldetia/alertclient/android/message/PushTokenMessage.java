/*
 * Reports the push token to the server quietly and at low priority, as a single bracketed field
 * with tx type 0 and a retry period of 86400.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;

public class PushTokenMessage extends ReportMessage
{
   private static final int GPRS_FAILOVER_TIME = (60 * 60 * 24);
   private String pushToken;
   
   public PushTokenMessage(String pushToken)
   {
      super(0, 86400L, false);
      
      setFriendlyName("Push Token Report");
      setHighPriority(false);
      setQuietHandset(true);
      
      this.pushToken = pushToken;
      // After a failure it retries after 60,000 rather than the inherited delay.
      m_lFailureRetryDelay = 60 * 1000;
   }

   public String getMessageDetail()
   {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append('[');
      buffer.append(pushToken);
      buffer.append(']');

      return buffer.toString();
   }

   public boolean isResponseOK()
   {
      return isResponseTextOK();
   }

   public boolean isByteResponseExpected()
   {
      return false;
   }
   
   protected int getMessageAction()
   {
      return 0;
   }
   
   public int getMessageType() 
   {
      return 20;
   }

   /**
    * Only action, message, app type and the current device time are sent; no device id is added
    * here.
    */
   public Hashtable getMessageParameters()
   {
      Hashtable parameters = new Hashtable();
      
      parameters.put("action", Integer.toString(getMessageAction()));    
      parameters.put("msg", getMessage());
      parameters.put("apptype", GeneralAppInfo.getApplicationType());
      parameters.put("devtime", Long.toString(System.currentTimeMillis()));
      
      return parameters;
   }
}
