/*
 * A single test sends every OkHttpUtil verb to a MockWebServer in a fixed order and checks that
 * the wire format matches HTTPUtil's and that results come back as HTTPUtil.APIResponse.
 */
package id.co.cyrezo.iot;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Rule;
import org.junit.Test;

public class OkHttpUtilTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Map<String, String> headers = Collections.singletonMap("X-Key", "k1");

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void eachVerbGoesThroughOkHttp() throws Exception {
        // Seven plain answers r0 to r6 serve the seven calls before the raw POST, so only that
        // last call gets the 201; reordering the calls moves the 201 to another one.
        for (int i = 0; i < 7; i++) server.enqueue(new MockResponse().setBody("r" + i));
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Location", "/devices/8"));

        HTTPUtil.APIResponse get = OkHttpUtil.sendGetRequest(url("/devices"), HTTPUtilTest.params(), headers);
        RecordedRequest sent = server.takeRequest();
        assertEquals("GET /devices?a=1&b=x+y HTTP/1.1", sent.getRequestLine());
        assertEquals("k1", sent.getHeader("X-Key"));
        // Without a request code, toString is "[code]  body".
        assertEquals("[200]  r0", get.toString());

        OkHttpUtil.sendPostRequest(url("/devices"), HTTPUtilTest.params(), headers);
        RecordedRequest form = server.takeRequest();
        assertEquals("&a=1&b=x+y", form.getBody().readUtf8());
        // The form goes out with OkHttp's form media type, charset included in lowercase.
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", form.getHeader("Content-Type"));

        // An empty map still sends a POST to the bare path with no query.
        OkHttpUtil.sendPostRequest(url("/devices"), new HashMap<String, String>());
        assertEquals("POST /devices HTTP/1.1", server.takeRequest().getRequestLine());

        OkHttpUtil.sendRawPutRequest(url("/devices/8"), "{\"t\":2}", headers);
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT /devices/8 HTTP/1.1", put.getRequestLine());
        assertEquals("{\"t\":2}", put.getBody().readUtf8());

        OkHttpUtil.sendDeleteRequest(url("/devices/8"), HTTPUtilTest.params(), headers);
        assertEquals("DELETE /devices/8?a=1&b=x+y HTTP/1.1", server.takeRequest().getRequestLine());

        // Null raw data on GET leaves the existing query in front and appends the params after
        // "&".
        OkHttpUtil.sendRawGetRequest(url("/devices?x=0"), HTTPUtilTest.params(), null, headers);
        assertEquals("/devices?x=0&a=1&b=x+y", server.takeRequest().getPath());

        // DELETE here carries both query params and the raw body "gone".
        OkHttpUtil.sendRawDeleteRequest(url("/devices/8"), HTTPUtilTest.params(), "gone", headers);
        RecordedRequest delete = server.takeRequest();
        assertEquals("DELETE /devices/8?a=1&b=x+y HTTP/1.1", delete.getRequestLine());
        assertEquals("gone", delete.getBody().readUtf8());

        HTTPUtil.APIResponse created = OkHttpUtil.sendRawPostRequest(url("/devices"), "{\"t\":1}", headers);
        assertEquals("{\"t\":1}", server.takeRequest().getBody().readUtf8());
        assertEquals(201, created.getCode());
        // The 201 queued last comes back with its Content-Location read from the header.
        assertEquals("/devices/8", created.getContentLocation());
    }
}
