package obnobex.mactechinteractiv.obnobex.Utils;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Utils
{
    /**
     * Copies until read returns -1; a failed read or write is thrown to the caller, and neither
     * stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=40000;
        byte[] bytes=new byte[buffer_size];
        for(;;)
        {
            int count=is.read(bytes, 0, buffer_size);
            if(count==-1)
                break;
            os.write(bytes, 0, count);
        }
    }

    public static String stripHtml(String html) {
        if (html == null) return "";

        String text = Html.fromHtml(html).toString();

        // Line breaks, non-breaking spaces and object-replacement characters become spaces, so the
        // result is one trimmed line.
        return text
          .replace('\n', ' ')
          .replace('\u00A0', ' ')
          .replace('\uFFFC', ' ')
          .trim();
    }
}
