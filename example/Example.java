/*
 * Prints the library's name and version, then sends one request through HttpClient with connect
 * and read timeouts of 5000 and 10000. With a third argument it POSTs that text as UTF-8 to the
 * endpoint; otherwise it GETs the endpoint, which is null when only the base URL is given. It
 * prints the status code, MIME type and body decoded as UTF-8, and exits with status 2 after a
 * usage line when no base URL is given.
 */
import de.cm.osm2po.Version;
import de.cm.osm2po.misc.HttpClient;

import java.nio.charset.StandardCharsets;

/**
 * Sends a GET to BASEURL + ENDPOINT, or a POST of PAYLOAD when one is given, and prints the answer.
 */
public class Example {

    public static void main(final String[] args) {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes example/Example.java BASEURL [ENDPOINT [PAYLOAD]]");
            System.exit(2);
        }
        System.out.println(Version.getName() + " " + Version.getVersion());
        final HttpClient client = new HttpClient(args[0]).setConnectTimeout(5000).setReadTimeout(10000);
        final String endPoint = args.length > 1 ? args[1] : null;
        final HttpClient.HttpClientResponse response = args.length > 2
                ? client.doRequest(HttpClient.Method.POST, endPoint, args[2].getBytes(StandardCharsets.UTF_8))
                : client.doRequest(HttpClient.Method.GET, endPoint, null);
        System.out.println(response.httpCode + " " + response.mimeType);
        System.out.println(new String(response.responseBody, StandardCharsets.UTF_8));
    }
}
