/*
 * Sends HTTP requests through HttpURLConnection and returns status, body and headers as an
 * APIResponse. Public send methods first add any query params to the URL, then call one of two
 * sendRequest overloads. The map overload form-encodes its params into a body string; the string
 * overload opens a connection through createNewConnection, writes the body and reads the reply.
 * Every https connection reuses one static socket factory and one static host verifier. Each call
 * opens a fresh connection with 15-second timeouts.
 */
package id.co.cyrezo.iot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class HTTPUtil {
    private static final String TAG = "HTTPUTIL";
    /**
     * Charset for both the request body writer and URLEncoder; response bodies are read with the
     * platform default charset instead.
     */
    private static String ENCODER = "UTF-8";

    /**
     * Null until the first https request, then kept and handed to every later https connection.
     */
    private static SSLSocketFactory sslSocketFactory = null;

    /**
     * Returns the cached factory, building a TLS context around the trust manager below on the
     * first call; a setup exception propagates, and createNewConnection rewraps it as an
     * IOException.
     */
    private static SSLSocketFactory getSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        if (null == sslSocketFactory) {
            SSLContext sc = null;
            // Trust manager that accepts every certificate
            TrustManager[] byPassTrustManagers = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }
            }};

            sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered during the handshake.
            sc.init(null, byPassTrustManagers, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();
        }
        return sslSocketFactory;
    }

    /**
     * Returns true for any host name; createNewConnection sets it on each https connection.
     */
    private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * The method name is upper-cased, so "post" and "POST" behave the same. POST and PUT enable
     * input and output, and DELETE enables output so that a raw delete body can be written.
     * Connect failures and timeouts surface as IOException, while non-2xx statuses are returned as
     * a normal response.
     */
    private static APIResponse sendRequest(String urlString, String data, String requestMethod, Map<String, String> headers) throws IOException {

        HttpURLConnection conn = null;
        requestMethod = requestMethod.toUpperCase();

        // Header entries are applied here, before anything opens the connection.
        conn = createNewConnection(urlString, requestMethod.equalsIgnoreCase("get") || requestMethod.equalsIgnoreCase("delete"), headers);

        if (requestMethod.equalsIgnoreCase("post") || requestMethod.equalsIgnoreCase("put")) {
            conn.setDoInput(true);
            conn.setDoOutput(true);
        } else if (requestMethod.equalsIgnoreCase("delete")) {
            conn.setDoOutput(true);
        }
        // Both limits are 15000 ms, so a stalled connect or read throws a SocketTimeoutException
        // after 15 seconds.
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        // The method must be set before getOutputStream below, because that call opens the
        // connection and later setters fail.
        conn.setRequestMethod(requestMethod);

        // With null data no body is written; an empty string still opens the output stream and
        // sends zero bytes.
        if (data != null) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), ENCODER));
            writer.write(data);
            // Flushing pushes the buffered characters into the connection before the response is
            // requested.
            writer.flush();
        }

        // If getOutputStream already connected, this call does nothing; getResponseCode would also
        // connect on its own.
        conn.connect();

        String line;
        StringBuilder tmp = new StringBuilder();

        int responseCode = conn.getResponseCode();

        // Only 2xx statuses read the normal stream. readLine drops line endings, so a body of
        // "a\nb" comes back as "ab".
        if (responseCode >= 200 && responseCode < 300) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = br.readLine()) != null) {
                tmp.append(line);
            }
        } else {
            InputStream in = conn.getErrorStream();
            // getErrorStream is null when the server sent no error body. getInputStream throws
            // for 4xx and 5xx codes, so only other codes fall back to it; else the body stays "".
            if (in == null && responseCode < 400) in = conn.getInputStream();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                while ((line = br.readLine()) != null) {
                    tmp.append(line);
                }
            }
        }

        // The header map comes straight from the connection and also holds the status line under a
        // null key.
        return new APIResponse(responseCode, tmp.toString(), conn.getHeaderFields());
    }

    /**
     * An empty map sends no body. Otherwise the body is the encoded string with its leading '&',
     * e.g. {a=1} gives "&a=1".
     */
    private static APIResponse sendRequest(String urlString, Map<String, String> params, String requestMethod, Map<String, String> headers) throws IOException {
        if (params.size() > 0) return sendRequest(urlString, mapToUrlParamString(params), requestMethod, headers);
        else return sendRequest(urlString, (String) null, requestMethod, headers);
    }

    public static APIResponse sendRawGetRequest(String urlString, Map<String, String> getParams, String data, Map<String, String> headers) throws IOException {
        // Query params go on the URL, and data is passed on unchanged as body text.
        urlString = mapToUrlParamString(urlString, getParams);
        return sendRequest(urlString, data, "GET", headers);
    }

    public static APIResponse sendGetRequest(String urlString, Map<String, String> params, Map<String, String> headers) throws IOException {
        urlString = mapToUrlParamString(urlString, params);
        // Passing an empty map goes through the map overload, which turns it into a null body, so
        // this GET writes nothing.
        return sendRequest(urlString, new HashMap<String, String>(), "GET", headers);
    }

    public static APIResponse sendGetRequest(String urlString, Map<String, String> params) throws IOException {
        return sendGetRequest(urlString, params, new HashMap<String, String>());
    }

    public static APIResponse sendRawPostRequest(String urlString, String data, Map<String, String> headers) throws IOException {
        return sendRequest(urlString, data, "POST", headers);
    }

    public static APIResponse sendRawPutRequest(String urlString, String data, Map<String, String> headers) throws IOException {
        return sendRequest(urlString, data, "PUT", headers);
    }

    public static APIResponse sendPostRequest(String urlString, Map<String, String> params, Map<String, String> headers) throws IOException {
        return sendRequest(urlString, params, "POST", headers);
    }

    public static APIResponse sendPostRequest(String urlString, Map<String, String> params) throws IOException {
        return sendPostRequest(urlString, params, new HashMap<String, String>());
    }

    public static APIResponse sendRawDeleteRequest(String urlString, Map<String, String> getParams, String data, Map<String, String> headers) throws IOException {
        urlString = mapToUrlParamString(urlString, getParams);
        return sendRequest(urlString, data, "DELETE", headers);
    }

    public static APIResponse sendDeleteRequest(String urlString, Map<String, String> params, Map<String, String> headers) throws IOException {
        urlString = mapToUrlParamString(urlString, params);
        // As in sendGetRequest, the empty map yields a DELETE with no body and params only in the
        // URL.
        return sendRequest(urlString, new HashMap<String, String>(), "DELETE", headers);
    }

    public static APIResponse sendDeleteRequest(String urlString, Map<String, String> params) throws IOException {
        return sendDeleteRequest(urlString, params, new HashMap<String, String>());
    }

    /**
     * headers must be non-null; each entry becomes a request property. Response caching is turned
     * off. An https connection trusts every certificate and host.
     */
    private static HttpURLConnection createNewConnection(String urlString, boolean isGET, Map<String, String> headers) throws IOException {
        HttpURLConnection conn;
        URL url = new URL(urlString);
        if (urlString.startsWith("https")) {
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            try {
                https.setSSLSocketFactory(getSslSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // Checked TLS setup failures are wrapped so that callers deal only with
                // IOException.
                throw new IOException(e);
            }
            https.setHostnameVerifier(hostnameVerifier);
            conn = https;
        } else conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);

        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }

        return conn;
    }

    /**
     * Each pair is prefixed with '&', so a non-empty result starts with '&'. Pairs follow the
     * map's key iteration order, and URLEncoder turns spaces into '+': {k="a b"} gives "&k=a+b".
     */
    private static String mapToUrlParamString(Map<String, String> map) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (String key : map.keySet()) {
            encoded.append('&');
            encoded.append(URLEncoder.encode(key, ENCODER));
            encoded.append('=');
            encoded.append(URLEncoder.encode(map.get(key), ENCODER));
        }
        return encoded.toString();
    }

    private static String mapToUrlParamString(String urlString, Map<String, String> map) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (String key : map.keySet()) {
            encoded.append('&');
            encoded.append(URLEncoder.encode(key, ENCODER));
            encoded.append('=');
            encoded.append(URLEncoder.encode(map.get(key), ENCODER));
        }
        if (encoded.length() > 0) {
            String paramClean = encoded.substring(1);
            if (urlString.indexOf('?') != -1)
                urlString += "&" + paramClean;
            else urlString += "?" + paramClean;
        }

        return urlString;
    }

    /**
     * Holds a status code, body and header map; the fields are package-private so that
     * AntaresResponse's constructor can copy them directly.
     */
    public static class APIResponse {
        int code = 0;
        String body;
        Map<String, List<String>> headers;

        protected APIResponse(int code, String body) {
            this.code = code;
            this.body = body;
            // With an empty map instead of null, getContentLocation returns null rather than
            // throwing.
            this.headers = new HashMap<>();
        }

        protected APIResponse(int code, String body, Map<String, List<String>> headers) {
            this.code = code;
            this.body = body;
            this.headers = headers;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }

        public String getContentLocation() {

            // The lookup uses the exact key "Content-Location"; a missing key or an empty value
            // list both give null.
            List<String> cl = headers.get("Content-Location");
            if (cl != null && cl.size() > 0) {
                return cl.get(0);
            }

            return null;
        }

        @Override
        public String toString() {
            // Prints the status and body with two spaces between, e.g. "[404]  not found".
            return String.format("[%d]  %s", code, body);
        }
    }


}
