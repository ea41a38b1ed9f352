/*
 * Stores system logger settings as the attributes of one empty syslog-settings element and reads
 * them back into a SysLoggerInfo. For encoding, getValue turns the wrapped info into attribute
 * text. Decoding uses a throwaway instance only to look up attribute names.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.SysLoggerInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;
import org.zaldetia.alertclient.android.xml.XmlPullParser;

public class SysLoggerCoding extends ClientAttributes
{
  protected static final int
    ATTRIBUTE_REPORT_LOCLOGS=0,
    ATTRIBUTE_LOC_LOG_START_INDEX=1,
    ATTRIBUTE_LOC_LOG_END_INDEX=2,
  	ATTRIBUTE_REPORT_MESSAGE=3;

  protected static final String ELEMENT_INFO="syslog-settings";

  SysLoggerInfo m_info;

  public SysLoggerCoding(SysLoggerInfo i_info)
  {
    m_info=i_info;

    // Names are in the order of the ATTRIBUTE_ constants, so index 3 maps to message.
    ATTRIBUTES=new String[]
    {
      "report-loclogs",
      "loc-log-start-index",
      "loc-log-end-index",
      "message"
    };
  }

  /**
   * Booleans become "true" or "false" and indexes are written as long decimals; an unknown index
   * gives null.
   */
  public String getValue(int i_iAttribute)
  {
    switch(i_iAttribute)
    {
    case ATTRIBUTE_REPORT_LOCLOGS:
      return(m_info.isReportLocLogs()?"true":"false");

    case ATTRIBUTE_LOC_LOG_START_INDEX:
      return(Long.toString(m_info.getReportLocLogsStartIndex()));

    case ATTRIBUTE_LOC_LOG_END_INDEX:
      return(Long.toString(m_info.getReportLocLogsEndIndex()));
    
    case ATTRIBUTE_REPORT_MESSAGE:
      return(m_info.getReportMessage());
    }

    return(null);
  }

  private static void decodeAttributes(KXmlParser i_parser,SysLoggerInfo i_info)
  {
    SysLoggerCoding attribs=new SysLoggerCoding(null);

    // Only the exact text "true" turns reporting on; a missing attribute reads as null and gives
    // false.
    i_info.setReportLocLogs(
      "true".equals(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_REPORT_LOCLOGS))));

    i_info.setReportMessage(
      i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_REPORT_MESSAGE)));
    
    // A missing or non-numeric index, or one outside int range, makes parseInt throw; the empty
    // catch keeps whatever index the info already held.
    try
    {
      i_info.setReportLocLogsStartIndex(
        Integer.parseInt(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_LOC_LOG_START_INDEX))));
    }
    catch(Exception e)
    { }

    try
    {
      i_info.setReportLocLogsEndIndex(
        Integer.parseInt(i_parser.getAttributeValue(null,attribs.getName(ATTRIBUTE_LOC_LOG_END_INDEX))));
    }
    catch(Exception e)
    { }
  }

  public static void encodeSettings(KXmlSerializer i_serializer,SysLoggerInfo i_info) throws Exception
  {
    i_serializer.startTag(null,ELEMENT_INFO);
    setElementAttributes(i_serializer,new SysLoggerCoding(i_info));
    i_serializer.endTag(null,ELEMENT_INFO);
  }

  public static void decodeSettings(KXmlParser i_parser,SysLoggerInfo i_info) throws Exception
  {
    i_parser.require(XmlPullParser.START_TAG,null,ELEMENT_INFO);

    decodeAttributes(i_parser,i_info);

    // The element must be empty: one next() has to land on its end tag, or require throws.
    i_parser.next();
    i_parser.require(XmlPullParser.END_TAG,null,ELEMENT_INFO);
  }
}
