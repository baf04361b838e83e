package obnobex.mactechinteractiv.obnobex.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Dumps the log buffer to a file and offers it as an email attachment through a chooser.
 */
public class LogcatAsyncTask extends AsyncTask<Object, Object, Void> {
    private static final String LOG_FILE_NAME = "logcat_%s.txt";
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
        File file = new File(mPath, String.format(LOG_FILE_NAME, System.currentTimeMillis() / 1000));
        new File(mPath).mkdirs();
        try {
            // -d dumps the current buffer and exits; -f writes it to the file. The dump is waited for, so
            // the file is whole before the chooser opens; destroy then closes the process's streams.
            Process process = Runtime.getRuntime().exec("logcat -v time -d -f " + file.getAbsolutePath());
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"dev.one@mail.example", "dev.two@mail.example"});
        ArrayList<Uri> uris = new ArrayList<>();
        Context context = mContext.get();
        // A content URI from the app's FileProvider, which the app that is picked may read.
        Uri attachment = context == null ? null
          : FileProvider.getUriForFile(context, "com.inmystream.housestationradio.fileprovider", file);
        uris.add(attachment);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback info");
        intent.putExtra(Intent.EXTRA_TEXT, "VERSION_CODE: 42");
        // The context is held weakly; if it is gone the log is still written but no chooser opens.
        if (context != null) {
            context.startActivity(Intent.createChooser(intent, "Send Email"));
        }

        return null;
    }
}
