package unnamed;

import android.content.ContentValues;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import org.json.JSONObject;

public class WebClient {

    /**
     * Never throws and never returns null. Any failure comes back as a JSON text with Status ERROR
     * and a Message.
     */
    public static String post(String endpoint, ContentValues params) {
        HttpURLConnection connection = null;
        try {
            // The server base comes from a system property (tests set it), and a trailing slash is
            // added so endpoint joins on cleanly.
            String base = System.getProperty("humqadam.server", "http://localhost:8080/");
            if (!base.endsWith("/")) base += "/";
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (String key : params.keySet()) {
                    String value = params.getAsString(key);
                    if (form.length() > 0) form.append('&');
                    // Keys and values are URL-encoded as UTF-8. A null value is sent as empty.
                    form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(base + endpoint).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // A fixed length sends Content-Length instead of chunked transfer; it must equal the
            // bytes written below.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            // Any status but 200, redirects included, becomes an error text.
            if (code != HttpURLConnection.HTTP_OK) return error("HTTP " + code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) response.write(buffer, 0, read);
            in.close();
            String text = response.toString("UTF-8");
            // A blank body is reported as an error, not returned.
            return text.trim().equals("") ? error("Empty response") : text;
        } catch (Exception e) {
            return error(e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String error(String message) {
        // The single quotes are accepted by org.json's lenient parser. The message is escaped by
        // JSONObject.quote.
        return "{'Status':'ERROR','Message':" + JSONObject.quote(message) + "}";
    }
}
