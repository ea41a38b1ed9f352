package org.zaldetia.alertclient.android.misc.settings.coding;

import java.util.Vector;

import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * Base for classes that expose named attributes by index. Subclasses fill ATTRIBUTES in their
 * constructor and implement getValue for each index.
 */
public abstract class ClientAttributes 
{
	public String[] ATTRIBUTES;
	

    
    
	/*
	 * Returns index of the given attribute name. If not found -1 is returned.
	 */
	private int getAttributeIndex( String strName )
	{
		for ( int i=0; i<ATTRIBUTES.length; i++ )
		{
			// Compares the lower-cased stored name with strName as given, so the caller must pass
			// a lower-case name to get a match.
			if ( ATTRIBUTES[i].toLowerCase().equals( strName ) ) return i;
		}
		return -1;
	}
	

	public int getIndex( String name )
	{
		return getAttributeIndex( name );
	}


	/*
	 * Returns the length.
	 */
	public int getLength()
	{
		return (ATTRIBUTES != null) ? ATTRIBUTES.length : 0;
	}
	

	/*
	 * Returns name for given index.
	 */
	public String getName( int index )
	{
		if ( index >= 0 && index < ATTRIBUTES.length )
		{
			// Names are always emitted and looked up in upper case, whatever case ATTRIBUTES uses.
			return ATTRIBUTES[index].toUpperCase();
		}
		return null;
	}
	

	/*
	 * Returns value for the given index.
	 */
	public abstract String getValue(int index );

	
	/*
	 * Writes all attributes to the XML serializer.
	 */
	public static void setElementAttributes( KXmlSerializer serializer, ClientAttributes attrs ) throws Exception
	{
		for ( int i=0; i<attrs.getLength(); i++ )
		{
			String strAttrName = attrs.getName( i );
			String strAttrValue = attrs.getValue( i );
			// Null values become empty strings so that every attribute is still written.
			if ( strAttrValue == null ) strAttrValue = "";
			
			serializer.attribute( null, strAttrName, strAttrValue );
		}
	}

	
	/*
	 * Adds all attributes with a non-null value to the vector as name-value pairs
	 */
	public static void getValues( Vector<String[]> vector, ClientAttributes attrs ) throws Exception
	{
		for ( int i=0; i<attrs.getLength(); i++ )
		{
			String strAttrName = attrs.getName( i );
			String strAttrValue = attrs.getValue( i );
			if ( strAttrValue != null ) 
			{
				vector.add( new String[]{ strAttrName, strAttrValue } );
			}
		}
	}


}
