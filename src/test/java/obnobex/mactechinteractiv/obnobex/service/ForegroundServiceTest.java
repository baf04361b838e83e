/*
 * Tests ForegroundService directly. Host creates it and serves a station stream and search replies
 * on loopback, Recorder stores every callback it gets, and mHost.start calls onStartCommand at
 * once on the test thread. Tests that need audio and stream metadata wait with mHost.until. Others
 * start against mSilent, where the player stays connecting, and feed titles by calling
 * playerMetadata themselves. The last test checks MIFastBlur on a hard black-to-white edge.
 */
package obnobex.mactechinteractiv.obnobex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import obnobex.mactechinteractiv.obnobex.Host;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private Host mHost;
    private ForegroundService mService;
    private final Recorder mRecorder = new Recorder();
    // Accepts connections and never answers: the player waits, with no AudioTrack yet
    private ServerSocket mSilent;
    private String mSilentUrl;

    @Before
    public void setUp() throws Exception {
        mHost = new Host("Artist - Song");
        mService = mHost.mService;
        ((ForegroundService.LocalBinder) mService.onBind(null)).getService().setOnForegroundServiceListener(mRecorder);
        // Port 0 takes any free port, bound to loopback only; connections wait in the backlog and
        // are never accepted.
        mSilent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        mSilentUrl = "http://127.0.0.1:" + mSilent.getLocalPort() + "/";
    }

    @After
    public void tearDown() throws Exception {
        // Stops whatever player the test started, so its thread does not keep reading and
        // reporting into later tests.
        mHost.start("FOREGROUND_SERVICE_STOP_SERVICE", null);
        mHost.mServer.stop();
        mSilent.close();
    }

    private void playTheStation() throws InterruptedException {
        // Host has pointed Info.StationURL at the local server's /stream.
        mHost.start("FOREGROUND_SERVICE_START_SERVICE", Info.StationURL);
        // Then the player has caught up on what it read while the metadata look-ups held it
        assertTrue(mHost.until(() -> mRecorder.mMetadata != null && "Song".equals(mRecorder.mMetadata[1]) && mRecorder.mBufferSizeMs > 0));
    }

    @Test
    public void startPlaysTheStationInTheForeground() throws Exception {
        playTheStation();
        assertEquals("STARTED", mRecorder.mStatuses.get(0));
        // The buffer capacity the service gives the player comes back through each buffer
        // callback.
        assertEquals(2000, mRecorder.mBufferCapacityMs);
        // The id that notification() below reads from NotificationManager.
        assertEquals(101, shadowOf(mService).getLastForegroundNotificationId());
        assertEquals(Info.StationName, notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // actions[0] is the play/pause toggle; it reads Pause while playing.
        assertEquals("Pause", notification().actions[0].title);
    }

    @Test
    public void pauseResumeAndTheNotificationToggle() throws Exception {
        playTheStation();
        // Trace: PAUSE sets the button to Play and RESUME to Pause. PLAYER_ACTION then toggles
        // from playing to paused (Play) and back (Pause), reporting the same PAUSED and RESUMED
        // statuses as the explicit actions.
        String[] actions = {"PAUSE_SERVICE", "RESUME_SERVICE", "PLAYER_ACTION", "PLAYER_ACTION"};
        String[] buttons = {"Play", "Pause", "Play", "Pause"};
        for (int i = 0; i < actions.length; i++) {
            mHost.start("FOREGROUND_SERVICE_" + actions[i], null);
            // Checked with no wait, so the notification must be updated within onStartCommand
            // itself.
            assertEquals(buttons[i], notification().actions[0].title);
        }
        assertEquals(Arrays.asList("STARTED", "PAUSED", "RESUMED", "PAUSED", "RESUMED"), mRecorder.mStatuses);
    }

    @Test
    public void stopEndsPlaybackNotificationAndService() throws Exception {
        playTheStation();
        mHost.start("FOREGROUND_SERVICE_STOP_SERVICE", null);
        // STOPPED comes from the player thread after it leaves its loop, hence the wait.
        assertTrue(mHost.until(() -> mRecorder.mStatuses.contains("STOPPED")));
        assertNull(notification());
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void pauseWithoutAudioTrackStopsEverything() {
        // Against the silent server the player never gets as far as creating its AudioTrack. The
        // pause that follows is expected to stop everything at once, with STOPPED as the first
        // status and no wait.
        mHost.start("FOREGROUND_SERVICE_START_SERVICE", mSilentUrl);
        mHost.start("FOREGROUND_SERVICE_PAUSE_SERVICE", null);
        assertEquals("STOPPED", mRecorder.mStatuses.get(0));
        assertNull(notification());
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void unreachableStreamReportsException() throws Exception {
        // Opening and closing a socket yields a port nothing listens on, so the player's
        // connection is refused and its exception callback fires.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        mHost.start("FOREGROUND_SERVICE_START_SERVICE", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertTrue(mHost.until(() -> mRecorder.mStatuses.contains("EXCEPTION")));
    }

    @Test
    public void newListenerGetsTheStateReplayed() throws Exception {
        playTheStation();
        Recorder late = new Recorder();
        mService.setOnForegroundServiceListener(late);
        mService.broadcastCurrentState();
        // Only the current status is replayed, not the history of earlier ones.
        assertEquals(Arrays.asList("STARTED"), late.mStatuses);
        assertEquals(2000, late.mBufferCapacityMs);
        assertEquals("Artist", late.mMetadata[0]);
        assertNotNull(late.mMetadata[2]);
    }

    @Test
    public void artworkIsSongArtElseAlbumArtElseTheLogo() {
        mHost.start("FOREGROUND_SERVICE_START_SERVICE", mSilentUrl);

        // Called directly on the test thread. The title splits into artist and track with the
        // bracketed part dropped, and the song search finds art: a 600-pixel song image, its blur,
        // and no album art. The notification keeps the full title.
        mService.playerMetadata("StreamTitle", "Artist - Song (Remix)");
        assertEquals("Artist", mRecorder.mMetadata[0]);
        assertEquals("Song", mRecorder.mMetadata[1]);
        assertEquals(600, ((Bitmap) mRecorder.mMetadata[2]).getWidth());
        assertNotNull(mRecorder.mMetadata[3]);
        assertNull(mRecorder.mMetadata[4]);
        assertEquals("Now playing: Artist - Song (Remix)", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // This pair matches a catalogue album, not a song, so only album art and its blur are set.
        mService.playerMetadata("StreamTitle", "Artist - Album One");
        assertNull(mRecorder.mMetadata[2]);
        assertEquals(600, ((Bitmap) mRecorder.mMetadata[4]).getWidth());
        assertNotNull(mRecorder.mMetadata[5]);

        // No match at all leaves all four images null, and MainActivity then shows the logo.
        mService.playerMetadata("StreamTitle", "Nobody - Nothing");
        assertArrayEquals(new Object[] {"Nobody", "Nothing", null, null, null, null}, mRecorder.mMetadata);
    }

    @Test
    public void titleSplitsIntoArtistAndTrack() {
        mHost.start("FOREGROUND_SERVICE_START_SERVICE", mSilentUrl);
        // Both " - " and ": " split a title, a trailing bracket is dropped, and a title with no
        // separator becomes both artist and track.
        String[][] cases = {{"Band - Tune [Live]", "Band", "Tune"}, {"Band: Tune", "Band", "Tune"}, {"Tune", "Tune", "Tune"}};
        for (String[] c : cases) {
            mService.playerMetadata("StreamTitle", c[0]);
            // Each row {title, artist, track} is compared with the title and the two recorded
            // fields.
            assertArrayEquals(c, new Object[] {c[0], mRecorder.mMetadata[0], mRecorder.mMetadata[1]});
        }
    }

    @Test
    public void blurMixesColoursAcrossAnEdge() {
        // A 20x4 bitmap: columns 0 to 9 are black and columns 10 to 19 are white.
        Bitmap sharp = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 4; y++) {
                sharp.setPixel(x, y, Color.BLACK);
            }
        }
        // With radius 3, x=10 averages columns 7 to 13, three black and four white, so red =
        // 4*255/7 = 145. Every row is the same, so the column pass changes nothing.
        Bitmap blurred = MIFastBlur.doBlur(sharp, 3, false);
        int edge = Color.red(blurred.getPixel(10, 2));
        assertTrue("edge " + edge, edge > 0 && edge < 255);
        // doBlur was told not to reuse the input, so the original keeps its sharp edge.
        assertEquals(Color.BLACK, sharp.getPixel(9, 2));
        // x=19 averages only columns 16 to 19, since the window is cut at the edge, and all of
        // them are white.
        assertEquals(Color.WHITE, blurred.getPixel(19, 2));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(101);
    }

    /**
     * Callbacks come from the player thread as well as the test thread, so the list is
     * copy-on-write and the fields are volatile. The lambdas in until then see every write.
     */
    static class Recorder implements ForegroundService.OnForegroundServiceListener {
        final List<String> mStatuses = new CopyOnWriteArrayList<>();
        volatile int mBufferSizeMs;
        volatile int mBufferCapacityMs;
        /**
         * Replaced as a whole {artist, track, song, song blur, album, album blur}, so a reader
         * never sees fields from two different updates.
         */
        volatile Object[] mMetadata;

        @Override
        public void onPlayerStatusChanged(String status) {
            mStatuses.add(status.replace("FOREGROUND_SERVICE_PLAYER_", ""));
        }

        @Override
        public void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
            mBufferSizeMs = audioBufferSizeMs;
            mBufferCapacityMs = audioBufferCapacityMs;
        }

        @Override
        public void onPlayerMetadataChanged(String artist, String track, Bitmap largeSong, Bitmap largeSongBlur, Bitmap largeAlbum, Bitmap largeAlbumBlur) {
            mMetadata = new Object[] {artist, track, largeSong, largeSongBlur, largeAlbum, largeAlbumBlur};
        }
    }
}
