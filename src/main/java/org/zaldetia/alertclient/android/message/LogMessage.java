/*
 * Builds a log upload report with tx type 0 and a retry period of 600. It holds the log text in
 * brackets, then an optional user message, plus one attached file item whose parameters form the
 * base of the request. A helper can zip a string into a single-entry archive and Base64-encode it.
 */
package org.zaldetia.alertclient.android.message;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;

public class LogMessage extends ReportMessage
{   
   private String message;
   private String logs;
   
   public LogMessage(String logs, FileMessageItem fileMessageItem)
   {
      super(0, 600L, false);

      this.logs = logs;
      this.addFileMessageItem(fileMessageItem);
      setFriendlyName("Log Message");
   }
   
   public String getUserMessage()
   {
      return message;
   }

   public void setUserMessage(String message)
   {
      this.message = message;
   }
   
   /**
    * Returns the Base64 text of a one-entry zip holding data as UTF-8. If encoding yields null, or
    * any exception is thrown (it is logged with the item name), data itself is returned.
    */
   private String zipData(String data, String itemName)
   {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      ZipOutputStream zipFile = new ZipOutputStream(new BufferedOutputStream(byteStream)); 
      
      ZipEntry zipEntry = new ZipEntry(itemName);

      try
      {
         zipFile.putNextEntry(zipEntry);
         byte[] dataArray = data.getBytes("UTF8");
         zipFile.write(dataArray);
         
         zipEntry.setSize(dataArray.length);
         
         zipFile.closeEntry();
         // The stream must be closed before byteStream is read, since closing writes the zip
         // trailer and flushes the buffered stream; read earlier, the bytes would be incomplete.
         zipFile.close();
         
         // NO_WRAP keeps the output on one line with no line breaks.
         String base64StreamData = Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);
         
         if (base64StreamData != null)
            return base64StreamData;
         else
            return data;
      }
      catch (Exception e)
      {
         Logger.error("Error zipping data", e, new Object[] { "itemName", itemName });
         return data;
      }

   }
   
   public int getMessageType()
   {
      return 16;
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
   
   public String getMessageDetail()
   {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append('[');
      buffer.append(this.logs);
      buffer.append(']');

      // A null or whitespace-only user message adds no second group, so it must be set before the
      // detail is built.
      if ((message != null) && (message.trim().length() > 0))
      {
         buffer.append('[');
         buffer.append(message);
         buffer.append(']');
      }
      
      return buffer.toString();
   }

   public Hashtable<String, Object> getMessageParameters()
   {
      Hashtable parameters = getFileItemParameters();
      
      parameters.put("action", Integer.toString(getMessageAction()));    
      parameters.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
      parameters.put("msg", getMessage());
      parameters.put("apptype", GeneralAppInfo.getApplicationType());
      parameters.put("devtime", Long.toString(System.currentTimeMillis()));
     
      return parameters;
   }

}
