/*
 * Drives the app's update flow under Robolectric. checkDownloadAndInstall first fakes the
 * installed app and the downloaded archive, then signs in, checks, downloads, and verifies the
 * install intent, the full progress bar, the saved update.apk, and that ApkProvider serves exactly
 * server.update. The other test runs the job scheduled at launch with id 71 and follows
 * notification 1001 back into MainActivity to reach the update sheet.
 */
package com.quavarix.mikong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowSigningInfo;

public class UpdatesTest extends AppCase {
    /** The device's part: this app installed at 10500, and what the package manager reads from the downloaded archive. */
    static void packages(long archiveVersion) {
        // Both packages share this one-signature SigningInfo, so the archive's signer matches the
        // installed app's.
        Context context = RuntimeEnvironment.getApplication(); SigningInfo signing = new SigningInfo(); ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] { new Signature("0a0b0c") });
        PackageInfo current = new PackageInfo(); current.packageName = context.getPackageName(); current.setLongVersionCode(10500); current.signingInfo = signing;
        // The archive differs from the installed app only in version code, so 10600 makes it newer
        // than 10500.
        PackageInfo archive = new PackageInfo(); archive.packageName = context.getPackageName(); archive.setLongVersionCode(archiveVersion); archive.signingInfo = signing;
        shadowOf(context.getPackageManager()).installPackage(current);
        // The archive info is looked up by this absolute path of update.part, so a query for any
        // other file gets no archive.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(new File(context.getFilesDir(), "update.part").getAbsolutePath(), archive);
    }

    @Test public void checkDownloadAndInstall() throws Exception {
        signedIn(); packages(10600); tab("我的"); click("检查更新"); until(() -> shows("发现新版本 1.5.0"));
        click("下载"); Intent[] started = new Intent[1];
        // Started activities are drained until a VIEW intent turns up, and other intents are
        // skipped; the one-slot array keeps the match because a lambda can only capture
        // effectively final locals.
        until(() -> { Intent next = shadowOf(app).getNextStartedActivity(); if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) started[0] = next; return started[0] != null; });
        Intent install = started[0]; Uri uri = Uri.parse("content://com.quavarix.mikong.updates/update.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals(uri, install.getData()); assertEquals("application/vnd.android.package-archive", install.getType());
        // The read-URI grant lets the receiving installer open the content URI, and progress 100
        // means the bar reached the end.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); assertEquals(100, views(ProgressBar.class).get(0).getProgress());
        assertTrue(new File(app.getFilesDir(), "update.apk").exists());
        // ApkProvider must be registered under the URI's authority before the resolver can open it
        // here.
        Robolectric.setupContentProvider(ApkProvider.class, uri.getAuthority()); try (InputStream in = app.getContentResolver().openInputStream(uri)) { assertArrayEquals(server.update, in.readAllBytes()); }
    }

    @Test public void backgroundCheckNotifiesAndTheNoticeOpensTheUpdateSheet() throws Exception {
        // launch alone must leave job 71 pending for UpdateJob, persisted across reboots.
        launch(); JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(71);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName()); assertTrue(job.isPersisted());
        // JobParameters are passed as null, so this only works while the job never reads them.
        UpdateJob service = Robolectric.setupService(UpdateJob.class); service.onStartJob(null);
        // The wait ends only once the service has called jobFinished.
        until(() -> ((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001); assertNotNull(notice);
        // The PendingIntent's wrapped Intent starts the activity as a tap on the notice would.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(MainActivity.class, open).setup(); app = controller.get();
        // The sheet title must show at once, but the version line can arrive later, so only that
        // check waits.
        assertTrue(shows("应用升级")); until(() -> shows("发现新版本 1.5.0"));
    }
}
