/*
 * Runs every HTTPUtil and OkHttpUtil request helper once against the first argument plus
 * "/devices", sending the same ordered params and an access-key header, and prints each response.
 * It then runs a GET inside an AsyncTask and holds the main thread on a latch until onPostExecute
 * has printed the result.
 */
package id.co.cyrezo.iot;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Calls each helper once against the server whose URL is the only argument, e.g. the stand-in in
 * stubs/, and prints what comes back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The base URL must come without a trailing slash; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        String url = args[0] + "/devices";
        // Insertion order fixes the query and form order to name then temperature, and the space
        // in "sensor 1" goes out as "+".
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "sensor 1");
        params.put("temperature", "27");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Access-Key", "example-key");

        System.out.println("HTTPUtil GET     " + HTTPUtil.sendGetRequest(url, params, headers));
        System.out.println("HTTPUtil POST    " + HTTPUtil.sendPostRequest(url, params, headers));
        HTTPUtil.APIResponse created = HTTPUtil.sendRawPostRequest(url, "{\"temperature\":27}", headers);
        // getContentLocation is null unless the server sent a Content-Location header.
        System.out.println("HTTPUtil POST    " + created + "  at " + created.getContentLocation());
        System.out.println("HTTPUtil PUT     " + HTTPUtil.sendRawPutRequest(url + "/1", "{\"temperature\":28}", headers));
        System.out.println("HTTPUtil DELETE  " + HTTPUtil.sendDeleteRequest(url + "/1", params, headers));

        System.out.println("OkHttpUtil GET    " + OkHttpUtil.sendGetRequest(url, params, headers));
        System.out.println("OkHttpUtil POST   " + OkHttpUtil.sendRawPostRequest(url, "{\"temperature\":29}", headers));
        System.out.println("OkHttpUtil PUT    " + OkHttpUtil.sendRawPutRequest(url + "/1", "{\"temperature\":30}", headers));
        System.out.println("OkHttpUtil DELETE " + OkHttpUtil.sendDeleteRequest(url + "/1", params, headers));

        final CountDownLatch done = new CountDownLatch(1);
        new AsyncTask<String, Void, AntaresResponse>() {
            @Override
            protected AntaresResponse doInBackground(String[] urls) {
                try {
                    // Request code 7 tags the result; on IOException the bare AntaresResponse(7)
                    // prints as "[7][0]  null".
                    return new AntaresResponse(HTTPUtil.sendGetRequest(urls[0], params), 7);
                } catch (IOException e) {
                    return new AntaresResponse(7);
                }
            }

            @Override
            protected void onPostExecute(AntaresResponse response) {
                System.out.println("AsyncTask        " + response);
                // Counting down only after printing keeps the exit below from cutting the line
                // off.
                done.countDown();
            }
        }.execute(url);
        // Blocks until onPostExecute has run, because execute returns before the background GET
        // finishes.
        done.await();
        // OkHttp's idle connection pool threads would keep exec:java waiting.
        System.exit(0);
    }
}
