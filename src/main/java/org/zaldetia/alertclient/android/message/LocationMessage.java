/*
 * Builds a location report for one fix, or a location request when the reason is a server request,
 * as a bracketed, semicolon-separated record of position, movement, accuracy, reason and battery.
 * The constructor picks failure retry delay, display name and priority from the report reason. The
 * accuracy category may be set afterwards and is read when the detail is built. Cell and Wi-Fi
 * data follow as extra bracketed groups when the fix carries geolocation data, and request
 * parameters start from the attached file-item parameters.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

public class LocationMessage extends ReportMessage
{
   /**
    * Report reasons. Each value is also the index of its label in LOCATION_REPORTS, so the two
    * must stay in the same order.
    */
   public static final int LOCATION_REPORT_REASON_TIME = 0;
   public static final int LOCATION_REPORT_REASON_MOVEMENT = 1;
   public static final int LOCATION_REPORT_REASON_PUSH = 2;
   public static final int LOCATION_REPORT_REASON_FIRST_REPORT = 3;
   public static final int LOCATION_REPORT_REASON_ALERT = 4;
   public static final int LOCATION_REPORT_REASON_STATUS = 5;
   public static final int LOCATION_REPORT_REASON_SERVER_REQUEST = 6;
   public static final int LOCATION_REPORT_REASON_PICTURE = 7;
   public static final int LOCATION_REPORT_REASON_MESSAGE = 8;
   public static final int LOCATION_REPORT_REASON_BETTER_FIX = 9;
   public static final int LOCATION_REPORT_REASON_STOPPED = 10;
   public static final int LOCATION_REPORT_REASON_EVENT = 11;
   
   public static final String[] LOCATION_REPORTS = {"Time", "Movement", "Push", "First", "Alert", "Status", "Server", "Picture", "Message", "Better Fix", "Stopped", "Event"};

   /**
    * Stays -1 unless setAccuracyCategory is called before the detail is built; it is the last
    * field of the record.
    */
   int m_iAccuracyCategory = -1;
   int m_iBatteryLevel = 0;
   int m_iReportReason;
   LocationInf m_location = null;
   
   
   public LocationMessage(LocationInf location, int powerSave, int txType, int reportReason, long retryPeriod, boolean queuePriority, boolean quiet)
   {
      super(txType, retryPeriod, queuePriority);
      m_location = location;

      m_iReportReason = reportReason;
      // Without a location, the powerSave argument is used as the battery level instead.
      m_iBatteryLevel = (location != null) ? location.m_iBatteryLevel : powerSave;
      setQuietHandset(quiet);
      
      // Push and server-request reports retry after 15,000 and event reports after 1,000; other
      // reasons keep the inherited delay.
      if ((m_iReportReason == LocationMessage.LOCATION_REPORT_REASON_PUSH) || (m_iReportReason == LocationMessage.LOCATION_REPORT_REASON_SERVER_REQUEST))      
         m_lFailureRetryDelay = 1000 * 15;            
      else if (m_iReportReason == LOCATION_REPORT_REASON_EVENT)      
         m_lFailureRetryDelay = 1000;      
      
      if (m_iReportReason != LocationMessage.LOCATION_REPORT_REASON_SERVER_REQUEST)                           
         setFriendlyName("Location Report");
      else
         setFriendlyName("Location Request");
      
      // The routine reasons (time, movement, first report) are lowered to normal priority; all
      // others keep the inherited setting.
      if ((reportReason == LOCATION_REPORT_REASON_TIME) 
         || (reportReason == LOCATION_REPORT_REASON_MOVEMENT)
         || (reportReason == LOCATION_REPORT_REASON_FIRST_REPORT))
      {
         setHighPriority(false);
      }
   }
   
   public void setAccuracyCategory(int accuracyCategory)
   {
      m_iAccuracyCategory = accuracyCategory;
   }
   
   public LocationInf getLocation()
   {
      return m_location;
   }

   /**
    * Range-checked lookup: 9 gives "Better Fix", while -1 or 12 give "Unknown".
    */
   public static String getReportReasonText(int index)
   {
      String reason = "Unknown";
      
      if ((index >= 0) && (index < LocationMessage.LOCATION_REPORTS.length))
         reason = LocationMessage.LOCATION_REPORTS[index];
         
      return reason;
   }
      
   public int getReportReason()
   {
      return m_iReportReason;
   }
   
   public int getMessageType()
   {
      return 2;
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

   /**
    * Returns an empty string when there is no location. Position in the record carries each
    * field's meaning, so reordering the appends changes what every later field means.
    */
   public String getMessageDetail()
   {
      StringBuffer buffer = null;
            
      if (m_location != null)
      {
         buffer = new StringBuffer();
         buffer.append('[');
         buffer.append(m_location.getTimestamp());
         buffer.append(';');
         // Latitude and longitude are rounded to 6 decimal places, speed and altitude to 2.
         buffer.append(GeneralUtils.round(m_location.getLatitude(), 6));
         buffer.append(';');
         buffer.append(GeneralUtils.round(m_location.getLongitude(), 6));
         buffer.append(';');
         buffer.append(GeneralUtils.round(m_location.getSpeedMetresPerSecond(), 2));
         buffer.append(';');
         buffer.append(m_location.getBearing());
         buffer.append(';');
         buffer.append(m_location.getHorizontalAccuracyValue());
         buffer.append(';');
         buffer.append(m_iReportReason);
         buffer.append(';');
         buffer.append(m_iBatteryLevel);
         buffer.append(';');
         buffer.append("");
         buffer.append(';');
         buffer.append(GeneralUtils.round(m_location.getAltitude(), 2));
         buffer.append(';');
         buffer.append(m_location.getVerticalAccuracyValue());
         buffer.append(';');
         buffer.append(m_location.getLocationSource());
         buffer.append(';');
         buffer.append(m_location.getNoOfSats());
         buffer.append(';');
         buffer.append(0);
         buffer.append(';');
         buffer.append(m_iAccuracyCategory);
         buffer.append(']');

         // The time-adjust marker is added only for tx types 0 and 2.
         if ((this.getTxType() == 0) || (this.getTxType() == 2))
            buffer.append("[SERVER_TIME_ADJUST]");

         // Cell data always comes before Wi-Fi data, each in its own brackets, and both are left
         // out together.
         if (m_location.hasGeolocationData())
         {
            // add cell data
            buffer.append('[');
            buffer.append(m_location.getCellData());
            buffer.append(']');
            
            // add wifi data
            buffer.append('[');
            buffer.append(m_location.getWifiData());
            buffer.append(']');
         }

      }
      
      return (buffer != null) ? buffer.toString() : "";
   }

   /**
    * Starts from the file-item parameters, so these four keys replace any same-named entries
    * there.
    */
   public Hashtable getMessageParameters()
   {
      Hashtable parameters = getFileItemParameters();
      
      parameters.put("action", Integer.toString(getMessageAction()));
      parameters.put("msg", getMessage());
      parameters.put("apptype", GeneralAppInfo.getApplicationType());
      parameters.put("devtime", Long.toString(System.currentTimeMillis()));
      
      return parameters;
   }
}
