package obnobex.mactechinteractiv.obnobex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;
import standin.StandInServer;

/**
 * The host's part, which Robolectric leaves to its caller: the stand-in servers on loopback with
 * the app's settings pointed at them, ForegroundService created, bound and handed each intent
 * that the app starts.
 */
public class Host {

    public static final String[][] CATALOGUE = {{"Artist", "Song", "Album One"}, {"Daft Cats", "Night Drive", "Neon"}};

    public final StandInServer mServer;
    public final ForegroundService mService;
    private final ShadowApplication mApplication;

    public Host(String... titles) throws IOException {
        mServer = new StandInServer(titles, CATALOGUE);
        Info.StationURL = mServer.url("/stream");
        MIItunesScraper.SearchURL = mServer.url("/search");
        mService = Robolectric.buildService(ForegroundService.class).create().get();
        mApplication = shadowOf(RuntimeEnvironment.getApplication());
        mApplication.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ForegroundService.class), mService.onBind(null));
    }

    public void start(String action, String url) {
        mService.onStartCommand(new Intent(action).putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", url), 0, 1);
    }

    /**
     * Runs the main looper and hands the service what the app starts, until done holds or ten
     * seconds pass.
     */
    public boolean until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent intent;
            while ((intent = mApplication.getNextStartedService()) != null) {
                mService.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
