/*
 * Robolectric tests tap main-screen sections through AppHost.tapSection and read the results from
 * the application's shadow: the next started activity, the latest dialog and files in the files
 * folder. One section opens another screen, one hands a bundled PDF to a viewer or else to the
 * store, and one opens the store link with a web page as the backup. Strict activity lookup is
 * switched on where a test needs an intent to be unresolvable unless a handler is registered for
 * it.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listsEverySectionAndOpensAScreen() {
		// The count comes from the object tapSection returns, so adding or removing a section
		// changes the expected 12.
		assertEquals(12, AppHost.tapSection("Podcast30643").getCount());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, "com.garvalix.anak12345.Podcast30643"), started.getComponent());
	}

	/**
	 * A bare ResolveInfo naming a package and an activity called Handler; registered for an exact
	 * intent, it makes that intent resolvable under checkActivities(true).
	 */
	private static ResolveInfo handler(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = "Handler";
		return info;
	}

	// One test for both cases: FileProvider keeps its roots in a static cache that outlives a test's
	// files folder.
	@Test
	public void pdfOffersAViewerFromTheStoreOrOpensInOne() throws Exception {
		// Only the store intent resolves at first, so tapping the PDF section shows a dialog whose
		// positive button leads to the store; that start is posted and is only seen after the main
		// looper idles.
		shadowOf(app).checkActivities(true);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")), handler("org.example.store"));

		AppHost.tapSection("Pdf44031");

		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.adobe.reader", shadowOf(app).getNextStartedActivity().getDataString());

		// The content URI is built from the package authority, the files root and the file name;
		// once a viewer resolves an intent with that data, type and default category, the second
		// tap starts the viewer directly.
		Uri pdf = Uri.parse("content://com.garvalix.anak12345/files/Pdf44031.pdf");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf").addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, handler("org.example.viewer"));
		AppHost.tapSection("Pdf44031");

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("application/pdf", started.getType());
		assertEquals(pdf, started.getData());
		// The read-permission flag lets the viewer open the content URI.
		assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The copied file must begin with the five-byte PDF signature, which shows that the
		// asset's bytes were written rather than an empty file.
		try (InputStream in = new FileInputStream(new File(app.getFilesDir(), "Pdf44031.pdf"))) {
			byte[] head = new byte[5];
			assertEquals(5, in.read(head));
			assertEquals("%PDF-", new String(head, "US-ASCII"));
		}
	}

	@Test
	public void storeLinkOpensTheMarketOrElseItsWebPage() {
		AppHost.tapSection("Market124800");
		// Without strict lookup the market intent counts as started even though no store is
		// installed.
		assertEquals("market://details?id=com.garvalix.anak12345", shadowOf(app).getNextStartedActivity().getDataString());

		// With no store app, the web page is the backup.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.garvalix.anak12345"));
		// Only this web intent is registered, so the market intent fails and the section falls
		// back to it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, handler("org.example.browser"));
		AppHost.tapSection("Market124800");
		assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
	}
}
