package com.zenlator.audio;

import static com.zenlator.quranaya.TestSupport.idle;
import static com.zenlator.quranaya.TestSupport.startReader;
import static com.zenlator.quranaya.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.zenlator.quranaya.MainActivity;
import com.zenlator.quranaya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.emilsjolander.flipview.FlipView;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecitationTest {

    @Rule
    public TemporaryFolder audioHost = new TemporaryFolder();
    private StubServer server;
    private final byte[] recitation = new byte[40000];

    @Before
    public void startAudioHost() throws Exception {
        // Each test starts with the playback state of a fresh process.
        PlaybackState.currentFile = "";
        PlaybackState.currentFileAlt = "";
        PlaybackState.savedAyahId = -1;
        PlaybackState.queue.clear();
        AudioSettings.getInstance().reset();
        File reciter = audioHost.newFolder("Script", "As-Sudays-Shraym");
        StringBuilder markers = new StringBuilder("<markers>");
        for (int i = 0; i < 8; i++) {
            markers.append("<marker name=\"").append(i).append("\" time=\"0:0:").append(3 * i).append("\"/>");
        }
        Files.write(new File(reciter, "001-01.xml").toPath(), (markers + "</markers>").getBytes(StandardCharsets.UTF_8));
        recitation[0] = 'I';
        Files.write(new File(reciter, "001-01.mp3").toPath(), recitation);
        server = new StubServer(8089, audioHost.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8089");
    }

    @After
    public void stopAudioHost() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void playDownloadsTheRukuAndRecitesItUntilStopped() throws Exception {
        MainActivity activity = startReader();
        File mp3 = new File(activity.getFilesDir(), "As-Sudays-Shraym/001-01.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ImageView button = activity.findViewById(R.id.audio_button);

        button.performClick();
        waitUntil(() -> AudioSettings.getInstance().playbackController.isPlaying());
        assertArrayEquals(recitation, Files.readAllBytes(mp3.toPath()));
        assertTrue(new File(activity.getFilesDir(), "As-Sudays-Shraym/001-01.xml").exists());
        assertEquals("playing", button.getTag());
        assertEquals(R.drawable.stop_button, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals("stopped", button.getTag());
        assertEquals(R.drawable.play_button, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRecitationTheHostLacksIsReportedAndPlaybackStops() throws Exception {
        MainActivity activity = startReader();
        ((FlipView) activity.findViewById(R.id.flip_view)).a(MainActivity.mapPageNumber(7, false));
        idle();
        ImageView button = activity.findViewById(R.id.audio_button);
        button.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.download_aya_text);
        assertEquals(activity.getString(R.string.download_failed_error), message.getText().toString());
        assertEquals("stopped", button.getTag());
        assertFalse(new File(activity.getFilesDir(), "As-Sudays-Shraym/002-01.mp3").exists());
    }
}
