/*
 * Queues a URL with the system DownloadManager into the public Downloads folder and returns the id
 * that the manager assigns. Any failure, such as a malformed URL, propagates to the caller.
 */
package org.zaldetia.alertclient.android.misc;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class FileUtils
{
	public static long handleFileDownload(Context context, String sUrl) throws Exception
	{

		long lDownloadID = -1;

		int iSlashPos = sUrl.lastIndexOf('/');

		// Takes the text after the last '/', so ".../docs/report.pdf" gives "report.pdf". With no
		// slash, lastIndexOf returns -1 and the whole URL is used.
		String sFileName = sUrl.substring(iSlashPos + 1);

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl));
		request.setTitle(String.format("Download file '%s'", sFileName));
		request.setDescription(String.format("Download file '%s'", sFileName));
		request.allowScanningByMediaScanner();
		// The notification shows while the download runs and stays visible after it completes.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);

		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		lDownloadID = downloadManager.enqueue(request);

		return lDownloadID;
	}
}
