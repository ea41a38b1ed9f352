/*
 * Builds the initialisation report, sent with tx type 1 and a retry period of 0. It carries the
 * tag passed to the constructor plus the device's network name and device type, each in square
 * brackets, and shows a progress indicator while it is sent.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class InitialisationMessage extends ReportMessage
{
   String m_sInitialisationTag;
   
   public InitialisationMessage(String initialisationTag)
   {
      super(1, 0L, false);
      
      setFriendlyName("Initialisation Message");
      m_sInitialisationTag = initialisationTag;
      showProgress(true, "Sending Initialisation Message");
   }
   
   /**
    * The three bracketed fields come in a fixed order. For example, tag "abc", network "N" and
    * type 3 give "[abc][N][3]".
    */
   public String getMessageDetail()
   {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append('[');
      buffer.append(m_sInitialisationTag);
      buffer.append(']');
      buffer.append('[');
      buffer.append(GeneralDeviceInfo.getNetworkName());
      buffer.append(']');
      buffer.append('[');
      buffer.append(GeneralAppInfo.getDeviceType());
      buffer.append(']');
      
      return buffer.toString();
   }

   protected int getMessageAction()
   {
      return -1;
   }

   public Hashtable getMessageParameters()
   {
      return null;
   }

   public int getMessageType()
   {
      return 1;
   }

   public boolean isByteResponseExpected()
   {
      return false;
   }

   public boolean isResponseOK()
   {
      return isResponseTextOK();
   }
}
