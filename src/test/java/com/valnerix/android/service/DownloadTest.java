/*
 * Robolectric tests that drive track downloads from the My Music list through the track sheet,
 * using the shared helpers and stub servers of CacheTest, and then check what lands in the public
 * Music folder. Each test polls with waitFor until the download notification (id 105) shows a
 * final title and, in most tests, until the queue is empty. Then it checks the files, their ID3
 * tags, the toasts, the broadcasts and the wake lock. Two tests hold the copy back to act on it
 * mid-way: one by collecting AsyncTask runnables instead of running them, the other by blocking
 * inside the log stream at the first progress line.
 */
package com.valnerix.android.service;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.host.Host;
import stubs.server.Servers;

import static com.valnerix.android.service.CacheTest.answer;
import static com.valnerix.android.service.CacheTest.app;
import static com.valnerix.android.service.CacheTest.list;
import static com.valnerix.android.service.CacheTest.myMusic;
import static com.valnerix.android.service.CacheTest.notification;
import static com.valnerix.android.service.CacheTest.playlist;
import static com.valnerix.android.service.CacheTest.pref;
import static com.valnerix.android.service.CacheTest.queueEmpty;
import static com.valnerix.android.service.CacheTest.sheetAction;
import static com.valnerix.android.service.CacheTest.started;
import static com.valnerix.android.service.CacheTest.title;
import static com.valnerix.android.service.CacheTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading VK tracks into the Music folder (issue 9; issue 12 slip 4; issue 20), through MainActivity, the track sheet and DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test: the host stubs are set up first and the session is logged in
        // after, so every test starts already logged in.
        Host.setUp();
        CacheTest.logIn();
    }

    /**
     * Downloads are expected under "Artist - Title.mp3", so for example "Stone Hill - Rock & Roll
     * Tonight.mp3" resolves to that name inside the public Music directory.
     */
    static File music(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
    }

    @Test
    public void downloadOneTrackWithItsTags() throws Exception {
        MainActivity activity = myMusic();
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Rock & Roll Tonight", R.id.download);
        File file = music("Stone Hill - Rock & Roll Tonight.mp3");
        // Tagged, the file is handed to the media scanner.
        assertTrue(waitFor(() -> "Downloaded".equals(title(105)) && shadowOf((Application) app()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData()))));
        // The toast text is the file's base name followed by "Downloaded".
        assertEquals("Stone Hill - Rock & Roll Tonight Downloaded", ShadowToast.getTextOfLatestToast());
        // mp3agic reads the written file back; if the download carried no ID3v2 tag, tags would be
        // null and the next line would fail the test.
        ID3v2 tags = new Mp3File(file.getPath()).getId3v2Tag();
        assertEquals("Stone Hill", tags.getArtist());
        assertEquals("Rock & Roll Tonight", tags.getTitle());
    }

    @Test
    public void aLostFileSparesTheLastDownloadAndAStreamWithoutLengthEnds() throws Exception {
        MainActivity activity = myMusic();
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Quiet Morning", R.id.download);
        // The first download must be fully done, with an empty queue, before its successor's file
        // is lost, or the failure could overlap it.
        assertTrue(waitFor(() -> queueEmpty() && "Downloaded".equals(title(105))));
        // The next file is gone (404): the failure leaves the finished download alone.
        Servers.loseFile("12345_456239017");
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Night Drive", R.id.download);
        assertTrue(waitFor(() -> queueEmpty() && "Download failed".equals(title(105))));
        // The earlier track must still exist after the later failure.
        assertTrue(music("Mira Sol - Quiet Morning.mp3").isFile());
        // A file sent without a length is complete at the end of its stream and not fetched again.
        Servers.streamAudio();
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Rock & Roll Tonight", R.id.download);
        assertTrue(waitFor(() -> queueEmpty() && "Downloaded".equals(title(105))));
        // Frame counts are compared rather than byte lengths, because tagging changes the file's
        // size but not its audio frames.
        assertEquals(new Mp3File(new File(Servers.DATA, "audio/long_g.mp3").getPath()).getFrameCount(),
                new Mp3File(music("Stone Hill - Rock & Roll Tonight.mp3").getPath()).getFrameCount());
    }

    @Test
    public void downloadAllIsForGoldUsers() throws Exception {
        MainActivity activity = myMusic();
        // Child 0 of the list is the row that holds the download-all button.
        View downloadAll = list(activity, "VKMyMusicFragment").getChildAt(0).findViewById(R.id.download_all);
        downloadAll.performClick();
        // Without the is_amk preference, the click opens DisableAdsActivity instead of
        // downloading.
        assertEquals(".activity.DisableAdsActivity", started(activity));
        pref().edit().putBoolean("is_amk", true).apply();
        downloadAll.performClick();
        // The confirmation dialog must be accepted before the whole list is queued.
        answer(null, DialogAction.POSITIVE);
        assertTrue(waitFor(() -> queueEmpty() && "Downloaded".equals(title(105))));
        // All three tracks of the list are expected as separate files.
        assertTrue(music("The Frogs - Night Drive.mp3").isFile());
        assertTrue(music("Stone Hill - Rock & Roll Tonight.mp3").isFile());
        assertTrue(music("Mira Sol - Quiet Morning.mp3").isFile());
    }

    @Test
    public void aLoadedRewardedVideoStandsBeforeTheDownload() throws Exception {
        MainActivity activity = myMusic();
        // With a rewarded video loaded, the download first asks about the ad. Declining leads to
        // DisableAdsActivity, and no service is started.
        MobileAds.fillPendingAds(RewardedVideoAd.class);
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Night Drive", R.id.download);
        answer(null, DialogAction.NEGATIVE);
        assertEquals(".activity.DisableAdsActivity", started(activity));
        assertNull(shadowOf((Application) app()).getNextStartedService());
    }

    @Test
    public void cancelFromTheNotification() throws Exception {
        MainActivity activity = myMusic();
        // The copy waits until the user has pressed cancel.
        List<Runnable> copies = new ArrayList<>();
        // Each AsyncTask runnable is collected instead of run, so the copy cannot start while the
        // notification still says it is waiting.
        ShadowPausedAsyncTask.overrideExecutor(copies::add);
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Night Drive", R.id.download);
        assertTrue(waitFor(() -> title(105) != null && !copies.isEmpty()));
        Notification waiting = notification(105);
        assertEquals("Waiting to download 1/1", title(105));
        // Action 0 of the waiting notification is cancel.
        waiting.actions[0].actionIntent.send();
        waitFor(CacheTest::queueEmpty);
        // The executor is restored before the held copies run on their own threads.
        ShadowPausedAsyncTask.reset();
        for (Runnable copy : copies) new Thread(copy).start();
        // Cancelling must both remove the notification and release the wake lock once the held
        // copy has run.
        assertTrue(waitFor(() -> notification(105) == null && !ShadowPowerManager.getLatestWakeLock().isHeld()));
        // A missing file has length 0, so this passes whether the cancelled copy wrote nothing or
        // only part of the file.
        assertFalse(music("The Frogs - Night Drive.mp3").length() == new File(Servers.DATA, "audio/tone_a.mp3").length());
    }

    /** The download notification's second action: pause while copying, resume when paused. */
    static String secondAction() {
        Notification n = notification(105);
        // This returns null while there is no notification or only one action, so waitFor keeps
        // polling until the second action appears.
        return n == null || n.actions == null || n.actions.length < 2 ? null : n.actions[1].title.toString();
    }

    @Test
    public void pauseAndResumeFromTheProgressNotification() throws Exception {
        MainActivity activity = myMusic();
        File file = music("Stone Hill - Rock & Roll Tonight.mp3"), source = new File(Servers.DATA, "audio/long_g.mp3");
        // A slow network: after its first progress report the copy waits until the service has taken the pause.
        CountDownLatch paused = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        // The replacement stream blocks the logging thread, which is the copy's own thread, at the
        // first progress line. It then forwards every line to the original stream.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.endsWith("sendToReceiver: progress 1")) try {
                    paused.await();
                } catch (InterruptedException ignored) {
                }
                if (log != null) log.println(line);
            }
        };
        try {
            sheetAction(activity, list(activity, "VKMyMusicFragment"), "Rock & Roll Tonight", R.id.download);
            assertTrue(waitFor(() -> "Pause".equals(secondAction())));
            notification(105).actions[1].actionIntent.send();
            // The latch is released only after the service has taken the pause intent, so the copy
            // resumes into an already paused state.
            waitFor(() -> shadowOf((Application) app()).peekNextStartedService() == null);
            paused.countDown();
            // Paused: the copy stops, the notification offers resume, the task ends (tagging and onPostExecute scan the part).
            assertTrue(waitFor(() -> "Resume".equals(secondAction()) && shadowOf((Application) app())
                    .getBroadcastIntents().stream().filter(i -> Uri.fromFile(file).equals(i.getData())).count() == 2));
        } finally {
            // Counting down again releases a copy still blocked if an assertion above failed, and
            // the original log stream is put back.
            paused.countDown();
            ShadowLog.stream = log;
        }
        // Progress under 5 and a file shorter than the source show that the copy stopped early.
        assertTrue(notification(105).extras.getInt(Notification.EXTRA_PROGRESS) < 5 && file.length() < source.length());
        // The paused track stays in the queue, waiting to resume.
        assertFalse(queueEmpty());
        // The same second action now reads Resume.
        notification(105).actions[1].actionIntent.send();
        assertTrue(waitFor(() -> "Downloaded".equals(title(105)) && !ShadowPowerManager.getLatestWakeLock().isHeld()));
        Mp3File mp3 = new Mp3File(file.getPath());
        // An equal frame count shows that the resumed download completed the whole track.
        assertEquals(new Mp3File(source.getPath()).getFrameCount(), mp3.getFrameCount());
        assertEquals("Stone Hill", mp3.getId3v2Tag().getArtist());
        assertEquals("Rock & Roll Tonight", mp3.getId3v2Tag().getTitle());
    }

    @Test
    public void aFailedTrackEmptiesTheWholeQueue() throws Exception {
        // The first track of the playlist cannot be written; the others are of other owners (slip 4).
        assertTrue(new File(music("The Frogs - Night Drive.mp3"), "x").mkdirs());
        pref().edit().putBoolean("is_amk", true).apply();
        MainActivity activity = myMusic();
        playlist(activity, "Road songs");
        activity.findViewById(R.id.download_all_vk_playlist_songs).performClick();
        activity.findViewById(R.id.download_all_vk_playlist_songs).performClick();
        assertTrue(waitFor(CacheTest::queueEmpty));
        // The condition never holds, so this waits out waitFor's whole polling time and gives any
        // later chained download a chance to start before the checks.
        waitFor(() -> false);
        assertEquals("Download failed", title(105));
        // The queue's other tracks were never downloaded after the failure.
        assertFalse(music("The Frogs - Highway.mp3").exists());
        assertFalse(music("Neon Tide - Blue Lights.mp3").exists());
        // The failed track was tried once: the error ends the chain.
        assertEquals(1, ShadowLog.getLogsForTag("DownloadReceiver").stream().filter(l -> "RECEIVER_DOWNLOAD_ERROR".equals(l.msg)).count());
    }
}
