/*
 * Stand-in for the outside servers, on loopback: the radio station's endless ICY stream at
 * /stream, and the iTunes Search service at /search with its artwork at /art/COLOUR/WxHbb.png.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final String STATION_NAME = "Loopback Radio";
    private static final int METAINT = 8192;
    private static final int BYTES_PER_SECOND = 44100 * 4;
    private static final long TITLE_MS = 20000;
    private static final long BURST_MS = 1000;

    private final HttpServer mServer;
    private final String[] mTitles;
    private final String[][] mCatalogue;

    /** titles: what the stream plays, in turn; catalogue: rows of artist, track, album. */
    public StandInServer(String[] titles, String[][] catalogue) throws IOException {
        mTitles = titles;
        mCatalogue = catalogue;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/stream", this::stream);
        mServer.createContext("/search", this::search);
        mServer.createContext("/art/", this::art);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    // Silence paced like a live stream after a burst on connect, a metadata block every METAINT
    // bytes; a title is sent when it changes, an empty block otherwise
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("icy-name", STATION_NAME);
        exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        // The stream carries zeroed bytes between metadata blocks rather than encoded audio as a
        // real station sends, so a decoder gets no real sound from it.
        byte[] silence = new byte[METAINT];
        String sent = null;
        try (OutputStream out = exchange.getResponseBody()) {
            for (long start = System.currentTimeMillis(), bytes = 0; ; bytes += METAINT) {
                Thread.sleep(Math.max(0, bytes * 1000 / BYTES_PER_SECOND - BURST_MS - (System.currentTimeMillis() - start)));
                out.write(silence);
                String title = mTitles[(int) ((System.currentTimeMillis() - start) / TITLE_MS % mTitles.length)];
                byte[] metadata = title.equals(sent) ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                sent = title;
                int blocks = (metadata.length + 15) / 16;
                out.write(blocks);
                out.write(Arrays.copyOf(metadata, blocks * 16));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // entity song matches every word of the term in artist and track, album in artist and album
    private void search(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher term = Pattern.compile("term=([^&]*)").matcher(query);
        term.find();
        String[] words = URLDecoder.decode(term.group(1), "UTF-8").toLowerCase().split("\\s+");
        boolean song = query.contains("entity=song");
        StringBuilder results = new StringBuilder();
        for (String[] row : mCatalogue) {
            String name = song ? row[1] : row[2];
            String text = (row[0] + " " + name).toLowerCase();
            boolean match = true;
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                results.append(results.length() == 0 ? "" : ",").append("{\"artistName\":\"").append(row[0])
                        .append(song ? "\",\"trackName\":\"" : "\",\"collectionName\":\"").append(name)
                        .append("\",\"artworkUrl100\":\"").append(url("/art/" + Integer.toHexString(name.hashCode() & 0xffffff)))
                        .append("/100x100bb.png\"}");
            }
        }
        // The reply holds only a results array, without the resultCount field that the real iTunes
        // Search service also sends. Each result carries just artistName, trackName or
        // collectionName, and artworkUrl100. Query parameters other than term and entity are
        // ignored.
        byte[] body = ("{\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A PNG of one colour, of the size that the address names
    private void art(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile("/art/(\\w+)/(\\d+)x(\\d+)").matcher(exchange.getRequestURI().getPath());
        m.find();
        BufferedImage image = new BufferedImage(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        // Artwork is one flat colour taken from the hex in the address, not a real cover image.
        graphics.setColor(new Color(Integer.parseInt(m.group(1), 16)));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            ImageIO.write(image, "png", out);
        }
    }
}
