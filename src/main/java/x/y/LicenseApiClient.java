/*
 * Sends POST requests to a configured server for three operations (startTrial, check and activate)
 * and returns a token string from each reply. Each public method builds a fresh request body
 * through body and hands it to post. post prepends config.serverUrl() to the path, sends the
 * request on the shared HttpClient, and turns any non-2xx status or missing token into an
 * IllegalStateException. Timeouts come from config: the connect timeout is set once in the
 * constructor, and the request timeout is applied to each request.
 */
package x.y;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class LicenseApiClient {
    private final A config;
    private final HttpClient client;

    LicenseApiClient(A config) {
        this.config = config;
        // Redirects are never followed, so a 3xx reply reaches the status check in post and is
        // thrown as an error.
        this.client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(config.connectTimeoutMs()))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    String startTrial(String fingerprint, String version) throws Exception {
        // The trial call has no key yet, so an empty string fills the key field.
        return post(H.d("", -1109281690), body("", fingerprint, version));
    }

    String check(String fingerprint, String version, String key) throws Exception {
        return post(H.d("", -1801102377), body(key, fingerprint, version));
    }

    String activate(String fingerprint, String version, String key) throws Exception {
        return post(H.d("", 364036697), body(key, fingerprint, version));
    }

    private Map<String, Object> body(String key, String fingerprint, String value) {
        // LinkedHashMap keeps the fields in insertion order when the map is passed to G.stringify.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(H.d("", 1266489274), config.product());
        body.put(H.d("", -1014006483), key);
        body.put(H.d("", -1191982415), fingerprint);
        body.put(H.d("", 497119979), value == null ? "" : value.trim());
        // A new random UUID and the current epoch second are added on every call, so two requests
        // with the same arguments still differ in these two fields.
        body.put(H.d("", -62245079), UUID.randomUUID().toString());
        body.put(H.d("", 701788288), Instant.now().getEpochSecond());
        return body;
    }

    private String post(String path, Map<String, Object> body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.serverUrl() + path))
            .timeout(Duration.ofMillis(config.requestTimeoutMs()))
            .header(H.d("", -1430895658), H.d("", -2002121740))
            .header(H.d("", -1457655154), H.d("", 630377864))
            .header(H.d("", -99114229), H.d("", -1170744738))
            .POST(HttpRequest.BodyPublishers.ofString(G.stringify(body)))
            .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("License API HTTP " + response.statusCode());
        }
        Map<String, Object> payload = G.object(response.body());
        Object token = payload.get(H.d("", -131804696));
        // A null or blank token field counts as failure. The exception message then comes from
        // another payload field, with a fixed default when that field is absent.
        if (token == null || String.valueOf(token).isBlank()) {
            throw new IllegalStateException(String.valueOf(payload.getOrDefault(H.d("", -1724863570), H.d("", -406670806))));
        }
        return String.valueOf(token);
    }
}
