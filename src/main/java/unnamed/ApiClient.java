/*
 * Sends JSON requests to the site and reports every failure as an ApiException. request opens a
 * connection through openConnection and POSTs when a body is given, otherwise it uses GET. A
 * non-200 answer is decoded by errorFrom, and any other answer is read through readLimited. post
 * is the instance shortcut with nothing defaulted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site's JSON API. A path starting with / is under the site root, any other under /api/desktop/.
 */
public final class ApiClient {

    /**
     * Paths are appended directly: "catalog" gives baseUrl + "/api/desktop/catalog", while
     * "/api/auth/account/desktop-sms" goes under baseUrl itself.
     */
    public final String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * defaults masks the arguments left at their defaults (null): 2 the token, 4 the body.
     */
    public static JSONObject request(ApiClient api, String path, String token, JSONObject body, int defaults) {
        // For example, defaults 6 clears both the token and the body, giving a GET without
        // Authorization.
        if ((defaults & 2) != 0) {
            token = null;
        }
        if ((defaults & 4) != 0) {
            body = null;
        }
        String url = path.startsWith("/") ? api.baseUrl + path : api.baseUrl + "/api/desktop/" + path;
        HttpURLConnection connection = null;
        try {
            connection = api.openConnection(url, token, "application/json");
            // Without a body the connection keeps HttpURLConnection's default GET method.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request. Only 200 counts as success, so 201 or 204 also
            // goes to errorFrom, whose ApiException passes through the catches below unchanged.
            if (connection.getResponseCode() != 200) {
                throw errorFrom(connection);
            }
            // The cap is 2 MiB (2097152 bytes). A longer answer throws INVALID_RESPONSE 502 from
            // readLimited.
            byte[] data = readLimited(connection.getInputStream(), 2L * 1024 * 1024);
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException error) {
            // A body that is not a JSON object maps to INVALID_RESPONSE with status 502.
            throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
        } catch (IOException error) {
            // Connect and read failures, including the timeouts, map to CONNECTION_FAILED with
            // status 503.
            throw new ApiException("CONNECTION_FAILED", 503, 0, "", "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public JSONObject post(String path, String token, JSONObject body) {
        return request(this, path, token, body, 0);
    }

    public HttpURLConnection openConnection(String url, String token, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect, 30 seconds for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", accept);
        // An empty token sends no Authorization header, the same as a null one.
        if (token != null && token.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * From the body {"error":CODE,"message":TEXT} and Retry-After; no code gives HTTP_ and the status.
     */
    public static ApiException errorFrom(HttpURLConnection connection) {
        // These defaults remain when the status or the error body cannot be read.
        int status = 0;
        String code = "";
        String message = "";
        try {
            status = connection.getResponseCode();
            InputStream errorBody = connection.getErrorStream();
            if (errorBody != null) {
                // The error body is capped at 64 KiB. A longer one throws an ApiException that is
                // caught below, so only the status is used.
                JSONObject data = new JSONObject(new String(readLimited(errorBody, 64 * 1024), StandardCharsets.UTF_8));
                code = data.optString("error");
                message = data.optString("message");
            }
        } catch (IOException | JSONException | ApiException ignored) {
            // 錯誤內容無法讀取時只用狀態碼
        }
        // For example, a 429 without an error code gives HTTP_429. A missing or non-numeric
        // Retry-After gives 0. requestId is always "".
        return new ApiException(code.isEmpty() ? "HTTP_" + status : code, status,
                connection.getHeaderFieldInt("Retry-After", 0), message, "");
    }

    /**
     * Reads one byte past the limit so an oversized stream shows up: with limit 65536, getting
     * 65537 bytes throws. The input is closed in every case.
     */
    public static byte[] readLimited(InputStream input, long limit) throws IOException {
        try (InputStream source = input) {
            // The Integer.MAX_VALUE - 8 bound keeps the requested length within a Java array's
            // size.
            byte[] data = source.readNBytes((int) Math.min(limit + 1, Integer.MAX_VALUE - 8));
            if (data.length > limit) {
                throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
            }
            return data;
        }
    }
}
