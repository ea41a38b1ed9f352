/*
 * Adapts a UrlParameter to the shared attribute scheme, exposing its URL text and two connection
 * flags as URL, LAST-SUCCESSFUL and HAS-CONNECTED.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.networkinfo.UrlParameter;

public class UrlAttributes extends ClientAttributes
{
  public static final int
    ATTRIBUTE_URL=0,
    ATTRIBUTE_LAST_SUCCESSFUL=1,
    ATTRIBUTE_HAS_CONNECTED=2;

  UrlParameter m_urlParameter;

  public UrlAttributes(UrlParameter i_urlParameter)
  {
    m_urlParameter=i_urlParameter;

    ATTRIBUTES=new String[]
    {
      "URL",
      "LAST-SUCCESSFUL",
      "HAS-CONNECTED"
    };
  }

  /**
   * Flags are rendered as "true" or "false"; an index outside 0 to 2 returns null.
   */
  public String getValue(int i_iAttribute)
  {
    switch(i_iAttribute)
    {
      case ATTRIBUTE_URL:
        return(m_urlParameter.getUrlParameter());

      case ATTRIBUTE_LAST_SUCCESSFUL:
        return(m_urlParameter.isLastConnectionSucessful()==false?"false":"true");

      case ATTRIBUTE_HAS_CONNECTED:
        return(m_urlParameter.hasConnectedSuccessfully()==false?"false":"true");
    }

    return(null);
  }
}
