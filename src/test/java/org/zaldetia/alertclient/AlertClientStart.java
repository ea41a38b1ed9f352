package org.zaldetia.alertclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: the app launched as its users launch it, against the stand-in alert server, printing
 * what the user sees once it has checked in with the server.
 */
public class AlertClientStart extends AlertClientHost
{
	@Test
	public void start() throws Exception
	{
		launchAndWaitForServerCheck();

		// Printed before the assertions, so the output shows what the user saw even when one of
		// them fails.
		System.out.println("Title: " + activity.get().getSupportActionBar().getTitle());
		System.out.println("Drawer: " + drawerPages());
		System.out.println("Status page:");
		for (String text : pageTexts())
		{
			System.out.println("  " + text);
		}

		assertEquals("Status", activity.get().getSupportActionBar().getTitle());
		assertTrue(drawerPages().contains("Report Status"));
		// The launch must have sent at least one action-1 request that carries an inittag field.
		assertTrue(server.requests().stream().anyMatch(request -> request.action == 1 && request.field("inittag") != null));
	}
}
