/*
 * Holds a latitude/longitude pair in degrees and gives the distance to another pair. The central
 * angle comes from the spherical law of cosines, and the code multiplies it by 6366.707.
 */
package org.zaldetia.alertclient.android.misc;

public class LatLng {
	private double lat;
	private double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public String toString() {
		return "(" + lat + ", " + lng + ")";
	}
	
	/**
	 * Converts all four inputs to radians first because Math.sin and Math.cos expect radians. The
	 * receiver and the argument play symmetric roles in the formula.
	 */
	public double distance(LatLng to) { 
		 double lat1 = Math.toRadians(getLat());
		 double lat2 = Math.toRadians(to.getLat());
		 double lng1 = Math.toRadians(getLng());
		 double lng2 = Math.toRadians(to.getLng());
		
		 //
		 // Gets the angle between lat1 and lat2 using the
		 // spherical law of cosines
		 //
		 return 
		 (Float11.acos
		 (
				 Math.sin(lat1) * 
				 Math.sin(lat2) 
				 +
				Math.cos(lat1) * 
				Math.cos(lat2) * 
				Math.cos(lng2 - lng1)
		 ))
		* 6366.707;
    }

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}	
}
