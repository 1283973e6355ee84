package com.sun.ee.perf.test;

import org.springframework.mock.web.MockHttpSession;

/**
 * Does the caller's part: MockHttpSession stands in for the session a servlet container would
 * hand in.
 */
public class SessionUtilExample
{
    public static void main(String[] args) {
        MockHttpSession sess = new MockHttpSession();
        sess.setAttribute("user", "duke");
        sess.setAttribute("visits", Integer.valueOf(3));
        sess.setAttribute("cache", new Object());

        // The result counts user and visits in both views; cache is left out because a plain
        // Object is not Serializable.
        int size = new SessionUtil(sess).getSessionSize();
        System.out.println("Session size: " + size + " bytes (cache skipped: not serializable)");
    }
}
