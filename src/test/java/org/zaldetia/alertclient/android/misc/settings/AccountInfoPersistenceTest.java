package org.zaldetia.alertclient.android.misc.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoPersistenceTest
{
	/**
	 * A second AccountInfo with the same name reads the stored values back, so the checks cover
	 * what save writes.
	 */
	@Test
	public void csvFieldsSurviveASaveAndRead() throws Exception
	{
		AndroidPersistence store = new AndroidPersistence(RuntimeEnvironment.getApplication());
		AccountInfo saved = new AccountInfo(store, "accountTest");
		// The arrays have two and three entries, so a lost separator or a swapped order fails the
		// check.
		saved.setLocationModes(new int[] { 0, 4 });
		saved.setRedButtonKeys(new int[] { 24, 25, 26 });
		saved.setBackupRedAlertPhoneNos(new String[] { "+447700900001", "+447700900002" });
		saved.setAccuracyLevel(AccountInfo.ACCURACY_LEVEL_POOR, 120);
		saved.setServerPath("http://127.0.0.1:8080/callback/dweb2");
		saved.save();

		AccountInfo read = new AccountInfo(store, "accountTest");
		read.read();
		assertArrayEquals(new int[] { 0, 4 }, read.getLocationModes());
		assertArrayEquals(new int[] { 24, 25, 26 }, read.getRedButtonKeys());
		assertArrayEquals(new String[] { "+447700900001", "+447700900002" }, read.getBackupRedAlertPhoneNos());
		// The tolerance is zero, so 120 must come back as exactly 120.0.
		assertEquals(120.0, read.getAccuracyLevel(AccountInfo.ACCURACY_LEVEL_POOR), 0.0);
		assertEquals("http://127.0.0.1:8080/callback/dweb2", read.getServerPath());
	}
}
