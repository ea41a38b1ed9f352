/*
 * An empty marker interface that declares no methods at all.
 */
package org.zaldetia.alertclient;

public interface IAlertHelperListener 
{

}
