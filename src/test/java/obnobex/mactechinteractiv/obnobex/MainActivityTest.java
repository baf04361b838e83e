/*
 * Runs MainActivity in Robolectric against the local servers that Host sets up. The first test
 * plays the station through the real ForegroundService and checks status, network, button label,
 * artwork and stopping. The second checks the email that the send-log button opens. Host hands
 * each started-service intent to the service and idles the main looper, so every wait for
 * asynchronous work goes through mHost.until.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.inmystream.housestationradio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Host mHost;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The artist and song of this title are in Host.CATALOGUE, which lets the artwork check
        // below expect a 600-pixel image.
        mHost = new Host("Daft Cats - Night Drive");
        // setup() runs create, start and resume, so onCreate has already bound the service and
        // registered with EventBus.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Robolectric records the bind as a started service too; hand it over first
        mHost.until(() -> true);
    }

    @After
    public void tearDown() {
        mController.destroy();
        mHost.mServer.stop();
    }

    @Test
    public void showsWhatTheServiceAndTheNetworkReport() throws Exception {
        assertEquals("STOPPED", text(R.id.status));
        // The app's receiver answers with a NetworkChangeEvent. The Mobile data enabled text
        // asserted below relies on Robolectric's default active network being a connected mobile
        // one.
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mActivity.findViewById(R.id.play).performClick();
        // Peeked rather than taken, so the intent stays queued and mHost.until still hands it to
        // the service.
        Intent start = shadowOf(mActivity).peekNextStartedService();
        assertEquals("FOREGROUND_SERVICE_START_SERVICE", start.getAction());
        assertEquals(mHost.mServer.url("/stream"), start.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM"));

        // until gives false after ten seconds, which fails the test instead of hanging it.
        assertTrue(mHost.until(() -> "Daft Cats - Night Drive".equals(text(R.id.now_playing))));
        assertEquals("STARTED", text(R.id.status));
        assertEquals("Mobile data enabled", text(R.id.network));
        assertEquals("Pause", text(R.id.play));
        // A 600-pixel width shows that the downloaded art is displayed rather than the station
        // logo.
        assertEquals(600, ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.art)).getDrawable()).getBitmap().getWidth());
        assertNotNull(((ImageView) mActivity.findViewById(R.id.blur_art)).getDrawable());

        mActivity.findViewById(R.id.stop).performClick();
        assertTrue(mHost.until(() -> "STOPPED".equals(text(R.id.status))));
        // The service ended itself with stopSelf, not just its player.
        assertTrue(shadowOf(mHost.mService).isStoppedBySelf());
    }

    @Test
    public void sendLogOpensAnEmailWithTheLogAttached() throws Exception {
        Log.i("MainActivityTest", "a line for the log");
        mActivity.findViewById(R.id.send_log).performClick();
        // The lambda can only capture an effectively final local, and getNextStartedActivity
        // removes the intent it returns, so the found intent is kept in this one-slot array.
        Intent[] chooser = new Intent[1];
        assertTrue(mHost.until(() -> (chooser[0] = shadowOf(mActivity).getNextStartedActivity()) != null));

        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertArrayEquals(new String[] {"dev.one@mail.example", "dev.two@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback info", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("VERSION_CODE: 42", send.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // a content URI that the picked app is allowed to read, and the whole dump behind it
        assertEquals("content", uris.get(0).getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream log = mActivity.getContentResolver().openInputStream(uris.get(0))) {
            // The line logged at the start of the test must be in the attachment, so the dump is
            // taken after the click, not earlier.
            assertTrue(new String(log.readAllBytes()).contains("I/MainActivityTest: a line for the log"));
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
