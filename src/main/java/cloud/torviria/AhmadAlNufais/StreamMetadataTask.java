/*
 * doInBackground builds the statistics URL from the stream URL's host and port, fetches it with a
 * browser-like User-Agent and reads the whole body. parse then strips any HTML body wrapper and
 * splits the comma-separated line into StreamStats. A bad status, a network error, fewer than
 * seven fields or a non-numeric count all give the shared empty stats.
 */
package cloud.torviria.AhmadAlNufais;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast v1 statistics from the 7.html page on the stream's host and
 * port. The page holds one line: current,status,peak,max,unique,bitrate,title.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statsUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast v1 servers only answer 7.html to browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            // A non-200 answer returns early; the finally block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamStats.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads the whole body into memory in 4 KB chunks before parsing, so parse always sees
            // the complete line.
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded as UTF-8.
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return StreamStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the 7.html text, wrapped in HTML or not; returns StreamStats.empty() when it does not
     * hold the seven fields.
     */
    static StreamStats parse(String text) {
        String lower = text.toLowerCase(Locale.US);
        // The tag is searched for in a lower-cased copy, so "<BODY>" also matches, but text is cut
        // from the original so the title keeps its case. This works because both strings have the
        // same length under Locale.US.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // A missing closing tag keeps everything after "<body>".
            text = text.substring(start + "<body>".length(), end >= 0 ? end : text.length());
        }
        // The title may itself contain commas, so it takes the rest of the line.
        String[] fields = text.trim().split(",", 7);
        // Fewer than six commas means the line is not a statistics line.
        if (fields.length < 7) {
            return StreamStats.empty();
        }
        try {
            // Each field is trimmed, so spaces or a line break around a value do not stop it from
            // parsing.
            StreamStats stats = new StreamStats(fields[6].trim());
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            return StreamStats.empty();
        }
    }
}
