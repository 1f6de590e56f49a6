/*
 * Sends the same kinds of requests as HTTPUtil but through OkHttp, and returns
 * HTTPUtil.APIResponse objects. Public methods add query params to the URL, then pass either raw
 * data tagged with the JSON media type, or a param map that the map overload form-encodes and tags
 * with FORM. The core sendRequest builds a new client and request on each call and runs them
 * synchronously on the calling thread. Unlike HTTPUtil, it sets no custom certificate handling and
 * reads the body whole, with line breaks kept.
 */
package id.co.cyrezo.iot;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {
    private static final String TAG = "HTTPUTIL";
    /**
     * Used only for URLEncoder; the body charset comes from the media type passed in.
     */
    private static String ENCODER = "UTF-8";

    /**
     * Content type of every raw body here, whatever the data's actual format.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Content type of a body made from params, as HTTPUtil sends it.
     */
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    private static HTTPUtil.APIResponse sendRequest(String urlString, String data, MediaType contentType, String requestMethod, Map<String, String> headers) throws IOException {

        // A new client is made on every call, so connections are not shared between requests.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(urlString)
                .headers(Headers.of(headers))
                // POST and PUT always carry a body, empty when data is null; DELETE only when data is given.
                .method(requestMethod, requestMethod.equalsIgnoreCase("post") || requestMethod.equalsIgnoreCase("put")
                        || (requestMethod.equalsIgnoreCase("delete") && data != null) ? RequestBody.create(contentType, data == null ? "" : data) : null)
                .build();
        // Blocks until the response arrives and throws IOException on network failure; non-2xx
        // statuses still return normally.
        Response response = client.newCall(request).execute();

        // string() reads the entire body into memory and closes it, and toMultimap collects
        // repeated header names into lists.
        return new HTTPUtil.APIResponse(response.code(), response.body().string(), response.headers().toMultimap());
    }

    private static HTTPUtil.APIResponse sendRequest(String urlString, Map<String, String> params, String requestMethod, Map<String, String> headers) throws IOException {
        // An empty map gives null data, which still yields an empty FORM body for POST. A
        // non-empty map yields a body such as "&a=1".
        if (params.size() > 0) return sendRequest(urlString, mapToUrlParamString(params), FORM, requestMethod, headers);
        else return sendRequest(urlString, (String) null, FORM, requestMethod, headers);
    }

    public static HTTPUtil.APIResponse sendRawGetRequest(String urlString, Map<String, String> getParams, String data, Map<String, String> headers) throws IOException {
        urlString = mapToUrlParamString(urlString, getParams);
        // sendRequest never gives GET a body, so data is dropped here and only the query params
        // reach the server.
        return sendRequest(urlString, data, JSON, "GET", headers);
    }

    public static HTTPUtil.APIResponse sendGetRequest(String urlString, Map<String, String> params, Map<String, String> headers) throws IOException {
        urlString = mapToUrlParamString(urlString, params);
        // The empty map becomes null data, so this GET carries only the URL params.
        return sendRequest(urlString, new HashMap<String, String>(), "GET", headers);
    }

    public static HTTPUtil.APIResponse sendGetRequest(String urlString, Map<String, String> params) throws IOException {
        return sendGetRequest(urlString, params, new HashMap<String, String>());
    }

    public static HTTPUtil.APIResponse sendRawPostRequest(String urlString, String data, Map<String, String> headers) throws IOException {
        return sendRequest(urlString, data, JSON, "POST", headers);
    }

    public static HTTPUtil.APIResponse sendRawPutRequest(String urlString, String data, Map<String, String> headers) throws IOException {
        return sendRequest(urlString, data, JSON, "PUT", headers);
    }

    public static HTTPUtil.APIResponse sendPostRequest(String urlString, Map<String, String> params, Map<String, String> headers) throws IOException {
        // Even with no params, the POST sends an empty FORM body, because sendRequest always
        // attaches a body to POST.
        return sendRequest(urlString, params, "POST", headers);
    }

    public static HTTPUtil.APIResponse sendPostRequest(String urlString, Map<String, String> params) throws IOException {
        return sendPostRequest(urlString, params, new HashMap<String, String>());
    }

    public static HTTPUtil.APIResponse sendRawDeleteRequest(String urlString, Map<String, String> getParams, String data, Map<String, String> headers) throws IOException {
        urlString = mapToUrlParamString(urlString, getParams);
        // Null data sends the DELETE without a body; any other value goes as a JSON body.
        return sendRequest(urlString, data, JSON, "DELETE", headers);
    }

    public static HTTPUtil.APIResponse sendDeleteRequest(String urlString, Map<String, String> params, Map<String, String> headers) throws IOException {
        urlString = mapToUrlParamString(urlString, params);
        // The empty map becomes null data, so this DELETE has no body.
        return sendRequest(urlString, new HashMap<String, String>(), "DELETE", headers);
    }

    public static HTTPUtil.APIResponse sendDeleteRequest(String urlString, Map<String, String> params) throws IOException {
        return sendDeleteRequest(urlString, params, new HashMap<String, String>());
    }

    /**
     * Builds the same string as HTTPUtil, with a leading '&': {a=1, b="x y"} gives "&a=1&b=x+y",
     * in map iteration order.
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
            // The leading '&' is removed before joining with '?' or '&'; an empty map returns the
            // URL untouched.
            String paramClean = encoded.substring(1);
            if (urlString.indexOf('?') != -1)
                urlString += "&" + paramClean;
            else urlString += "?" + paramClean;
        }

        return urlString;
    }
}
