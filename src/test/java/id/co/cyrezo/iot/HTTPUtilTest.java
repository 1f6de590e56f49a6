/*
 * Drives HTTPUtil against a MockWebServer rule that is started fresh for each test, queuing canned
 * responses that are served in order and reading each sent request back with takeRequest. Covers
 * query and form encoding, raw bodies for every verb, Content-Location, HTTPS with a self-signed
 * certificate, error statuses, and how AntaresResponse prints.
 */
package id.co.cyrezo.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Rule;
import org.junit.Test;

public class HTTPUtilTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Map<String, String> headers = Collections.singletonMap("X-Key", "k1");

    /**
     * Package-private so OkHttpUtilTest reuses it; the fixed order a then b and the space in "x y"
     * pin the expected encoding "a=1&b=x+y".
     */
    static Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y");
        return params;
    }

    /**
     * The path may carry a query; the URL points at this test's own server and port.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void getPutsParamsInTheQueryAndSendsHeaders() throws Exception {
        // Two responses are queued for the two calls in the order they are made.
        server.enqueue(new MockResponse().setBody("line1\nline2"));
        server.enqueue(new MockResponse().setBody("raw"));

        HTTPUtil.APIResponse r = HTTPUtil.sendGetRequest(url("/devices"), params(), headers);
        RecordedRequest sent = server.takeRequest();
        assertEquals("GET /devices?a=1&b=x+y HTTP/1.1", sent.getRequestLine());
        assertEquals("k1", sent.getHeader("X-Key"));
        assertEquals(200, r.getCode());
        // The body "line1\nline2" comes back as "line1line2", so lines are joined with no
        // separator.
        assertEquals("line1line2", r.getBody());
        assertNull(r.getContentLocation());

        // With null raw data, the params are appended with "&" after the query already in the URL,
        // giving "?x=0&a=1&b=x+y".
        HTTPUtil.sendRawGetRequest(url("/devices?x=0"), params(), null, headers);
        assertEquals("/devices?x=0&a=1&b=x+y", server.takeRequest().getPath());
    }

    @Test
    public void postSendsTheFormOrRawBodyAndReadsContentLocation() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Location", "/devices/7"));

        HTTPUtil.sendPostRequest(url("/devices"), params());
        RecordedRequest form = server.takeRequest();
        assertEquals("POST", form.getMethod());
        // The form body starts with "&" before the first pair, exactly as sent.
        assertEquals("&a=1&b=x+y", form.getBody().readUtf8());

        // The raw string goes out unchanged as the body, and the 201's Content-Location header
        // comes back through getContentLocation.
        HTTPUtil.APIResponse r = HTTPUtil.sendRawPostRequest(url("/devices"), "{\"t\":1}", headers);
        assertEquals("{\"t\":1}", server.takeRequest().getBody().readUtf8());
        assertEquals(201, r.getCode());
        assertEquals("/devices/7", r.getContentLocation());
    }

    @Test
    public void putSendsTheRawBody() throws Exception {
        server.enqueue(new MockResponse().setBody("put"));

        HTTPUtil.APIResponse r = HTTPUtil.sendRawPutRequest(url("/devices/7"), "{\"t\":2}", headers);
        RecordedRequest sent = server.takeRequest();
        assertEquals("PUT /devices/7 HTTP/1.1", sent.getRequestLine());
        assertEquals("{\"t\":2}", sent.getBody().readUtf8());
        assertEquals("put", r.getBody());
    }

    @Test
    public void deletePutsParamsInTheQueryAndRawDeleteSendsData() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        HTTPUtil.sendDeleteRequest(url("/devices/7"), params());
        RecordedRequest plain = server.takeRequest();
        assertEquals("DELETE /devices/7?a=1&b=x+y HTTP/1.1", plain.getRequestLine());
        // Plain DELETE puts the params in the query and sends no body.
        assertEquals(0, plain.getBodySize());

        // The raw variant sends its data as a DELETE body while the params still go into the
        // query.
        HTTPUtil.sendRawDeleteRequest(url("/devices/7"), params(), "gone", headers);
        RecordedRequest raw = server.takeRequest();
        assertEquals("/devices/7?a=1&b=x+y", raw.getPath());
        assertEquals("gone", raw.getBody().readUtf8());
    }

    @Test
    public void httpsAcceptsASelfSignedCertificateForAnotherHost() throws Exception {
        // Self-signed and naming no host of the URL: both the trust manager and the verifier act.
        HeldCertificate certificate = new HeldCertificate.Builder().commonName("stand-in").build();
        // False means no proxy tunnel is expected; the server presents the held certificate
        // directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));

        // Succeeding here shows HTTPUtil neither requires a trusted chain nor a host name match.
        HTTPUtil.APIResponse r = HTTPUtil.sendGetRequest(url("/secure"), params(), headers);
        assertEquals(200, r.getCode());
        assertEquals("secure", r.getBody());
    }

    @Test
    public void errorStatusComesBackWithItsBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such device"));

        // A 404 still returns normally, with its status and its body.
        HTTPUtil.APIResponse r = HTTPUtil.sendGetRequest(url("/devices/9"), params());
        assertEquals(404, r.getCode());
        assertEquals("no such device", r.getBody());

        server.enqueue(new MockResponse().setResponseCode(500));
        r = HTTPUtil.sendGetRequest(url("/devices/9"), params());
        assertEquals(500, r.getCode());
        // A 500 with no body yields an empty string, not null.
        assertEquals("", r.getBody());
    }

    @Test
    public void antaresResponseTagsAResponseWithItsRequestCode() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));

        AntaresResponse r = new AntaresResponse(HTTPUtil.sendGetRequest(url("/devices"), params()), 5);
        assertEquals(5, r.getRequestCode());
        assertEquals(200, r.getCode());
        // The format is "[requestCode][code]  body" with two spaces; built from the request code
        // alone, the code is 0 and the body null.
        assertEquals("[5][200]  ok", r.toString());
        assertEquals("[3][0]  null", new AntaresResponse(3).toString());
    }
}
