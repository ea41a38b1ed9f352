/*
 * Writes a client's status types to XML and reads them back into a StatusInfo. Encoding emits a
 * status-settings element carrying the customer id, with a status-types child holding one empty
 * status-type element per StatusInf. Decoding walks the same shape with a pull parser: it clears
 * the collections first, then adds each status type as it is read. The class supplies the customer
 * id attribute itself, while StatusTypeAttributes supplies the names and values for each
 * status-type element.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import java.io.IOException;
import java.util.Vector;

import org.zaldetia.alertclient.android.misc.settings.StatusInfo;
import org.zaldetia.alertclient.android.status.StatusInf;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;
import org.zaldetia.alertclient.android.xml.XmlPullParser;
import org.zaldetia.alertclient.android.xml.XmlPullParserException;

public class StatusTypesCoding extends ClientAttributes
{
  /**
   * Index into ATTRIBUTES for the customer id, the only attribute this class names.
   */
  public static final int ATTRIBUTE_CUSTOMER_ID=0;

  protected static final String
    ELEMENT_STATUS_TYPES="status-types",
    ELEMENT_STATUS_TYPE="status-type",
    ELEMENT_STATUS_SETTINGS="status-settings";

  int m_iCustomerId;

  public StatusTypesCoding(int i_iCustomerId)
  {
    m_iCustomerId=i_iCustomerId;

    // Fills the inherited ATTRIBUTES table, whose positions match the ATTRIBUTE_ constants.
    ATTRIBUTES=new String[]
    {
      "CUSTOMER-ID"
    };
  }

  /**
   * Returns the customer id as decimal text for index 0; any other index gives null.
   */
  public String getValue(int i_iAttribute)
  {
    switch(i_iAttribute)
    {
      case ATTRIBUTE_CUSTOMER_ID:
        return(Integer.toString(m_iCustomerId));
    }

    return(null);
  }

  private static void decodeAttributes(KXmlParser i_parser,StatusInfo i_info)
  {
    // This instance only serves to look up the attribute name; the -1 id is never read.
    StatusTypesCoding attts=new StatusTypesCoding(-1);

    i_info.clearStatusCollections();
    // A missing or non-numeric CUSTOMER-ID makes parseInt throw NumberFormatException, which ends
    // the whole decode.
    i_info.getStatusCollections().setCustomerId(Integer.parseInt(i_parser.getAttributeValue(null,attts.getName(ATTRIBUTE_CUSTOMER_ID))));
  }

  private static void decodeStatusTypeAttributes(KXmlParser i_parser,StatusInfo i_info)
  {
    StatusTypeAttributes attts=new StatusTypeAttributes(null);
    StatusInf status=new StatusInf();

    // attribute indexes: 0 name, 1 collection, 2 id, 3 sequence index, 4 colour
    status.setStatusName(i_parser.getAttributeValue(null,attts.getName(0)));
    status.setCollectionName(i_parser.getAttributeValue(null,attts.getName(1)));
    status.setStatusColour(i_parser.getAttributeValue(null,attts.getName(4)));

    // Name, collection and colour may be null if absent, but a missing id or sequence index makes
    // parseInt throw and aborts decoding.
    status.setStatusId(Integer.parseInt(i_parser.getAttributeValue(null,attts.getName(2))));
    status.setSequenceIndex(Integer.parseInt(i_parser.getAttributeValue(null,attts.getName(3))));
    i_info.getStatusCollections().addCollectionStatusType(status);
  }

  public static void encodeStatusInfo(KXmlSerializer i_serializer,StatusInfo i_info) throws Exception
  {
    i_serializer.startTag(null,ELEMENT_STATUS_SETTINGS);
    encodeStatusTypes(i_serializer,i_info);
    i_serializer.endTag(null,ELEMENT_STATUS_SETTINGS);
  }

  private static void encodeStatusTypes(KXmlSerializer i_serializer,StatusInfo i_info) throws Exception
  {
    StatusInf statusInf;
    Vector statusInfCollection;

    if(i_info!=null&&i_info.getStatusCollections()!=null)
    {
      // This is written before the status-types start tag, so the customer id lands on the
      // still-open status-settings element, where decodeAttributes reads it back.
      setElementAttributes(i_serializer,new StatusTypesCoding(i_info.getStatusCollections().getCustomerId()));

      i_serializer.startTag(null,ELEMENT_STATUS_TYPES);

      statusInfCollection=i_info.getStatusCollections().getAllStatusTypes();
      // A null list is treated as empty, so an empty status-types element is still written.
      for(int i=0;statusInfCollection!=null&&i<statusInfCollection.size();i++)
      {
        statusInf=(StatusInf)statusInfCollection.elementAt(i);
        i_serializer.startTag(null,ELEMENT_STATUS_TYPE);
        setElementAttributes(i_serializer,new StatusTypeAttributes(statusInf));
        i_serializer.endTag(null,ELEMENT_STATUS_TYPE);
      }

      i_serializer.endTag(null,ELEMENT_STATUS_TYPES);
    }
  }

  private static void decodeStatusType(KXmlParser i_parser,StatusInfo i_info) throws IOException,XmlPullParserException
  {
    while(i_parser.nextTag()!=XmlPullParser.END_TAG)
    {
      // Any child other than status-type makes require throw, so the name check below always
      // passes.
      i_parser.require(XmlPullParser.START_TAG,null,ELEMENT_STATUS_TYPE);

      if(i_parser.getName().equals(ELEMENT_STATUS_TYPE)==true)
        decodeStatusTypeAttributes(i_parser,i_info);

      // Steps to the status-type end tag, so the next nextTag call reaches either the following
      // sibling or the status-types end tag, which ends the loop.
      i_parser.next();
    }
  }

  public static void decodeStatusTypes(KXmlParser i_parser,StatusInfo i_info) throws IOException,XmlPullParserException
  {
    i_parser.require(XmlPullParser.START_TAG,null,ELEMENT_STATUS_SETTINGS);

    i_info.clearStatusCollections();
    decodeAttributes(i_parser,i_info);

    // Children other than status-types are passed over with a single next() call; the loop ends at
    // the status-settings end tag.
    while(i_parser.nextTag()!=XmlPullParser.END_TAG)
    {
      if(i_parser.getName().equals(ELEMENT_STATUS_TYPES)==true)
      {
        decodeStatusType(i_parser,i_info);

        // decodeStatusType returns positioned on the status-types end tag, which this checks.
        i_parser.require(XmlPullParser.END_TAG,null,ELEMENT_STATUS_TYPES);
      }
      else
        i_parser.next();
    }

    i_parser.require(XmlPullParser.END_TAG,null,ELEMENT_STATUS_SETTINGS);
  }
}
