/*
 * Plays the station once and prints the state instead of asserting it. The result of the wait is
 * ignored, so a ten-second timeout still prints whatever the screen holds then. Notification 101
 * is the id under which ForegroundServiceTest finds the service's foreground notification. With no
 * @After method, the server is stopped only if run gets to its last line.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.inmystream.housestationradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: `mvn -q test -Dtest=RunApp`. Launches the screen in Robolectric with the
 * host's part done by Host, presses Play, and prints what the screen and the notification show.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Both titles go to the server; the wait below only needs the now-playing text to start
        // with the first one's artist.
        Host host = new Host("Daft Cats - Night Drive (Extended Mix)", "Artist - Album One");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The platform's broadcast as the network comes up
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Sends START_SERVICE, which Host's until passes on to the service.
        activity.findViewById(R.id.play).performClick();
        host.until(() -> text(activity, R.id.now_playing).startsWith("Daft Cats"));

        System.out.println("Status:      " + text(activity, R.id.status));
        System.out.println("Now playing: " + text(activity, R.id.now_playing));
        System.out.println("Network:     " + text(activity, R.id.network));
        Drawable art = ((ImageView) activity.findViewById(R.id.art)).getDrawable();
        // Shows the size of the displayed drawable, so downloaded art and the logo can be told
        // apart.
        System.out.println("Artwork:     " + art.getIntrinsicWidth() + "x" + art.getIntrinsicHeight());
        // getNotification gives null when nothing was posted under 101, and the next line would
        // then throw.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        host.mServer.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
