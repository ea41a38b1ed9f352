/*
 * Builds a periodic keep-alive report carrying battery level, charging state and the time the
 * object was created. It is sent with tx type 0, a retry period of 300 and low priority. It is
 * flagged to drop identical queued messages and to stop retrying on account failure, so a backlog
 * of these reports does not build up.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class KeepAliveMessage extends ReportMessage
{
   /**
    * Fixed at construction, whereas devtime in the parameters is read again each time the
    * parameters are built.
    */
   private long m_lTimestamp;
   private int batteryLevel;
   private boolean charging;
      
   public KeepAliveMessage(int batteryLevel, boolean charging)
   {
      super(0, 300L, false);

      setFriendlyName("Keep Alive");
      setHighPriority(false);
      setCancelRetriesOnAccountFailure(true);
      setRemoveIdenticalMessagesFromQueue(true);

      m_lTimestamp = System.currentTimeMillis();
      this.batteryLevel = batteryLevel;
      this.charging = charging;
   }
   
   protected int getMessageAction()
   {
      return 0;
   }
   
   public int getMessageType()
   {
      return 17;
   }
   
   /**
    * For example, timestamp T, level 80 and charging give "[T;80;true][SERVER_TIME_ADJUST]". The
    * time-adjust marker is always appended here.
    */
   public String getMessageDetail()
   {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append('[');
      buffer.append(m_lTimestamp);
      buffer.append(';');
      buffer.append(batteryLevel);
      buffer.append(';');
      buffer.append(charging);
      buffer.append(']');
      buffer.append("[SERVER_TIME_ADJUST]");
      
      return buffer.toString();
   }

   public boolean isByteResponseExpected()
   {
      return false;
   }

   public boolean isResponseOK()
   {
      return isResponseTextOK();
   }

   public Hashtable<String, String> getMessageParameters()
   {
      Hashtable<String, String> parameters = new Hashtable<String, String>();
      
      parameters.put("action", Integer.toString(getMessageAction()));    
      parameters.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
      parameters.put("id", GeneralDeviceInfo.getDeviceId());
      parameters.put("apptype", GeneralAppInfo.getApplicationType());
      parameters.put("msg", getMessage());
      parameters.put("devtime", Long.toString(System.currentTimeMillis()));
      parameters.put("pull", Boolean.TRUE.toString());
      
      return parameters;
   }
}
