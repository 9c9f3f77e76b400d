/*
 * Sends one HTTP request through HttpURLConnection. The URL is built from a base URL, an optional
 * endpoint, and query parameters collected by chainable setters. Parameters, headers, timeouts and
 * log live in the instance, so every later request from the same client reuses them. doRequest
 * reads the whole response body into memory and wraps the status, content type, headers and body
 * in a response object. Exceptions are not thrown to the caller: a failed body read is logged and
 * leaves an empty body, and any other failure becomes a made-up 500 response carrying the
 * exception text.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class HttpClient {

    public final String baseUrl;

    /**
     * Holds the result of one request. On the made-up 500 failure response, headers is null and
     * the body holds the exception text.
     */
    public static class HttpClientResponse {
        public final int httpCode;
        public final String mimeType;
        public final byte[] responseBody;
        public final Map<String, List<String>> headers;

        private HttpClientResponse(final int httpCode, final String mimeType, final Map<String, List<String>> headers, byte[] responseBody) {
            this.httpCode = httpCode;
            this.mimeType = mimeType;
            this.headers = headers;
            this.responseBody = responseBody;
        }
    }

    public enum Method {
        GET, POST, PUT, PATCH, DELETE
    }

    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Both timeouts are in milliseconds; zero, the default, means HttpURLConnection waits without
     * limit.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private Log log = Log.stderr();

    /**
     * @param baseUrl no trailing slash expected, endpoint and URL-encoded query parameters are appended
     */
    public HttpClient(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public HttpClient setLog(final Log log) {
        // A null argument is ignored, so log is never null when doRequest reports errors.
        if (null != log) this.log = log;
        return this;
    }

    public HttpClient setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpClient setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpClient addParam(final String key, final Object value) {
        // A repeated key replaces the earlier value, and a null value fails here on toString.
        params.put(key, value.toString());
        return this;
    }

    public HttpClient addContentTypeHeader(final String value) {
        return addHeader("Content-Type", value);
    }

    public HttpClient addContentTypeHeaderJson() {
        return addContentTypeHeader("application/json");
    }

    public HttpClient addHeader(final String key, final String... value) {
        // Several values are joined into one header, for example addHeader("Accept", "a", "b")
        // stores "a, b". A repeated key replaces the earlier header.
        final String values = Stream.of(value).collect(Collectors.joining(", "));
        headers.put(key, values);
        return this;
    }

    public HttpClientResponse doGetRequest() throws Exception {
        return doGetRequest(null);
    }

    public HttpClientResponse doGetRequest(String endPoint) throws Exception {
        return doRequest(Method.GET, endPoint, null);
    }

    public HttpClientResponse doPostRequest(final byte[] payload) throws Exception {
        return doPostRequest(null, payload);
    }

    public HttpClientResponse doPostRequest(String endPoint, final byte[] payload) throws Exception {
        return doRequest(Method.POST, endPoint, payload);
    }

    public HttpClientResponse doRequest(final Method method, String endPoint, final byte[] payload) {
        HttpURLConnection con = null;
        try {
            // A null endpoint counts as empty, so the request goes to the base URL plus the query.
            if (null == endPoint) endPoint = "";
            final StringBuilderUtf8 sb8 = new StringBuilderUtf8();
            boolean isFirstEntry = true;
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are URL-encoded as UTF-8, and HashMap gives no fixed parameter
                // order.
                sb8.append(isFirstEntry ? "?" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                isFirstEntry = false;
            }
            final String queryParams = sb8.toString();
            // For example, base "B", endpoint "/e" and param q="a b" give "B/e?q=a+b", since
            // URLEncoder turns a space into a plus.
            final URL url = new URL(baseUrl + endPoint + queryParams);
            con = (HttpURLConnection) url.openConnection();
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
            con.setRequestMethod(method.name());
            con.setDoInput(true);
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            // Only a non-null payload enables output. Writing to the output stream opens the
            // connection, so the later connect call has no further effect in that case.
            if (null != payload) {
                con.setDoOutput(true);
                con.getOutputStream().write(payload);
            }
            con.connect();
            // Stays empty if reading fails. HttpURLConnection's getInputStream throws for error
            // statuses such as 404, so such responses keep their real code but get no body.
            byte[] responseBody = new byte[0];
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
                final InputStream is = con.getInputStream();
                final byte[] buf = new byte[4096];
                int len = is.read(buf);
                while (len > -1) {
                    baos.write(buf, 0, len);
                    len = is.read(buf);
                }
                is.close();
                responseBody = baos.toByteArray();
            } catch (Exception e) {
                log.error(e);
            }
            // The status code is read after the body, and the connection is released before the
            // response is returned.
            final HttpClientResponse hcr = new HttpClientResponse(con.getResponseCode(), con.getContentType(), con.getHeaderFields(), responseBody);
            con.disconnect();
            return hcr;
        } catch (Exception e) {
            if (null != con) con.disconnect();
            // The body is the exception text, encoded with the platform default charset.
            return new HttpClientResponse(500, "text/plain", null, e.toString().getBytes());
        }
    }


}
