package org.zaldetia.alertclient.android.logger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TecSosLoggerTest
{
	@Test
	public void logLinesGoToTheFileTheLogReportLooksFor() throws Exception
	{
		// At Trace level the info line is not filtered out.
		Logger.setLogLevel(Logger.Level.Trace);
		Logger.setLogger(new TecSosLogger(RuntimeEnvironment.getApplication()));
		Logger.info("Logger test line");
		shadowOf(Looper.getMainLooper()).idle();

		// The file name may carry a number; exactly one match is expected, so a second log file in
		// the folder fails the count.
		File[] files = new File(Logger.getLogFileLocation()).listFiles((dir, name) -> name.matches("alertClientLog\\d*\\.txt"));
		assertTrue(files.length == 1);
		String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("Logger test line"));
	}
}
