package org.zaldetia.alertclient.android.misc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;

@RunWith(RobolectricTestRunner.class)
public class LockScreenInfoPersistenceTest
{
	@Test
	public void settingsSurviveAnEncryptedSaveAndRead() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AndroidPersistence store = new AndroidPersistence(context);
		LockScreenInfo saved = new LockScreenInfo(store, "lockTest");
		saved.setAllowEdit(false);
		saved.redButton().setClicks(4);
		saved.amberButton().setEnabled(false);
		saved.cancelButton().setNotification(3);
		saved.save();

		// The test depends on the stored file being named "alertClient_" followed by the name
		// given to LockScreenInfo.
		File file = context.getFileStreamPath("alertClient_lockTest");
		// ISO-8859-1 maps every byte to one char, so encrypted bytes decode without error.
		String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertFalse("the file holds no plain XML", stored.contains("<?xml"));

		LockScreenInfo read = new LockScreenInfo(store, "lockTest");
		read.read();
		assertFalse(read.getAllowEdit());
		assertEquals(4, read.redButton().getClicks());
		assertFalse(read.amberButton().isEnabled());
		// The delay button is never changed, so this checks that an untouched button stays enabled
		// after a save and read.
		assertTrue(read.delayButton().isEnabled());
		assertEquals(3, read.cancelButton().getNotification());
	}
}
