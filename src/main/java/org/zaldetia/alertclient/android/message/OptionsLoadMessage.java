/*
 * Requests the settings from the server as a byte response. The device and software are identified
 * through the request parameters alone, and the detail text is empty.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class OptionsLoadMessage extends ReportMessage
{
   public OptionsLoadMessage(boolean quiet)
   {
      super(0, 300L, false);
      
      setFriendlyName("Load Options");
      setHighPriority(false);
      setQuietHandset(quiet);
      
      // A quiet request shows no progress text.
      if (!quiet)
         showProgress(true, "Loading Settings");
   }
   
   /**
    * Identifies the device by type, id, maker, model, software version, app type and binary id.
    */
   public Hashtable getMessageParameters()
   {
      Hashtable parameters = new Hashtable();
      
      parameters.put("action", Integer.toString(getMessageAction()));
      parameters.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
      parameters.put("id", GeneralDeviceInfo.getDeviceId());
      parameters.put("swver", GeneralAppInfo.getSoftwareVersion());
      parameters.put("apptype", GeneralAppInfo.getApplicationType());
      parameters.put("manu", GeneralDeviceInfo.getManufacturerName());
      parameters.put("model", GeneralDeviceInfo.getDeviceName());
      parameters.put("bid", Integer.toString(GeneralAppInfo.getClientBinaryId()));

      return parameters;
   }

   /**
    * Success means any non-empty byte response; its content is not checked here.
    */
   public boolean isResponseOK()
   {
      return (getByteResponse().length > 0);
   }

   protected int getMessageAction()
   {
      return 3;
   }

   public String getMessageDetail()
   {
      return "";
   }

   public int getMessageType()
   {
      return 9;
   }

   public boolean isByteResponseExpected()
   {
      return true;
   }
}
