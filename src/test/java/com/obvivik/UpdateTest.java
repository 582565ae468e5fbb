/*
 * Exercises the update check and download: MainActivity's check at start and from its more tab,
 * the dialog whose sure button starts a download with a progress notification, the signer check on
 * the downloaded package, cancel, slowly sent transfers, and DownloadService's broadcast outcomes.
 * offerNewer makes ShopServer offer version 1.1 as the app's own resource package, and device()
 * makes the package manager report the installed app's signer and the signer of the file at
 * cached(), so each test decides whether the signers match. Dialogs are found through ShadowDialog
 * and outcomes through the application's broadcasts.
 */
package com.obvivik;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvivik.service.DownloadService;
import com.obvivik.stub.ShopServer;
import com.obvivik.util.KZJConfig;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppCase {
	/**
	 * The package URL the service is given; with ".none" appended it names a download the tests
	 * expect to fail.
	 */
	private static final String LOAD = "http://www.shop.example/download/app-1.1.apk";
	/**
	 * The toast expected when a downloaded package is rejected.
	 */
	private static final String FAILED = "下载安装包失败！请检查您的网络！";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used to check that notification 10000 is posted during a download and removed after it.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void currentVersionShowsNoUpdateAndMoreTabSaysSo() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The more tab labels the check with the current version, V1.0.
		assertEquals("检查更新(当前版本V1.0)", moreTab(main).getText().toString());
		main.findViewById(R.id.check).performClick();
		waitFor(() -> "您的程序是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// No shown dialog is the update dialog, and the latest one, the check's own dialog, has
		// been dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertNull(d.findViewById(R.id.surebtn));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newerVersionOnStartDownloadsAndOpensTheInstaller() throws Exception {
		// The installed app gets the same signer as the served package, so the download is
		// accepted.
		byte[] served = device(testKey());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog update = updateDialog();
		update.findViewById(R.id.surebtn).performClick();
		// Pressing sure posts notification 10000 built from update_notification.
		assertEquals(R.layout.update_notification, shadowOf(notifications).getNotification(10000).contentView.getLayoutId());
		// The download has ended once another dialog, the install prompt, has replaced the update
		// dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != update);
		ProgressBar bar = (ProgressBar) update.findViewById(R.id.loadPb);
		// The bar's max and progress both equal the served length, so the whole package was
		// counted.
		assertEquals(served.length, bar.getMax());
		assertEquals(served.length, bar.getProgress());
		assertEquals(0, shadowOf(notifications).size());
		// The cached file holds exactly the served bytes.
		assertArrayEquals(served, Files.readAllBytes(cached().toPath()));
		install(main);
	}

	@Test
	public void packageOfAnotherSignerIsDeletedAndOfferedAgain() throws Exception {
		// The installed app's signer differs from the one read from the archive, so the package is
		// rejected.
		device(new Signature(new byte[] { 1, 2, 3 }));
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog update = updateDialog();
		update.findViewById(R.id.surebtn).performClick();
		waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
		// The rejected file is deleted, and the update dialog is then offered again.
		assertFalse(cached().exists());
		waitFor(() -> ShadowDialog.getLatestDialog() != update);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.loadPb));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		byte[] served = device(testKey());
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog update = updateDialog();
		update.findViewById(R.id.surebtn).performClick();
		// The dialog is dismissed by "sure"; its cancel button is pressed while the download runs.
		update.findViewById(R.id.cancelbtn).performClick();
		assertEquals("取消下载", ShadowToast.getTextOfLatestToast());
		ProgressBar bar = (ProgressBar) update.findViewById(R.id.loadPb);
		// Waits until the download has learned the package length before checking that it stops.
		waitFor(() -> bar.getMax() == served.length);
		// Gives the download thread half a second of real time before the looper runs what it
		// posted.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// No install prompt followed, and the cached file stays shorter than the package.
		assertSame(update, ShadowDialog.getLatestDialog());
		assertTrue(cached().length() < served.length);
	}

	@Test
	public void moreTabCheckDownloadsAndOpensTheInstaller() throws Exception {
		device(testKey());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Dismisses the offer made at start, so the more tab's check opens its own.
		updateDialog().findViewById(R.id.cancelbtn).performClick();
		moreTab(main);
		main.findViewById(R.id.check).performClick();
		Dialog checking = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() != checking);
		// The check's own dialog closes once the update dialog replaces it.
		assertFalse(checking.isShowing());
		Dialog update = updateDialog();
		update.findViewById(R.id.surebtn).performClick();
		assertNotNull(shadowOf(notifications).getNotification(10000));
		waitFor(() -> ShadowDialog.getLatestDialog() != update);
		install(main);
	}

	@Test
	public void packageSentSlowlyWithoutLengthIsLoadedWhole() throws Exception {
		byte[] served = device(testKey());
		// ShopServer now sends the package slowly and without a length.
		ShopServer.setSlowDownload(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The offer at the start, then the more tab's.
		for (int i = 0; i < 2; i++) {
			if (i > 0) {
				moreTab(main);
				main.findViewById(R.id.check).performClick();
			}
			Dialog update = updateDialog();
			update.findViewById(R.id.surebtn).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != update);
			// Each round must leave the whole package in the cache and no notification.
			assertArrayEquals(served, Files.readAllBytes(cached().toPath()));
			assertEquals(0, shadowOf(notifications).size());
			install(main);
		}
	}

	@Test
	public void downloadServiceBroadcastsItsOutcome() throws Exception {
		byte[] served = offerNewer();
		// Starts the service directly with the package URL, as the update dialog would.
		Robolectric.buildService(DownloadService.class, new Intent().putExtra("url", LOAD)).create().startCommand(0, 1);
		assertNotNull(shadowOf(notifications).getNotification(10000));
		waitFor(() -> !outcomes().isEmpty());
		// downloadTag 1 reports a completed download.
		assertEquals(1, outcomes().get(0).getIntExtra("downloadTag", -1));
		assertArrayEquals(served, Files.readAllBytes(cached().toPath()));
		assertEquals(0, shadowOf(notifications).size());
		int before = outcomes().size();
		Robolectric.buildService(DownloadService.class, new Intent().putExtra("url", LOAD + ".none")).create().startCommand(0, 1);
		waitFor(() -> outcomes().size() > before);
		// downloadTag 0 reports the failed download of the missing file.
		assertEquals(0, outcomes().get(before).getIntExtra("downloadTag", -1));
	}

	@Test
	public void downloadServiceLoadsOneWholePackageAtATime() throws Exception {
		byte[] served = offerNewer();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				new Intent().putExtra("url", LOAD)).create();
		// A sticky restart brings no intent.
		service.get().onStartCommand(null, 0, 1);
		// Given no intent, the service stops itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Sent slowly without a length, then with one, in the one service; each download is started
		// again (for a missing file) while it runs.
		for (boolean chunked : new boolean[] { true, false }) {
			ShopServer.setSlowDownload(chunked);
			int before = outcomes().size();
			// Starts a download of LOAD, then at once a start for the missing file; a single
			// outcome, a success with the whole package, shows the second start was not taken
			// while the first ran.
			service.startCommand(0, 2).get().onStartCommand(new Intent().putExtra("url", LOAD + ".none"), 0, 3);
			waitFor(() -> outcomes().size() > before);
			assertEquals(before + 1, outcomes().size());
			assertEquals(1, outcomes().get(before).getIntExtra("downloadTag", -1));
			assertArrayEquals(served, Files.readAllBytes(cached().toPath()));
		}
	}

	/**
	 * The update dialog is recognised by its loadPb; waits until it is the latest dialog and is
	 * showing.
	 */
	private static Dialog updateDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.loadPb) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static TextView moreTab(MainActivity main) {
		// textView5 opens the more tab; idling lets its views exist before tv_check is looked up.
		main.findViewById(R.id.textView5).performClick();
		ShadowLooper.idleMainLooper();
		return (TextView) main.findViewById(R.id.tv_check);
	}

	/** Presses "install" in the prompt that follows a good download. */
	private void install(MainActivity main) {
		// Sure in the install prompt must start ACTION_VIEW on the cached file with the APK MIME
		// type.
		ShadowDialog.getLatestDialog().findViewById(R.id.surebtn).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + cached().getAbsolutePath(), view.getDataString());
		assertEquals("application/vnd.android.package-archive", view.getType());
	}

	private File cached() {
		// Downloads land in kzj.apk in the cache directory; the install Intent points there.
		return new File(app.getCacheDir(), "kzj.apk");
	}

	private List<Intent> outcomes() {
		// Collects, in broadcast order, the application's broadcasts that carry
		// KZJConfig.KZJAction_Update.
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (KZJConfig.KZJAction_Update.equals(i.getAction())) {
				list.add(i);
			}
		}
		return list;
	}

	/** Makes the stub offer version 1.1, the app's own resource package; returns what it serves. */
	private byte[] offerNewer() throws Exception {
		Properties config = new Properties();
		// test_config.properties gives the path of the app's resource package.
		config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
		ShopServer.setNewestVersion("1.1", Files.readAllBytes(Paths.get(config.getProperty("android_resource_apk"))));
		// Reads the package back through LOAD so the result is byte for byte what a download
		// receives.
		InputStream in = new URL(LOAD).openStream();
		byte[] served = in.readAllBytes();
		in.close();
		return served;
	}

	/**
	 * The device's part, with version 1.1 offered: the installed app is signed by installed, and the
	 * package manager reads the served package's name and JAR signer for the file that the app
	 * downloads into (Robolectric's package parser cannot collect an archive's certificates).
	 */
	private byte[] device(Signature installed) throws Exception {
		byte[] served = offerNewer();
		PackageManager pm = app.getPackageManager();
		// Sets the installed app's signer to installed.
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { installed };
		// Writes the package to a temp file, since the parser and JarFile both read from a path.
		File copy = File.createTempFile("served", ".apk");
		Files.write(copy.toPath(), served);
		// The parsed info carries the package name; its signatures are filled in below.
		PackageInfo archive = pm.getPackageArchiveInfo(copy.getPath(), 0);
		try (JarFile jar = new JarFile(copy)) {
			for (JarEntry e : Collections.list(jar.entries())) {
				if (!e.getName().startsWith("META-INF/")) {
					// An entry's code signers are only known once it has been read to the end.
					jar.getInputStream(e).readAllBytes();
					// Each non-META-INF entry overwrites the signatures, so the result is the
					// first certificate of the first signer of the last such entry, or null if it
					// is unsigned.
					archive.signatures = e.getCodeSigners() == null ? null : new Signature[] {
							new Signature(e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded()) };
				}
			}
		}
		copy.delete();
		// Registered under cached()'s path, so the app's check of its downloaded file gets this
		// info.
		shadowOf(pm).setPackageArchiveInfo(cached().getPath(), archive);
		return served;
	}

	/** The certificate of the stub's test key, which signs the packages it serves. */
	private static Signature testKey() throws Exception {
		// Loads the PKCS12 store bundled as /shop/shop.p12 and wraps the certificate stored under
		// alias "shop".
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(UpdateTest.class.getResourceAsStream("/shop/shop.p12"), "stubshop".toCharArray());
		return new Signature(keys.getCertificate("shop").getEncoded());
	}
}
