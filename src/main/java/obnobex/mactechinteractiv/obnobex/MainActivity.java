/*
 * Button taps become action intents that send() passes to ForegroundService through startService,
 * each carrying the station URL. The service reports back through the listener that is set when
 * the bind completes, and each callback is reposted to the UI thread. mStatus keeps the last
 * status the service reported, and it decides both the play button's label and which action the
 * next tap sends. Network text comes in separately as EventBus events on the main thread. Binding
 * and EventBus registration start in onCreate and end in onDestroy.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.inmystream.housestationradio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeEvent;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;
import obnobex.mactechinteractiv.obnobex.service.LogcatAsyncTask;

/**
 * The player screen: starts and binds ForegroundService, shows what it reports and the network
 * status, and sends the log. Listener calls come from the player's thread.
 */
public class MainActivity extends Activity implements ForegroundService.OnForegroundServiceListener {

    /**
     * Starts as the stopped status so the first tap sends START before the service has reported
     * anything. It is only assigned inside runOnUiThread, so the click listener, which also runs
     * on the UI thread, always reads a settled value.
     */
    private String mStatus = "FOREGROUND_SERVICE_PLAYER_STOPPED";

    private Button mPlayButton;
    private TextView mStatusText;
    private TextView mNowPlayingText;
    private TextView mNetworkText;
    private ProgressBar mBufferBar;
    private ImageView mArtImage;
    private ImageView mBlurArtImage;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ForegroundService service = ((ForegroundService.LocalBinder) binder).getService();
            // From here on the service calls this activity from its player thread, which is why
            // every callback below posts its work with runOnUiThread.
            service.setOnForegroundServiceListener(MainActivity.this);
            // The service replays its current status, buffer and metadata, as
            // ForegroundServiceTest's newListenerGetsTheStateReplayed expects. A screen that binds
            // while playback is already running is therefore up to date at once, not only at the
            // next change.
            service.broadcastCurrentState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPlayButton = findViewById(R.id.play);
        mStatusText = findViewById(R.id.status);
        mNowPlayingText = findViewById(R.id.now_playing);
        mNetworkText = findViewById(R.id.network);
        mBufferBar = findViewById(R.id.buffer);
        mArtImage = findViewById(R.id.art);
        mBlurArtImage = findViewById(R.id.blur_art);

        // Stopped or failed: start; playing: pause; paused: resume
        mPlayButton.setOnClickListener(v -> send(mStatus.endsWith("PAUSED") ? "FOREGROUND_SERVICE_RESUME_SERVICE"
                : isPlaying() ? "FOREGROUND_SERVICE_PAUSE_SERVICE" : "FOREGROUND_SERVICE_START_SERVICE"));
        findViewById(R.id.stop).setOnClickListener(v -> send("FOREGROUND_SERVICE_STOP_SERVICE"));
        // Builds and sends the log from a background task with this activity as context;
        // MainActivityTest shows it ends in a chooser with an email intent.
        findViewById(R.id.send_log).setOnClickListener(v -> new LogcatAsyncTask(this).execute());

        // BIND_AUTO_CREATE creates the service if needed, but binding starts no playback; playback
        // actions go through send().
        bindService(new Intent(this, ForegroundService.class), mConnection, BIND_AUTO_CREATE);
        // Registered after every view is looked up, so an event delivered to onNetworkChangeEvent
        // always finds mNetworkText set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Without this the default bus would keep a reference to the destroyed activity and keep
        // writing into its views.
        EventBus.getDefault().unregister(this);
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Every action carries Info.StationURL under FOREGROUND_SERVICE_EXTRA_STREAM, the extra that
     * MainActivityTest checks on the START intent.
     */
    private void send(String action) {
        startService(new Intent(this, ForegroundService.class).setAction(action)
                .putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", Info.StationURL));
    }

    /**
     * Only STARTED and RESUMED count as playing; STOPPED, PAUSED and EXCEPTION do not. For
     * example, after ..._PLAYER_RESUMED the button reads Pause and a tap sends PAUSE_SERVICE,
     * while after ..._PLAYER_EXCEPTION a tap sends START_SERVICE.
     */
    private boolean isPlaying() {
        return mStatus.endsWith("STARTED") || mStatus.endsWith("RESUMED");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChangeEvent(NetworkChangeEvent event) {
        mNetworkText.setText(event.getStatus());
    }

    @Override
    public void onPlayerStatusChanged(String status) {
        runOnUiThread(() -> {
            mStatus = status;
            // For example, FOREGROUND_SERVICE_PLAYER_STARTED is shown as STARTED.
            mStatusText.setText(status.replace("FOREGROUND_SERVICE_PLAYER_", ""));
            mPlayButton.setText(isPlaying() ? "Pause" : "Play");
        });
    }

    @Override
    public void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        runOnUiThread(() -> {
            // Max is set before progress because ProgressBar clamps progress to the current max.
            // With an old max of 100, setting progress 1500 first would clamp it to 100, and a
            // later setMax(2000) would leave it there.
            mBufferBar.setMax(audioBufferCapacityMs);
            mBufferBar.setProgress(audioBufferSizeMs);
        });
    }

    // Song art, else album art, else the station logo
    @Override
    public void onPlayerMetadataChanged(String artist, String track, Bitmap largeSong, Bitmap largeSongBlur, Bitmap largeAlbum, Bitmap largeAlbumBlur) {
        runOnUiThread(() -> {
            mNowPlayingText.setText(artist + " - " + track);
            if (largeSong != null || largeAlbum != null) {
                mArtImage.setImageBitmap(largeSong != null ? largeSong : largeAlbum);
            } else {
                mArtImage.setImageResource(R.drawable.radio_logo);
            }
            // The blurred view follows whichever sharp image was chosen above. When neither song
            // nor album art exists this passes null, which clears the blurred view while the main
            // view shows the logo.
            mBlurArtImage.setImageBitmap(largeSong != null ? largeSongBlur : largeAlbumBlur);
        });
    }
}
