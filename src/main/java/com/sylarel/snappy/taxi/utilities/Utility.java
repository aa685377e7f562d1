/*
 * Holds small network and time helpers: the current GMT time as text, a form POST through Apache
 * HttpClient that only speaks plain http, and a GET that returns the body as a string or null.
 */
package com.sylarel.snappy.taxi.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

public class Utility {

    /**
     * The current time in GMT, as "yyyy-MM-dd HH:mm:ss".
     */
    public String getCurrentGmtTime() {
        // Locale.US keeps the digits ASCII whatever the device locale, and HH is the 24-hour
        // clock, so 3 pm prints as 15:00:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without this line the formatter would use the device's default zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * POSTs the params as a form; the caller reads the response's entity. Plain http only: the
     * platform's own org.apache.http.conn.ssl classes hide httpclient's TLS ones.
     */
    public static HttpResponse doPost(String url, Map<String, String> params) throws ClientProtocolException, IOException {
        List<NameValuePair> form = new ArrayList<>();
        // Field order in the body follows the map's iteration order, which a HashMap does not fix.
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        HttpPost post = new HttpPost(url);
        // Keys and values are form-encoded as UTF-8, so a=1 and b="x y" go out as a=1&b=x+y.
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        // With only the http scheme registered, an https url fails at connect with an IOException.
        // Each call builds a new client and its own single-connection manager.
        return HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .build().execute(post);
    }

    /**
     * GETs the url and returns the body, or null when the request fails.
     */
    public static String callhttpRequest(String url) {
        try {
            // getInputStream sends the GET and throws for a 4xx or 5xx status, which lands in the
            // catch below and gives null.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory and decoded as UTF-8, whatever charset the
                // server names.
                return new String(in.readAllBytes(), "UTF-8");
            } finally {
                // Runs after the stream closes, whether reading succeeded or not.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
