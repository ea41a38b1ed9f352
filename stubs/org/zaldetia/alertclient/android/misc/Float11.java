/*
 * Stand-in for the outside J2ME maths helper (Float11): the one function the project calls,
 * handed on to java.lang.Math.
 */
package org.zaldetia.alertclient.android.misc;

public class Float11
{
	public static double acos(double x)
	{
		return Math.acos(x);
	}
}
