/*
 * Base for location providers. It stores the criteria behaviour passed at construction and holds
 * untyped provider and criteria fields that subclasses can reach.
 */
package org.zaldetia.alertclient.android.location.impl;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.behaviour.ICriteriaBehaviour;

public class DefaultLocationBehaviour extends DefaultBehaviour
{
    protected ICriteriaBehaviour m_ICriteriaBehaviour;
    protected Object m_locationProvider;
    protected Object m_criteria;

    public DefaultLocationBehaviour(IClientListener clientListener, ICriteriaBehaviour criteriaBehaviour)
    {
        super(clientListener);

        // Init
        this.m_ICriteriaBehaviour = criteriaBehaviour;
    }
}
