/*
 * Encodes a ClientInfo's user options as a client-info element and decodes them back. Each option
 * is an attribute whose name and text come from this class's ATTRIBUTES table and getValue. Nested
 * alert settings are written and read inside the same element by AlertSettingAttributes. Decoding
 * fills the ClientInfo one attribute at a time, falling back to fixed defaults where a number
 * cannot be parsed, then scans the child elements for alert-settings.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.ClientInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;
import org.zaldetia.alertclient.android.xml.XmlPullParser;

public class UserOptionsCoding extends ClientAttributes 
{
  protected static final int
    ATTRIBUTE_SHOW_DETAILED_STATUS=0,
    ATTRIBUTE_PERM_OVERRIDE=1,
    ATTRIBUTE_AUTO_REPORT=2,
    ATTRIBUTE_GPS_PERF=3,
    ATTRIBUTE_PROXY_USERNAME=4,
    ATTRIBUTE_PROXY_PASSWORD=5,
    ATTRIBUTE_WIFI_FAILURE_CONTROL=6,
    ATTRIBUTE_WIFI_FAIL_BUFFER_TIME=7,
    ATTRIBUTE_WIFI_FAIL_PERIOD=8,
    ATTRIBUTE_WIFI_USER_HAS_ENABLED=9;

  protected static final String ELEMENT_CLIENT_INFO="client-info";

  ClientInfo m_userInfo;

  public UserOptionsCoding(ClientInfo i_userInfo)
  {
    m_userInfo=i_userInfo;

    // Positions follow the ATTRIBUTE_ constants, from 0 for SHOW-DETAILED-STATUS to 9 for
    // WIFI-USER-HAS-ENABLED.
    ATTRIBUTES=new String[]
    {
      "SHOW-DETAILED-STATUS",
      "PERM-OVERRIDE",
      "AUTO-REPORT",
      "GPS-PERF",
      "PROXY-USERNAME",
      "PROXY-PASSWORD",
      "WIFI-FAILURE-CONTROL",
	    "WIFI-FAIL-BUFFER-TIME",
	    "WIFI-FAIL-PERIOD",
	    "WIFI-USER-HAS-ENABLED"
    };
  }

  /**
   * Flags are written as "true" or "false", numbers as decimal text, and the remaining options as
   * stored; an unknown index yields null.
   */
  public String getValue(int i_iAttributeIndex)
  {
    switch(i_iAttributeIndex)
    {
      case ATTRIBUTE_SHOW_DETAILED_STATUS:
        return(m_userInfo.isShowDetailedStatus()==true?"true":"false");
        
      case ATTRIBUTE_PERM_OVERRIDE:
        return(m_userInfo.getPermissionOverrideCSV());

      case ATTRIBUTE_AUTO_REPORT:
        return(m_userInfo.isAutoReport()==true?"true":"false");

      case ATTRIBUTE_GPS_PERF:
        return(Integer.toString(m_userInfo.getGPSPerformance()));

      case ATTRIBUTE_PROXY_USERNAME:
        return(m_userInfo.getProxyUsername());

      case ATTRIBUTE_PROXY_PASSWORD:
        return(m_userInfo.getProxyPassword());

      case ATTRIBUTE_WIFI_FAILURE_CONTROL:
        return(m_userInfo.isWifiFailureControl()==true?"true":"false");

      case ATTRIBUTE_WIFI_FAIL_BUFFER_TIME:
        return(Integer.toString(m_userInfo.getWifiFailBufferTime()));

      case ATTRIBUTE_WIFI_FAIL_PERIOD:
        return(Integer.toString(m_userInfo.getWifiFailPeriod()));
        
      case ATTRIBUTE_WIFI_USER_HAS_ENABLED:
        return(m_userInfo.isWifiUserHasEnabled()==true?"true":"false");
    }

    return(null);
  }

  public static void encodeUserOptions(KXmlSerializer i_serializer,ClientInfo i_userInfo) throws Exception
  {
    i_serializer.startTag(null,ELEMENT_CLIENT_INFO);
    // Attributes go out before the nested alert settings, because they must be written while the
    // client-info start tag is still open.
    setElementAttributes(i_serializer,new UserOptionsCoding(i_userInfo));
    AlertSettingAttributes.encodeAlertSettings(i_serializer,i_userInfo);
    i_serializer.endTag(null,ELEMENT_CLIENT_INFO);
  }

  public static void decodeUserOptions(KXmlParser i_parser,ClientInfo i_userInfo) throws Exception
  {
    i_parser.require(XmlPullParser.START_TAG,null,ELEMENT_CLIENT_INFO);
    decodeAttributes(i_parser,i_userInfo);

    // Only alert-settings children are decoded; any other event is stepped past with one next()
    // until the client-info end tag is reached.
    while(i_parser.nextTag()!=XmlPullParser.END_TAG)
    {
      if(i_parser.getName().equals("alert-settings")==true)
      {
        AlertSettingAttributes.decodeAlertSettingAttributes(i_parser,i_userInfo);
        i_parser.next();
      }
      else
        i_parser.next();
    }

    i_parser.require(XmlPullParser.END_TAG,null,ELEMENT_CLIENT_INFO);
  }

  private static void decodeAttributes(KXmlParser i_parser,ClientInfo i_userInfo)
  {
    UserOptionsCoding attribs=new UserOptionsCoding(null);

    // Boolean options are true only for the exact text "true"; missing attributes give false.
    i_userInfo.setAutoReport("true".equals(
      i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_AUTO_REPORT))));

    i_userInfo.setShowDetailedStatus("true".equals(
      i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_SHOW_DETAILED_STATUS))));

    // If the override list cannot be applied, the exception is swallowed and decoding carries on
    // with the next option.
    try
    {
      i_userInfo.setPermissionOverrideFromCSV(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_PERM_OVERRIDE)));
    }
    catch(Exception e)
    { }

    try
    {
      // A missing or non-numeric GPS-PERF falls back to 0.
      i_userInfo.setGPSPerformance(Integer.parseInt(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_GPS_PERF))));
    }
    catch(Exception e)
    {
      i_userInfo.setGPSPerformance(0);
    }

    // Absent proxy credentials are stored as null, since getAttributeValue returns null for a
    // missing attribute.
    i_userInfo.setProxyUsername(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_PROXY_USERNAME)));
    i_userInfo.setProxyPassword(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_PROXY_PASSWORD)));
    i_userInfo.setWifiFailureControl("true".equals(
      i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_WIFI_FAILURE_CONTROL))));

    try
    {
      // A missing or bad value defaults to 180; for example, an empty WIFI-FAIL-BUFFER-TIME makes
      // parseInt throw, and the catch sets 180.
      i_userInfo.setWifiFailBufferTime(
        Integer.parseInt(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_WIFI_FAIL_BUFFER_TIME))));
    }
    catch(Exception e)
    {
      i_userInfo.setWifiFailBufferTime(180);
    }
    
    try
    {
      // WIFI-FAIL-PERIOD uses the same fallback of 180 as the buffer time.
      i_userInfo.setWifiFailPeriod(
        Integer.parseInt(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_WIFI_FAIL_PERIOD))));
    }
    catch(Exception e)
    {
      i_userInfo.setWifiFailPeriod(180);
    }
          
    i_userInfo.setWifiUserHasEnabled("true".equals(
      i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_WIFI_USER_HAS_ENABLED))));
  }
}
