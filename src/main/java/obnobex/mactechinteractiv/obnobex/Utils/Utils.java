package obnobex.mactechinteractiv.obnobex.Utils;

import android.text.Html;

import java.io.InputStream;
import java.io.OutputStream;

class Utils
{
    /**
     * Copies until read returns -1; any exception ends the copy silently, and neither stream is
     * closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=40000;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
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
