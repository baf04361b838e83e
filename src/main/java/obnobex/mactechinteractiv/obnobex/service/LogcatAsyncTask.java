package obnobex.mactechinteractiv.obnobex.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Dumps the log buffer to a file and offers it as an email attachment through a chooser.
 */
public class LogcatAsyncTask extends AsyncTask<Object, Object, Void> {
    private static final String LOG_APP_NAME = "logcat_%s.txt";
    private final WeakReference<Context> mContext;
    private String mPath;

    public LogcatAsyncTask(Context context) {
        mContext = new WeakReference<>(context);
        // Root of external storage when mounted, otherwise a subfolder of the app's files dir,
        // created before the dump.
        mPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
          ? Environment.getExternalStorageDirectory().toString()
          : context.getApplicationContext().getFilesDir().toString() + "/com.inmystream.housestationradio/";
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Name uses epoch seconds, e.g. 1700000000123 ms gives logcat_1700000000.txt.
        File file = new File(mPath, String.format(LOG_APP_NAME, System.currentTimeMillis() / 1000));
        new File(mPath).mkdirs();
        try {
            // -d dumps the current buffer and exits; -f writes it to the file.
            Runtime.getRuntime().exec("logcat -v time -d -f " + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"dev.one@mail.example", "dev.two@mail.example"});
        ArrayList<Uri> uris = new ArrayList<>();
        Uri attachment = Uri.parse("file://" + file.getAbsolutePath());
        uris.add(attachment);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback info");
        intent.putExtra(Intent.EXTRA_TEXT, "VERSION_CODE: 42");
        Context context = mContext.get();
        // The context is held weakly; if it is gone the log is still written but no chooser opens.
        if (context != null) {
            context.startActivity(Intent.createChooser(intent, "Send Email"));
        }

        return null;
    }
}
