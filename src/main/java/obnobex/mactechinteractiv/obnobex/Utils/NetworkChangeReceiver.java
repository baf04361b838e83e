/*
 * Turns connectivity broadcasts into NetworkChangeEvent posts on the default EventBus. A broadcast
 * is dropped when it reports the same connection type as the previous one and arrives within
 * DUPLICATE_WAIT_TIME of it. A change of type is always posted, and so is the first broadcast the
 * process sees.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final long DUPLICATE_WAIT_TIME = 500L; // ms

    /**
     * Static, so the last seen type and time persist across receiver instances within the process;
     * null until the first broadcast.
     */
    private static Pair<Integer, Long> lastStatus;

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = NetworkUtil.getConnectivityStatusString(context);
        int type = NetworkUtil.getConnectivityStatus(context);

        NetworkChangeEvent event;

        if (NetworkChangeReceiver.lastStatus == null) {

            NetworkChangeReceiver.lastStatus = new Pair<> (type, System.currentTimeMillis());
            event = new NetworkChangeEvent(type, status);

        } else {

            long curTime = System.currentTimeMillis();
            // Same type again: one arriving 300 ms after the last is dropped, one arriving 600 ms
            // after is posted.
            if (type == NetworkChangeReceiver.lastStatus.first) {

                // Compare with the previous event's time before storing the new one
                event = (curTime - NetworkChangeReceiver.lastStatus.second > DUPLICATE_WAIT_TIME)
                        ? new NetworkChangeEvent(type, status)
                        : null;
                // The time is stored even when the event is dropped, so repeats that keep arriving
                // under 500 ms apart stay suppressed.
                NetworkChangeReceiver.lastStatus = new Pair<> (type, curTime);

            } else {

                NetworkChangeReceiver.lastStatus = new Pair<> (type, curTime);
                event = new NetworkChangeEvent(type, status);

            }

        }

        if (event != null) {

            Log.d("NetworkChangeReceiver", "onReceive() @type=" + type + " @status=" + status);
            EventBus.getDefault().post(event);

        } else {

            Log.d("NetworkChangeReceiver", "onReceive() DUPLICATED -> IGNORE: @type=" + type + " @status=" + status);

        }
    }

}
