package org.zaldetia.alertclient.android.location.exception;

/** Location request has been denied for whatever reason
 */
public class LocationException extends Exception
{
    public LocationException(String detailMessage)
    {
        super(detailMessage);
    }
}
