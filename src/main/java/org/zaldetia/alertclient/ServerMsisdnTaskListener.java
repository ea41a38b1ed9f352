/*
 * Handles the server's reply to an MSISDN lookup. It takes the number from a response that starts
 * with "M:", stores it in the account settings and saves them. When the original message asked for
 * it, it then starts server initialisation.
 */
package org.zaldetia.alertclient;

import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.ServerMsisdnMessage;
import org.zaldetia.alertclient.android.server.IServerTaskListener;

class ServerMsisdnTaskListener implements IServerTaskListener
{

ServerMsisdnTaskListener(AndroidClientHelper h,ServerMsisdnMessage smsm,boolean qh)
  {
   helper = h;
   msisdnMessage = smsm;
   quietHandset = qh;
  }

public void serverTaskComplete(ReportMessage rm)
  { String ms = null;
    
    Logger.info("Server MSISDN received: " + (rm.getResponse() != null ? rm.getResponse() : "null"));
    
    if (rm instanceof ServerMsisdnMessage)
    { String r = rm.getResponse();
      
      // The prefix must sit at index 0. For example, "M:123" yields "123", while a bare "M:"
      // yields an empty string that is not saved.
      if (r != null && r.indexOf("M:") == 0) ms = r.substring(2);
    }
    
    if (ms != null && ms.length() > 0) 
    { 
      helper.settings.accountInfo.setInitialServerMSISDN(ms);
      helper.settings.accountInfo.save();
    }
    
    // This runs whether or not a number was found, passing the stored quiet flag with ignoreWait
    // set to true.
    if (msisdnMessage.getInitialiseAfterLookup()) helper.doServerInitialisation(quietHandset,true);
  }

AndroidClientHelper helper;
ServerMsisdnMessage msisdnMessage; // The message asking for the server MSISDN
boolean quietHandset;

}
