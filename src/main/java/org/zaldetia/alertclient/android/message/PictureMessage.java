/*
 * Sends a picture, or one chunk of it, as a user message with the picture report reason, tx type 0
 * and a retry period of 120, showing progress while it is sent.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.location.LocationInf;

public class PictureMessage extends UserMessage
{
   public PictureMessage(FileMessageItem fileMessageItem, String message, LocationInf location, int powerSave)
   {
      super(message, location, powerSave, 0, LocationMessage.LOCATION_REPORT_REASON_PICTURE, 120L, false);

      addFileMessageItem(fileMessageItem);
      
      setFriendlyName("Sending Picture");
      showProgress(true);
      
      byte firstByte = fileMessageItem.getContent()[0];
      byte lastByte = fileMessageItem.getContent()[fileMessageItem.getContent().length - 1];
      
      // For chunked files the zero-based chunk index is shown starting from 1, so index 0 of 3
      // gives "Sending Picture (1/3)".
      if ((fileMessageItem != null) && (fileMessageItem.getChunkCount() > 1))
         setProgressText(getFriendlyName() + " (" + Integer.toString(fileMessageItem.getChunkIndex() + 1) + '/' + Integer.toString(fileMessageItem.getChunkCount()) + ')');
   }

   public int getReportReason()
   {
      return m_iReportReason;
   }

   public String getMessageDetail() 
   {
      return super.getMessageDetail();
   }

   /**
    * Detail and parameters come unchanged from UserMessage.
    */
   public Hashtable getMessageParameters()
   {
      return super.getMessageParameters();
   }

   protected int getMessageAction()
   {
      return 0;
   }

   public int getMessageType()
   {
      return 8;
   }
}
