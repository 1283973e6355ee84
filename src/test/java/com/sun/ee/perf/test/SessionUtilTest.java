package com.sun.ee.perf.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

public class SessionUtilTest
{
    /**
     * Both views run through the same checks.
     */
    private static final List<BiFunction<SessionUtil, ArrayList<String>, Integer>> VIEWS =
        Arrays.asList(SessionUtil::writeSessionAttributes, SessionUtil::writeSessionValues);

    /**
     * Arguments alternate name and value; names must be Strings, and an odd count throws.
     */
    private static MockHttpSession session(Object... namesAndValues) {
        MockHttpSession sess = new MockHttpSession();
        for(int i = 0; i < namesAndValues.length; i += 2) {
            sess.setAttribute((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return sess;
    }

    /**
     * Writes every argument in order through one stream, so the size includes the stream header
     * once, matching what one view returns.
     */
    private static int serializedSize(Object... namesAndValues) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        for(Object o : namesAndValues) {
            oos.writeObject(o);
        }
        // ObjectOutputStream buffers its output, so without flush bos.size() would miss bytes.
        oos.flush();
        return bos.size();
    }

    @Test
    public void sessionSizeCountsBothViewsAndIsZeroWithoutSession() throws IOException {
        int size = new SessionUtil(session("a", "one", "bad", new Object(), "b", 2)).getSessionSize();

        // Twice the expected size, because getSessionSize adds up both views.
        assertEquals(2 * serializedSize("a", "one", "b", 2), size);
        assertEquals(0, new SessionUtil(null).getSessionSize());
    }

    @Test
    public void bothViewsSkipAndNameUnserializableOnesInTheMiddleOrLast() throws IOException {
        int expected = serializedSize("a", "one", "b", 2);
        // The unserializable entry sits in the middle, then last; in neither place may its bytes
        // stay in the count.
        MockHttpSession[] sessions = {
            session("a", "one", "bad", new Object(), "b", 2),
            session("a", "one", "b", 2, "bad", new Object())
        };

        for(BiFunction<SessionUtil, ArrayList<String>, Integer> view : VIEWS) {
            for(MockHttpSession sess : sessions) {
                ArrayList<String> failed = new ArrayList<String>();
                assertEquals(expected, (int) view.apply(new SessionUtil(sess), failed));
                assertEquals(Arrays.asList("bad"), failed);
            }
        }
    }

    @Test
    public void namesAlreadyFailedAreSkippedByBothViews() throws IOException {
        int expected = serializedSize("b", 2);
        SessionUtil util = new SessionUtil(session("a", "one", "b", 2));

        for(BiFunction<SessionUtil, ArrayList<String>, Integer> view : VIEWS) {
            // A name already in the list is skipped and not added to it a second time.
            ArrayList<String> failed = new ArrayList<String>(Arrays.asList("a"));
            assertEquals(expected, (int) view.apply(util, failed));
            assertEquals(Arrays.asList("a"), failed);
        }
    }

    @Test
    public void isfailedMatchesExactly() {
        SessionUtil util = new SessionUtil(null);
        ArrayList<String> failed = new ArrayList<String>(Arrays.asList("cart"));

        // Matching is exact, so case differences and prefixes do not count.
        assertTrue(util.isfailed("cart", failed));
        assertFalse(util.isfailed("Cart", failed));
        assertFalse(util.isfailed("car", failed));
    }

    @Test
    public void cleanUpClosesBothStreamsAndSkipsNull() throws IOException {
        final boolean[] closed = new boolean[2];
        ByteArrayOutputStream bos = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        ObjectOutputStream oos = new ObjectOutputStream(new ByteArrayOutputStream()) {
            public void close() throws IOException {
                closed[1] = true;
                super.close();
            }
        };
        SessionUtil util = new SessionUtil(null);

        util.cleanUp(bos, oos);
        assertTrue(closed[0] && closed[1]);

        // Flags are reset so each null call shows only its own close.
        closed[0] = false;
        closed[1] = false;
        // A null stream is skipped without stopping the other one from being closed.
        util.cleanUp(null, oos);
        assertTrue(closed[1]);
        util.cleanUp(bos, null);
        assertTrue(closed[0]);
    }
}
