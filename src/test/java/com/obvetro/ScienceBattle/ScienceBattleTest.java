/*
 * Drives ScienceBattle under Robolectric the way the game does, by firing named events through
 * Start.fire. Each test then checks the activity's reply: text recorded in NativeGameLib.sent, the
 * next started intent, dialogs, toasts, or the web overlay's view tree. The update tests serve an
 * apk from a local HttpServer and set the package archive info the device reports. This decides
 * whether an install intent follows. Every test begins with empty handler and reply lists, mounted
 * storage and a newly created activity.
 */
package com.obvetro.ScienceBattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.obvetro.ScienceBattle.Start.fire;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.alipay.android.msp.demo.ExternalPartner;
import com.norberen.game.event.EventManagerTest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.NativeGameLib;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScienceBattleTest {

	private ActivityController<ScienceBattle> controller;
	private ScienceBattle activity;

	@Before
	public void launch() throws Exception {
		// Must run before setup. Otherwise handlers that an earlier test's activity registered
		// would also run, and for example a second font-width reply would break the size check.
		EventManagerTest.clearHandlers();
		NativeGameLib.sent.clear();
		// The update download writes to external storage. The storage-error test unmounts it on
		// its own.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(ScienceBattle.class).setup();
		activity = controller.get();
	}

	@Test
	public void startRegistersEachHandlerAndAddsTheOverlay() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The web overlay is attached directly to the activity's content view.
		assertSame(content, activity.m_webLayout.getParent());
		fire("get_font_width_event", 0, "Hi,Arial,20");
		assertEquals(1, NativeGameLib.sent.size());
		fire("pay_for_event", 0, "g1@6@gold@d@http://cb");
		// Five @-separated fields are enough to start the payment activity.
		assertEquals(ExternalPartner.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		fire("opne_url_event", 0, "http://example.com/");
		assertEquals(1, activity.m_webLayout.getChildCount());
		// Type 1 carries width,height,third; only the first two are kept.
		fire("game_event", 1, "800,480,0");
		assertEquals(800, activity.m_width);
		// Only checks that pausing and resuming with every handler registered throws nothing.
		controller.pause().resume();
	}

	@Test
	public void webPageLoadsTheUrlWithACloseButtonAndFollowsNoTelLink() {
		fire("opne_url_event", 0, "http://example.com/a");
		// The overlay's first child is a ViewGroup whose first child is the WebView. The close
		// button sits inside the WebView as its first child.
		WebView page = (WebView) ((ViewGroup) activity.m_webLayout.getChildAt(0)).getChildAt(0);
		assertEquals("http://example.com/a", shadowOf(page).getLastLoadedUrl());
		ImageButton close = (ImageButton) page.getChildAt(0);
		assertEquals(R.drawable.webclose, shadowOf(close.getDrawable()).getCreatedFromResId());
		// An http link is loaded in the same page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/b");
		assertEquals("http://example.com/b", shadowOf(page).getLastLoadedUrl());
		// A tel: link is not loaded, so the last loaded URL stays the /b page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:12345");
		assertEquals("http://example.com/b", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void closeRemovesThePageAndTellsTheGame() {
		fire("opne_url_event", 0, "http://example.com/");
		// backButton is the page's close button. Clicking it empties the overlay and sends
		// web_closed with type 0 and value 1.
		activity.backButton.performClick();
		assertEquals(0, activity.m_webLayout.getChildCount());
		assertEquals("web_closed|0|1", NativeGameLib.sent.get(0));
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, so about ten seconds. Each pass idles the main looper
	 * so UI work that the background download posts can run. The test fails if the condition never
	 * holds.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the update from the prompt to the install check, with the archive the device reports. */
	private Intent update(byte[] apk, String archivePackage, Signature archiveSignature) throws Exception {
		// Port 0 takes any free port, and the handler sends the exact length first.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/science.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			// The download lands here first, and the copy in the files dir is the one that gets
			// checked and installed.
			File saved = new File(Environment.getExternalStorageDirectory(), "download/science.apk");
			File checked = new File(activity.getFilesDir(), "science.apk");
			PackageInfo archive = new PackageInfo();
			archive.packageName = archivePackage;
			archive.signatures = new Signature[] {archiveSignature};
			// Keyed by the files-dir copy, so the package manager reports archivePackage and
			// archiveSignature only for that file.
			shadowOf(activity.getPackageManager()).setPackageArchiveInfo(checked.getPath(), archive);
			// Type 2 carries the apk URL and opens the update prompt.
			fire("game_event", 2, "http://127.0.0.1:" + server.getAddress().getPort() + "/science.apk");
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Lets the progress dialog show before its bar is looked up.
			shadowOf(Looper.getMainLooper()).idle();
			ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.updateProgress);
			// The finished toast appears even when the install is later refused; the first two
			// update calls wait for it and then return null.
			idleUntil(() -> "文件下载完成,正在安装更新".equals(ShadowToast.getTextOfLatestToast()));
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			assertArrayEquals(apk, Files.readAllBytes(checked.toPath()));
			assertTrue(bar.getProgress() > 0);
			return shadowOf(activity).getNextStartedActivity();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void updateDownloadsTheApkAndInstallsOnlyOneSignedLikeThisApp() throws Exception {
		// Gives the installed app a known signature that the archive's signature is compared
		// against.
		Signature ours = new Signature("0a0b0c");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] {ours};
		byte[] apk = new byte[5000];
		// A nonzero last byte makes a short or zero-filled file fail the byte comparison.
		apk[4999] = 7;
		// Same package but a different signature: no install intent.
		assertNull(update(apk, activity.getPackageName(), new Signature("0d0e0f")));
		// Our signature but another package name: no install intent either.
		assertNull(update(apk, "com.other.app", ours));
		// Neither refusal ends the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		Intent install = update(apk, activity.getPackageName(), ours);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(activity.getFilesDir(), "science.apk").getPath(), install.getData().getPath());
		// Once the install intent is started, the app kills its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void updateWithoutStorageOrWithAFailedDownloadShowsTheError() throws Exception {
		// Port 1 is not served. Storage is unmounted after the prompt appears and before it is
		// accepted, and the error dialog follows.
		fire("game_event", 2, "http://127.0.0.1:1/science.apk");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "下载出错".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server has no context, so it answers the download with 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		try {
			fire("game_event", 2, "http://127.0.0.1:" + server.getAddress().getPort() + "/science.apk");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleUntil(() -> "下载出错".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			// The dialog shown just before the error one is the download progress dialog,
			// recognised by its bar. It has been dismissed.
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			Dialog download = shown.get(shown.size() - 2);
			assertNotNull(download.findViewById(R.id.updateProgress));
			assertFalse(download.isShowing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void textWidthIsSentBackAndABadValueSendsNothing() {
		// A value with a single field and one with a non-numeric size both send nothing.
		fire("get_font_width_event", 0, "Hello");
		fire("get_font_width_event", 0, "Hello,Arial,big");
		assertTrue(NativeGameLib.sent.isEmpty());
		fire("get_font_width_event", 0, "Hello,Arial,24");
		// The reply is name|width|123: the width is a positive number and the third field is the
		// fixed 123.
		String[] sent = NativeGameLib.sent.get(0).split("\\|");
		assertEquals("get_font_width_event", sent[0]);
		assertTrue(Integer.parseInt(sent[1]) > 0);
		assertEquals("123", sent[2]);
	}

	@Test
	public void paymentStartsThePartnerWithTheFiveFieldsAndNotWithFewer() {
		// Four fields start nothing.
		fire("pay_for_event", 0, "g1@6.00@gold@des");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The fields map in order to goodId, price, goodName, des and callBackUrl. The space in
		// "100 gold" passes through unchanged.
		fire("pay_for_event", 0, "g1@6.00@gold@100 gold@http://localhost/cb");
		Intent pay = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExternalPartner.class.getName(), pay.getComponent().getClassName());
		assertEquals("g1", pay.getStringExtra("goodId"));
		assertEquals("6.00", pay.getStringExtra("price"));
		assertEquals("gold", pay.getStringExtra("goodName"));
		assertEquals("100 gold", pay.getStringExtra("des"));
		assertEquals("http://localhost/cb", pay.getStringExtra("callBackUrl"));
	}

	@Test
	public void screenSizeIsStoredFromType1Only() {
		// " 600" with a leading space still parses to 600, and the non-numeric third field does
		// not stop the size being stored.
		fire("game_event", 1, "1024, 600,x");
		// Type 3 leaves the stored size alone.
		fire("game_event", 3, "1,2,3");
		assertEquals(1024, activity.m_width);
		assertEquals(600, activity.m_height);
	}

	@Test
	public void uninstallOpensTheSystemPromptForThisPackage() {
		// Opens the system delete prompt for the package: URI of this app.
		activity.uninstallAPK();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.obvetro.ScienceBattle"), uninstall.getData());
	}
}
