/*
 * Builds a search URL with the term URL-encoded, reads the whole JSON reply, takes the first
 * result's 100-pixel artwork URL, asks for the 600x600 size instead, and downloads and decodes
 * that image. SearchURL is a mutable static read at call time, so every instance uses its current
 * value; Host points it at a local server for the tests.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Finds artwork for a search term through the iTunes Search API: the first result's artworkUrl100,
 * taken at 600x600.
 */
public class MIItunesScraper {

    private final static String TAG = MIItunesScraper.class.getSimpleName();

    public static String SearchURL = "https://itunes.apple.com/search";

    private final String mTerm;
    private final String mEntity;

    /**
     * entity is "song" or "album".
     */
    public MIItunesScraper(String term, String entity) {
        mTerm = term;
        mEntity = entity;
    }

    /**
     * Null when nothing is found or the look-up fails.
     */
    public Bitmap getiTunesLargeAlbumArt() {
        try {
            URL search = new URL(SearchURL + "?term=" + URLEncoder.encode(mTerm, "UTF-8") + "&entity=" + mEntity + "&limit=1");
            JSONArray results;
            try (Scanner scanner = new Scanner(search.openStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole body as one token.
                results = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("results");
            }
            if (results.length() == 0) {
                return null;
            }
            // For example, .../100x100bb.jpg becomes .../600x600bb.jpg; a URL without 100x100 is
            // fetched unchanged.
            String artwork = results.getJSONObject(0).getString("artworkUrl100").replace("100x100", "600x600");
            try (InputStream in = new URL(artwork).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure ends here and gives null: a network error, bad JSON, or a result without
            // artworkUrl100. decodeStream can also return null on its own for data it cannot
            // decode.
            Log.w(TAG, "getiTunesLargeAlbumArt: " + e);
            return null;
        }
    }
}
