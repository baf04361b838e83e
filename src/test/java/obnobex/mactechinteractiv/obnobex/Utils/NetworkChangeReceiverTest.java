/*
 * Checks the app's connectivity receiver. Each test sets Robolectric's active network, sends
 * CONNECTIVITY_ACTION, idles the main looper, and collects every NetworkChangeEvent posted on the
 * default EventBus. The test instance subscribes itself for the length of each test. The second
 * test expects a repeat of the same network type to post nothing and a change to post again.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private final List<NetworkChangeEvent> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without this, the default bus would keep delivering to this test's instance in later
        // tests.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onNetworkChangeEvent(NetworkChangeEvent event) {
        mEvents.add(event);
    }

    @Test
    public void wifiBroadcastPostsAnEvent() {
        broadcast(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, mEvents.size());
        assertEquals(NetworkUtil.TYPE_WIFI, mEvents.get(0).getType());
        assertEquals("Wifi enabled", mEvents.get(0).getStatus());
    }

    @Test
    public void repeatsAreDroppedAndChangesPosted() {
        broadcast(ConnectivityManager.TYPE_MOBILE);
        // The same type twice gives a single event, so the receiver compares against the type it
        // last saw.
        broadcast(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, mEvents.size());
        assertEquals(NetworkUtil.TYPE_MOBILE, mEvents.get(0).getType());
        // -1 leaves no active network, which NetworkUtil maps to TYPE_NOT_CONNECTED.
        broadcast(-1);
        assertEquals(2, mEvents.size());
        assertEquals(NetworkUtil.TYPE_NOT_CONNECTED, mEvents.get(1).getType());
        assertEquals("Not connected to Internet", mEvents.get(1).getStatus());
    }

    // A connectivity broadcast with this network type active, -1 for none
    private void broadcast(int type) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The info is available and in the CONNECTED state, because NetworkUtil only reports a
        // type when isConnected() is true.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric dispatches the broadcast on the main looper, so without idling, no event
        // would be posted before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
