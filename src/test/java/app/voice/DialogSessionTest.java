/*
 * Parses a small VAST document that has a response extension and a three-step dialog extension. It
 * then walks a DialogSession through it with recognized actions. session() parses the XML, keeps
 * the first inline ad and builds a session with that ad's standalone responses. text() reads the
 * first value of a returned VASTValues. The tests run as plain JUnit, without Robolectric.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTValues;

import java.nio.charset.StandardCharsets;

import vast.VastMediaSelector;

import org.junit.Test;

public class DialogSessionTest {
    /**
     * s1 has an endpoint and three transitions. s2 continues and has a repeat transition, and s3
     * is empty. Two standalone responses share the action "maybe", with priorities 1 and 5.
     */
    private static final String VAST = "<VAST><Ad id='a'><InLine><Extensions>"
            + "<Extension type='response'><Responses>"
            + "<Response action='low' type='maybe' priority='1'><Value type='link'>low</Value></Response>"
            + "<Response action='high' type='maybe' priority='5'><Value type='link'>high</Value></Response>"
            + "</Responses></Extension>"
            + "<Extension type='dialog'><Dialog start='s1'>"
            + "<Step id='s1' endpoint='http://localhost/s1'>"
            + "<Transition action='yes' step='s2'><Value type='link'>yes</Value></Transition>"
            + "<Transition action='unknown' step='s1'><Value type='audio'>again</Value></Transition>"
            + "<Transition action='unknown2' step='s3'><Value type='audio'>bye</Value></Transition></Step>"
            + "<Step id='s2' continue='true'><Transition action='again' step='s3'><Value type='repeat'/></Transition></Step>"
            + "<Step id='s3'/></Dialog></Extension></Extensions></InLine></Ad></VAST>";

    private static DialogSession session() throws Exception {
        VASTInline inline = VASTInline.filter(com.instreamatic.vast.VASTParser.parse(VAST.getBytes(StandardCharsets.UTF_8))).get(0);
        return new DialogSession(inline, new VastMediaSelector(), DialogSession.getResponses(inline));
    }

    private static String text(VASTValues values) {
        return ((VASTValues.TextValue) values.values[0]).text;
    }

    @Test
    public void walksStepsTransitionsRepeatsAndStandaloneResponses() throws Exception {
        DialogSession session = session();
        assertEquals("http://localhost/s1", session.getEndpoint());
        // "yes" moves from s1 to s2, and its answer must be marked to continue.
        VASTValues yes = session.nextResponse("yes");
        assertEquals("yes", text(yes));
        assertTrue(session.shouldContinue(yes));
        // s2 has no endpoint of its own: the last one goes on
        assertEquals("http://localhost/s1", session.getEndpoint());

        // Standalone "maybe" responses come highest priority first, 5 then 1, each one only once.
        // A third request gives null.
        assertEquals("high", text(session.nextResponse("maybe")));
        assertEquals("low", text(session.nextResponse("maybe")));
        assertNull(session.nextResponse("maybe"));

        // a repeat keeps the step: "again" is still there afterwards
        assertEquals("repeat", session.nextResponse("again").values[0].type);
        assertEquals("repeat", session.nextResponse("again").values[0].type);
    }

    @Test
    public void secondUnknownInARowBecomesUnknown2() throws Exception {
        DialogSession session = session();
        // The first unknown stays on s1 and answers "again". A second unknown in a row is treated
        // as unknown2 and answers "bye".
        assertEquals("again", text(session.nextResponse("unknown")));
        assertEquals("bye", text(session.nextResponse("unknown")));
    }
}
