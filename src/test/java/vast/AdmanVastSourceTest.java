/*
 * Runs AdmanVastSource through a real AdManagerImpl bound to it and a mock VAST server. The ad
 * server URL goes into the adman.server property before the manager is built, and each event from
 * the manager's dispatcher is recorded as its type plus the request's site id. load hands the
 * source the requests and waits until the given number of events have been recorded. The tests
 * then compare the whole event list and what the server received, and the last test checks
 * FrequencyCap expiry directly on parsed ads.
 */
package vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.AdManagerImpl;
import com.instreamatic.vast.model.VASTAd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import core.AdmanEvent;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdmanVastSourceTest {
    /**
     * As a JUnit rule the server starts before each test and shuts down after it.
     */
    @Rule public final MockWebServer server = new MockWebServer();
    private final AdmanVastSource source = new AdmanVastSource();
    /**
     * Synchronized because events may be added on another thread while the test thread reads the
     * size.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static String vast(String ads) {
        return "<VAST>" + ads + "</VAST>";
    }

    private static String inline(String expires) {
        return "<Ad id='x'><InLine><Extensions><Extension type='Expires'>" + expires + "</Extension></Extensions></InLine></Ad>";
    }

    private static AdmanRequest request(int site) {
        return new AdmanRequest.Builder().setSiteId(site).build();
    }

    @Before
    public void bind() {
        System.setProperty("adman.server", server.url("/vast").toString());
        AdManagerImpl adman = new AdManagerImpl(RuntimeEnvironment.getApplication(), request(0));
        adman.bind(source);
        // An event without a request is recorded with "-" in place of a site id.
        adman.getDispatcher().subscribe(AdmanEvent.TYPE, event -> events.add(event.getType() + " " + (event.getRequest() == null ? "-" : event.getRequest().siteId)), 0);
    }

    private void load(int count, AdmanRequest... requests) throws InterruptedException {
        source.load(requests);
        Waits.until(() -> events.size() >= count);
    }

    @Test
    public void fallsBackRequestByRequest() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(vast("<Ad id='w'><Wrapper/></Ad>")));
        server.enqueue(new MockResponse().setBody(vast(inline("300"))));
        // Request 1 gets the 500 and request 2 a wrapper with nothing inside; neither raises an
        // event of its own, and each is followed by the next LOAD until request 3 succeeds.
        load(4, request(1), request(2), request(3));
        assertEquals("[LOAD 1, LOAD 2, LOAD 3, SUCCESS 3]", events.toString());
        server.takeRequest();
        server.takeRequest();
        // The third request sent carries site_id=3, so each fallback asks with its own request.
        assertTrue(server.takeRequest().getPath().contains("site_id=3"));
        assertTrue(source.hasValidAds());
    }

    @Test
    public void secondQuickFailureBlocksLoading() throws Exception {
        // An empty VAST answer gives NONE for request 1, and the 404 below gives FAILED for
        // request 2.
        server.enqueue(new MockResponse().setBody(vast("")));
        load(2, request(1));
        server.enqueue(new MockResponse().setResponseCode(404));
        load(4, request(2));
        // After those two failures request 3 is refused without being sent, so the server saw only
        // 2 requests.
        load(5, request(3));
        assertEquals("[LOAD 1, NONE 1, LOAD 2, FAILED 2, REQUEST_VERIFICATION_FAILED 3]", events.toString());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void emptyRequestListFails() throws Exception {
        load(1);
        // With no requests the source fails at once, and since the event has no request it is
        // recorded as "-".
        assertEquals("[FAILED -]", events.toString());
    }

    @Test
    public void adsExpireByTheirSmallestExpires() throws Exception {
        // Expires values of 600, 120 and 0; the checks below show they count in seconds and that
        // 120 is the one applied.
        byte[] data = vast(inline("600") + inline("120") + inline("0")).getBytes(StandardCharsets.UTF_8);
        List<VASTAd> ads = com.instreamatic.vast.VASTParser.parse(data);
        FrequencyCap cap = new FrequencyCap();
        FrequencyCap.applyResult(cap, false, ads);
        // The 0 entry does not expire the ads straight away.
        assertTrue(cap.isValid());
        cap.setLastReceived(new Date(System.currentTimeMillis() - 119_000));
        // Receipt 119 s ago is within 120 s, while 121 s ago is past it.
        assertTrue(cap.isValid());
        cap.setLastReceived(new Date(System.currentTimeMillis() - 121_000));
        assertFalse(cap.isValid());
    }
}
