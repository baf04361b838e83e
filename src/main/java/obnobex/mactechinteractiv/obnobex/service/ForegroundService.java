/*
 * Runs stream playback in a foreground service: a start intent supplies a URL, MultiPlayer decodes
 * it asynchronously, and the player reports back through the PlayerCallback methods with start,
 * stop, buffer, error and metadata events. Pause, resume, toggle and stop intents act on the
 * AudioTrack the player hands over, and the notification with id 101 is rebuilt or reposted as the
 * state changes. Bound clients reach the instance through LocalBinder and register one listener,
 * which receives status strings, buffer levels, and parsed artist and track with cover art.
 * mIsRunning, mIsPausing and mAudioTrack together decide whether a control intent acts or tears
 * everything down, and broadcastCurrentState replays the cached state to the listener.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.inmystream.housestationradio.R;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;

public class ForegroundService extends Service
        implements PlayerCallback {

    private final static String TAG = ForegroundService.class.getSimpleName();

    /**
     * Only one listener is held; it may be null, and every callback checks for null before use.
     */
    private OnForegroundServiceListener mListener;

    private final IBinder mBinder = new LocalBinder();

    private MultiPlayer mMultiPlayer;
    /**
     * Set only by playerAudioTrackCreated. The control intents treat a null or uninitialized track
     * as a broken player and stop everything.
     */
    private AudioTrack mAudioTrack;

    /**
     * Song art and album art are mutually exclusive after a metadata update, and each blur field
     * is non-null only alongside its source bitmap.
     */
    private Bitmap mLargeSongArt;
    private Bitmap mLargeAlbumArt;
    private Bitmap mBlurLargeSongArt;
    private Bitmap mBlurLargeAlbumArt;

    private String mUrl;

    // Metadata
    private String mKey;
    /**
     * The raw metadata value. Together with mKey, it decides whether broadcastCurrentState replays
     * metadata.
     */
    private String mValue;
    private String mArtist;
    private String mTrack;

    // Play flag
    private boolean mIsPlaying;
    /**
     * True from playMusic or playerStarted until stopMusic, playerStopped or playerException.
     * While it is false, the pause, resume and toggle intents do nothing.
     */
    private boolean mIsRunning;
    /**
     * Besides driving the toggle, this flag suppresses buffer updates to the listener while
     * paused.
     */
    private boolean mIsPausing;

    // Buffer
    private int mAudioBufferSizeMs;
    /**
     * Cached from the last buffer callback so that broadcastCurrentState can replay them.
     */
    private int mAudioBufferCapacityMs;

    // Notification builder
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this service as the player's callback, so every PlayerCallback method below is
        // driven by this player.
        mMultiPlayer = new MultiPlayer(this, 2000, 700);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent playIntent = new Intent(this, ForegroundService.class);
        playIntent.setAction("FOREGROUND_SERVICE_PLAYER_ACTION");
        // The notification's action button sends FOREGROUND_SERVICE_PLAYER_ACTION back to this
        // service, where it is handled as a play/pause toggle.
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        // A null intent, as on a sticky restart, or one without an action does nothing except
        // return START_STICKY.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "FOREGROUND_SERVICE_START_SERVICE":
                    Log.i(TAG, "Received Start Foreground Intent ");

                    // Get data from intent
                    mUrl = intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM");

                    playMusic(mUrl);

                    // playerMetadata later changes the icon and text on this same builder and
                    // reposts it under id 101.
                    mNotificationBuilder = new NotificationCompat.Builder(this)
                            .setContentTitle(Info.StationName)
                            .setTicker(Info.StationName)
                            .setContentText(Info.StationName)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .addAction(android.R.drawable.ic_media_pause, "Pause", playPendingIntent);
                    // Id 101 is the only notification id used. changeNotificationState and
                    // playerMetadata repost under it, and both stop paths cancel it.
                    startForeground(101, mNotificationBuilder.build());
                    break;

                case "FOREGROUND_SERVICE_STOP_SERVICE":
                    Log.i(TAG, "Received Stop Foreground Intent");

                    if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        // Discards any audio still queued in the track before the player is
                        // stopped.
                        mAudioTrack.flush();
                        mAudioTrack.play();
                    }

                    stopMusic();

                    stopForeground(true);
                    stopSelf();
                    mNotificationManager.cancel(101);
                    break;

                case "FOREGROUND_SERVICE_RESUME_SERVICE":
                    Log.i(TAG, "Received Resume Foreground Intent");
                    // Resume is ignored when the player is not running, for example after an
                    // exception or player stop.
                    if (mIsRunning) {
                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            mIsPausing = false;

                            mAudioTrack.play();

                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                            }
                            changeNotificationState(pendingIntent, playPendingIntent);
                        } else {
                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            }
                            forceStopAll();
                        }
                    }
                    break;

                case "FOREGROUND_SERVICE_PAUSE_SERVICE":
                    Log.i(TAG, "Received Pause Foreground Intent");
                    if (mIsRunning) {
                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            mIsPausing = true;

                            mAudioTrack.pause();

                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                            }
                            changeNotificationState(pendingIntent, playPendingIntent);
                        } else {
                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            }
                            forceStopAll();
                        }
                    }
                    break;

                case "FOREGROUND_SERVICE_PLAYER_ACTION":
                    Log.i(TAG, "Clicked Play/Pause");
                    if (mIsRunning) {
                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            // Toggle: false→true pauses the track and reports PAUSED; true→false
                            // plays it and reports RESUMED. The button then shows the opposite
                            // action.
                            mIsPausing = !mIsPausing;

                            if (mIsPausing) {
                                mAudioTrack.pause();
                                if (mListener != null) {
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                                }
                            } else {
                                mAudioTrack.play();
                                if (mListener != null) {
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                                }
                            }
                            changeNotificationState(pendingIntent, playPendingIntent);
                        } else {
                            if (mListener != null) {
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            }
                            forceStopAll();
                        }
                    }
                    break;
            }
        }
        // Asks the system to recreate the service after it is killed; the redelivered intent is
        // then null and is ignored above.
        return START_STICKY;
    }

    /**
     * Builds a fresh builder instead of editing the current one, so the artist text and cover icon
     * set by playerMetadata are replaced with the station name and logo. The action shows Play
     * while paused and Pause while playing.
     */
    private void changeNotificationState(PendingIntent pendingIntent, PendingIntent playPendingIntent) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(Info.StationName)
                .setTicker(Info.StationName)
                .setContentText(Info.StationName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(mIsPausing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        mIsPausing ? "Play" : "Pause", playPendingIntent);

        mNotificationManager.notify(101, mNotificationBuilder.build());
    }

    // Stop all playback and notification
    private void forceStopAll() {
        Log.i(TAG, "FORCE_STOP_ALL");

        stopMusic();

        stopForeground(true);
        stopSelf();
        mNotificationManager.cancel(101);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "In onDestroy");
        stopForeground(true);
        stopMusic();
        // The listener is told STOPPED on destruction, however the service came to be stopped.
        if (mListener != null) {
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, which exposes this instance directly.
        return mBinder;
    }

    @Override
    public void playerStarted() {
        Log.d(TAG, "playerStarted");

        // Confirms the running state that playMusic set and clears any pause left over from an
        // earlier stream.
        mIsRunning = true;
        mIsPausing = false;

        if (mListener != null) {
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STARTED");
        }
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        Log.d(TAG, "playerPCMFeedBuffer");

        mIsPlaying = isPlaying;
        mAudioBufferSizeMs = audioBufferSizeMs;
        mAudioBufferCapacityMs = audioBufferCapacityMs;

        // While paused, values are still cached but not forwarded, so the listener sees no buffer
        // changes until playback resumes.
        if (mListener != null && !mIsPausing) {
            mListener.onPlayerPCMFeedBufferChanged(mIsPlaying, mAudioBufferSizeMs, mAudioBufferCapacityMs);
        }
    }

    @Override
    public void playerStopped(int perf) {
        Log.d(TAG, "playerStopped");

        // Only the flag changes here. The notification stays up, and control intents are ignored
        // until a new start intent arrives.
        mIsRunning = false;

        if (mListener != null) {
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
        }
    }

    @Override
    public void playerException(Throwable throwable) {
        Log.d(TAG, "playerException");

        mIsRunning = false;

        if (mListener != null) {
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_EXCEPTION");
        }
    }

    @Override
    public void playerMetadata(String key, String value) {
        Log.d(TAG, "playerMetadata: key = " + key + ", value = " + value);

        // Other keys are only logged. An icy-name value goes through the same title parsing as
        // StreamTitle.
        if ("StreamTitle".equals(key) || "icy-name".equals(key)) {
            mKey = key;
            mValue = value;
            // Example: "Artist - Song (Remix)" yields artist "Artist" and track "Song".
            mArtist = getArtistFromAAC(value);
            mTrack = getTrackFromAAC(value);
            Log.d(TAG, "playerMetadata: artist = " + mArtist + ", track = " + mTrack);

            // Get image for notification bar
            MIItunesScraper iTunesScraper = new MIItunesScraper(mArtist + " " + mTrack, "song");

            mLargeSongArt = iTunesScraper.getiTunesLargeAlbumArt();
            Log.d(TAG, "playerMetadata: largeAlbumArt song = " + mLargeSongArt);

            if (mLargeSongArt != null) {
                // song art found, album art is not needed
                mLargeAlbumArt = null;
                mBlurLargeAlbumArt = null;

                // create the blur bitmap
                mBlurLargeSongArt = MIFastBlur.doBlur(mLargeSongArt, 40, false);
                Bitmap smallBitmap = Bitmap.createScaledBitmap(mLargeSongArt, 100, 100, false);
                mNotificationBuilder.setLargeIcon(smallBitmap);
            } else {
                // fall back to album art
                MIItunesScraper iTunesAlbumScraper = new MIItunesScraper(mArtist + " " + mTrack, "album");
                mLargeAlbumArt = iTunesAlbumScraper.getiTunesLargeAlbumArt();
                Log.d(TAG, "playerMetadata: largeAlbumArt album = " + mLargeAlbumArt);

                mBlurLargeSongArt = null;
            }

            mNotificationBuilder.setContentText(mArtist + " - " + mTrack);

            // Album art sets the icon when it was found. With neither kind of art, the station
            // logo is used. When only song art exists, its icon was already set above.
            if (mLargeAlbumArt != null) {
                // convert to blur
                mBlurLargeAlbumArt = MIFastBlur.doBlur(mLargeAlbumArt, 40, false);
                Bitmap smallBitmap = Bitmap.createScaledBitmap(mLargeAlbumArt, 100, 100, false);
                mNotificationBuilder.setLargeIcon(smallBitmap);
            } else if (mLargeSongArt == null) {
                mBlurLargeAlbumArt = null;

                Bitmap logoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
                Bitmap smallBitmap = Bitmap.createScaledBitmap(logoIcon, 100, 100, false);
                mNotificationBuilder.setLargeIcon(smallBitmap);
            }
            // This text shows the raw metadata value rather than the parsed artist and track.
            mNotificationBuilder.setContentText("Now playing: " + value)
                    .setWhen(0);
            mNotificationManager.notify(101, mNotificationBuilder.build());

            if (mListener != null) {
                // One of the two art pairs is null here, or both are when neither search found
                // art.
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
            }
        }
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {
        Log.d(TAG, "playerAudioTrackCreated");
        mAudioTrack = audioTrack;
    }

    /**
     * Sends the status derived from mIsRunning, then buffer levels only when running, playing and
     * both values are nonzero, then metadata only once a non-empty key and value have been stored.
     * Nothing is sent when no listener is set.
     */
    public void broadcastCurrentState() {
        if (mListener != null) {
            // Current status
            mListener.onPlayerStatusChanged(mIsRunning ? "FOREGROUND_SERVICE_PLAYER_STARTED" : "FOREGROUND_SERVICE_PLAYER_STOPPED");

            // Current buffered
            if (mIsRunning && mIsPlaying && mAudioBufferSizeMs != 0 && mAudioBufferCapacityMs != 0) {
                mListener.onPlayerPCMFeedBufferChanged(true, mAudioBufferSizeMs, mAudioBufferCapacityMs);
            }

            // Current metadata
            if (!TextUtils.isEmpty(mKey) && !TextUtils.isEmpty(mValue)) {
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
            }
        }
    }

    private void playMusic(String url) {
        // The flag is set before playAsync so that control intents act immediately. An exception
        // from playAsync is printed and not rethrown, and the flag stays set.
        mIsRunning = true;
        try {
            mMultiPlayer.playAsync(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopMusic() {
        // The flag is cleared before the player stops, so later control intents are ignored.
        mIsRunning = false;
        mMultiPlayer.stop();
    }

    // Gives bound clients access to this service
    public class LocalBinder extends Binder {
        /**
         * Returns the live service instance, so clients in the same process call its public
         * methods directly.
         */
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    /**
     * Passing null silences every listener callback.
     */
    public void setOnForegroundServiceListener(OnForegroundServiceListener listener) {
        mListener = listener;
    }

    public interface OnForegroundServiceListener {
        void onPlayerStatusChanged(String status);

        void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

        void onPlayerMetadataChanged(String artist, String track, Bitmap largeSong, Bitmap largeSongBlur, Bitmap largeAlbum, Bitmap largeAlbumBlur);
    }

    /**
     * Takes the text before the first '-', or before the first ':' when no '-' appears past index
     * 0; with neither, the whole title is used. "Foo - Bar" gives "Foo". "-Bar" falls through to
     * ':' and, finding none, returns "-Bar".
     */
    private String getArtistFromAAC(String title) {
        String artist = "";
        // allow for - as the separator
        int pos = title.indexOf("-");
        if (pos <= 0) {
            // allow for : as a separator
            pos = title.indexOf(":");
        }
        if (pos > 0) {
            artist = title.substring(0, pos);
        } else artist = title;
        return artist.trim();
    }

    /**
     * The track is the text after the separator, cut at a '(' or '[' found at or after that point;
     * when both exist, the '[' cut replaces the '(' cut. "A - B [Live]": '-' at 2 makes pos 3, '['
     * at 6 gives " B ", which trims to "B".
     */
    private String getTrackFromAAC(String title) {
        String song = "";
        // With no '-', indexOf returns -1, so pos becomes 0 and ':' is tried next.
        int pos = title.indexOf("-") + 1;
        if (pos <= 0) {
            // allow for : as a separator
            pos = title.indexOf(":") + 1;
        }
        // When neither separator exists, pos stays 0 and the whole title is the track, still
        // subject to the bracket cuts below.
        if (pos > 0) {
            song = title.substring(pos);
        } else song = title;
        int p1 = title.indexOf("(");
        if (p1 > 0 && pos <= p1)
            song = title.substring(pos, p1);

        p1 = title.indexOf("[");
        if (p1 > 0 && pos <= p1)
            song = title.substring(pos, p1);
        return song.trim();

    }

    // Copies the bitmap into a new ARGB_8888 bitmap
    private Bitmap copyBitmap(Bitmap bitmap) {
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        return outBitmap;
    }
}
