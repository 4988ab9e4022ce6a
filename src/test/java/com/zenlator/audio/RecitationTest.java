/*
 * Robolectric tests of the reader's recitation audio against a local stub host serving
 * stubs/audio, reached by pointing the HTTP proxy properties at it. They cover downloading and
 * playing a ruku while the page follows along, playback at half speed, the three failure messages,
 * parsing and trimming of marker times, rotation of server keys through the token pool, and the
 * choice of data folder when the memory card is gone. Each test first resets the shared static
 * playback state.
 */
package com.zenlator.audio;

import static com.zenlator.quranaya.TestSupport.idle;
import static com.zenlator.quranaya.TestSupport.startReader;
import static com.zenlator.quranaya.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlator.audio.util.StoragePaths;
import com.zenlator.quranaya.MainActivity;
import com.zenlator.quranaya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import se.emilsjolander.flipview.FlipView;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecitationTest {

    /**
     * The stub host's copy of the reciter folder, used to compare a downloaded file byte for byte.
     */
    private static final File HOST = new File("stubs/audio/Script/As-Sudays-Shraym");
    private StubServer server;

    @Before
    public void startAudioHost() throws Exception {
        // Each test starts with the playback state of a fresh process.
        PlaybackState.currentFile = "";
        PlaybackState.currentFileAlt = "";
        PlaybackState.savedAyahId = -1;
        PlaybackState.queue.clear();
        AudioSettings.getInstance().reset();
        // The proxy properties send the app's HTTP requests to this stub server on port 8089,
        // whatever host name the URL holds.
        server = new StubServer(8089, new File("stubs/audio"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8089");
    }

    @After
    public void stopAudioHost() {
        // Cleared so later tests in the same JVM are not routed to the stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Tells the host's media player how long each recitation file is, as a device would know. */
    private static File recitation(MainActivity activity, String name, int milliseconds) {
        // Only builds the path where the app saves the file; it does not create the file. The
        // duration is registered for that path so the shadow media player can open it.
        File file = new File(activity.getFilesDir(), "As-Sudays-Shraym/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
        return file;
    }

    private static String message() {
        // Reads the text view inside the most recent alert dialog, where the screen shows its
        // download and error messages.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.download_aya_text)).getText().toString();
    }

    @Test
    public void playDownloadsTheRukuFollowsItsAyatAndStops() throws Exception {
        MainActivity activity = startReader();
        File mp3 = recitation(activity, "001-01.mp3", 8000);
        recitation(activity, "002-01.mp3", 8000);
        ImageView button = activity.findViewById(R.id.audio_button);

        button.performClick();
        // Polls because the download runs off the main thread.
        waitUntil(() -> AudioSettings.getInstance().playbackController.isPlaying());
        // The saved mp3 must match the host's copy exactly.
        assertArrayEquals(Files.readAllBytes(new File(HOST, "001-01.mp3").toPath()), Files.readAllBytes(mp3.toPath()));
        // The marker file is downloaded next to the audio.
        assertTrue(new File(activity.getFilesDir(), "As-Sudays-Shraym/001-01.xml").exists());
        assertEquals("playing", button.getTag());
        assertEquals(R.drawable.stop_button, shadowOf(button.getDrawable()).getCreatedFromResId());

        FlipView flipView = activity.findViewById(R.id.flip_view);
        assertEquals(0, flipView.getCurrentPage());
        // Running the main looper forward 1.1 s while the 8 s file plays must move the reader from
        // page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, flipView.getCurrentPage());

        // A second click on the same button stops playback.
        button.performClick();
        assertEquals("stopped", button.getTag());
        assertEquals(R.drawable.play_button, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void atHalfSpeedAWholeFileIsKeptAndPlayed() throws Exception {
        MainActivity activity = startReader();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("SPEED", 0.5F).commit();
        // reload makes the settings pick up the SPEED value just written.
        AudioSettings.getInstance().reload();
        // The second ruku of sura 2 (13 ayat, 14 markers), whose end marker is dropped.
        ((FlipView) activity.findViewById(R.id.flip_view)).flipTo(MainActivity.mapPageNumber(15, false));
        idle();
        File mp3 = recitation(activity, "002-02.mp3", 14000);
        activity.findViewById(R.id.audio_button).performClick();
        // Waits for either outcome so a failure does not hang the test; the next assertion then
        // requires playback rather than an error dialog.
        waitUntil(() -> AudioSettings.getInstance().playbackController.isPlaying() || ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(mp3.exists());
        assertTrue(AudioSettings.getInstance().playbackController.isPlaying());
    }

    @Test
    public void failuresAreReportedAndStopPlayback() throws Exception {
        MainActivity activity = startReader();
        ImageView button = activity.findViewById(R.id.audio_button);

        // A ruku the host lacks (sura 2, ruku 3).
        ((FlipView) activity.findViewById(R.id.flip_view)).flipTo(MainActivity.mapPageNumber(28, false));
        idle();
        button.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A ruku missing on the host ends in the download-failed message, and the button returns
        // to stopped.
        assertEquals(activity.getString(R.string.download_failed_error), message());
        assertEquals("stopped", button.getTag());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A recitation whose marker file is missing.
        ((FlipView) activity.findViewById(R.id.flip_view)).flipTo(0);
        idle();
        File mp3 = recitation(activity, "001-01.mp3", 8000);
        // Only the mp3 is put in place, with no marker file beside it.
        Files.copy(new File(HOST, "001-01.mp3").toPath(), mp3.toPath());
        button.performClick();
        idle();
        assertEquals("No File..", message());
        assertEquals("stopped", button.getTag());
        // The marker failure also deletes the mp3, so the next attempt downloads it again.
        assertFalse(mp3.exists());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // No network at all.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected, so the next click sees no connection at all.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // Set back to its fresh-process value before the third click.
        PlaybackState.savedAyahId = -1;
        button.performClick();
        idle();
        assertEquals("No Internet Connection", message());
        assertEquals("stopped", button.getTag());
    }

    @Test
    public void markerTimesAndServerRotationFollowTheRules() throws Exception {
        MainActivity activity = startReader();
        AyahPlayer player = new AyahPlayer(activity, activity, activity);
        // "0:1:2.5" is read as 0 h, 1 min and 2.5 s, which is 62,500 ms. An empty list gives a
        // single time of 10,000,000 ms.
        assertEquals(Collections.singletonList(62500), player.parseTimes(new ArrayList<>(Collections.singletonList("0:1:2.5"))));
        assertEquals(Collections.singletonList(10000000), player.parseTimes(new ArrayList<>()));

        // trimMarkers is private, so the test reaches it through reflection.
        Method trim = AyahPlayer.class.getDeclaredMethod("trimMarkers", String.class, ArrayList.class);
        trim.setAccessible(true);
        ArrayList<Integer> times = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7));
        player.ayahId = 0;
        trim.invoke(player, "001", times);
        // For sura 001 at ayah id 0, one of the eight markers is dropped.
        assertEquals(7, times.size());
        // The first ruku of sura 2 keeps its extra (opening) marker; a later ruku drops its end marker.
        times = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7));
        player.ayahId = 7;
        trim.invoke(player, "002", times);
        assertEquals(8, times.size());
        times = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13));
        player.ayahId = 14;
        trim.invoke(player, "002", times);
        assertEquals(13, times.size());

        Field folder = AyahPlayer.class.getDeclaredField("reciterFolder");
        folder.setAccessible(true);
        folder.set(player, "As-Sudays-Shraym");
        TokenPool pool = TokenPool.getInstance();
        // Clearing the pending keys and refilling the slots starts the pool from a known state.
        pool.pending.clear();
        pool.fillSlots();
        PlaybackState.serverIndex = 1;
        player.resolveServer();
        // With a fresh pool and index 1, the key is q1.
        assertEquals("q1", PlaybackState.serverKey);
        pool.take("q2");
        // After q2 is taken, the next call lands on q3.
        player.resolveServer();
        assertEquals("q3", PlaybackState.serverKey);
        // With the current key and the one after it taken, the next free key is used.
        pool.take("q4");
        pool.take("q5");
        PlaybackState.serverIndex = 4;
        player.resolveServer();
        assertEquals("q6", PlaybackState.serverKey);
        // An index of 10 gives q10, and the stored index goes back to 1.
        PlaybackState.serverIndex = 10;
        player.resolveServer();
        assertEquals("q10", PlaybackState.serverKey);
        assertEquals(1, PlaybackState.serverIndex);
        // Gives back one taken key so the pool is not left short.
        pool.releaseOldest();
    }

    @Test
    public void theDataPathSkipsAnUnmountedCardAndFallsBackToExternalStorage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File primary = app.getExternalFilesDir("QuranMajeed");
        // Returning null as the second directory stands for a removed card; the path must then be
        // the primary external files folder.
        Context cardRemoved = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{primary, null};
            }
        };
        assertEquals(primary.getAbsolutePath(), StoragePaths.getQuranDataPath(cardRemoved));

        Method fallback = StoragePaths.class.getDeclaredMethod("getFallbackPath", Context.class);
        fallback.setAccessible(true);
        // The fallback builds the path from the external storage root as
        // Android/data/<package>/files/QuranMajeed.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + app.getPackageName() + "/files/QuranMajeed",
                fallback.invoke(null, app));
    }
}
