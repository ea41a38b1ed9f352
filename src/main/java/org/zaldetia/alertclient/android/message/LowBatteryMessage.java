/*
 * Builds a low-battery report holding the level and the time of construction, sent with tx type 0,
 * a retry period of 86400 and low priority.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;

public class LowBatteryMessage extends ReportMessage
{
   private long m_lTimestamp;
   private int m_iBatteryLevel;
   
   public LowBatteryMessage(int batteryLevel)
   {
      super(0, 86400L, false);
      
      setFriendlyName("Low Battery");
      setHighPriority(false);
      m_iBatteryLevel = batteryLevel;
      m_lTimestamp = System.currentTimeMillis();
   }
   
   protected int getMessageAction()
   {
      return 0;
   }
   
   /**
    * Level comes before timestamp here, for example "[15;T]", followed by the time-adjust marker
    * when tx type is 0 or 2.
    */
   public String getMessageDetail()
   {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append('[');
      buffer.append(m_iBatteryLevel);
      buffer.append(';');
      buffer.append(m_lTimestamp);
      buffer.append(']');

      if ((this.getTxType() == 0) || (this.getTxType() == 2))
         buffer.append("[SERVER_TIME_ADJUST]");

      return buffer.toString();
   }

   public int getMessageType()
   {
      return 13;
   }

   public boolean isByteResponseExpected()
   {
      return false;
   }

   public boolean isResponseOK()
   {
      return isResponseTextOK();
   }

   /**
    * Unlike the keep-alive report, no device type or device id is sent; devtime is read each time
    * this is called.
    */
   public Hashtable getMessageParameters()
   {
      Hashtable parameters = new Hashtable();
      
      parameters.put("action", Integer.toString(getMessageAction()));    
      parameters.put("apptype", GeneralAppInfo.getApplicationType());
      parameters.put("msg", getMessage());
      parameters.put("devtime", Long.toString(System.currentTimeMillis()));
     
      return parameters;
   }
}
