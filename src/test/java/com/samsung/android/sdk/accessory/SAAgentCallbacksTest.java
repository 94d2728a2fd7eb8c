/*
 * Checks how SAAgent$4, built around a real RecordingAgent service, passes the results given to
 * its a and b on to that agent, by calling a and b directly and reading what the agent recorded.
 * Find results are expected to arrive on the agent's handler thread c_2, so that test waits for
 * that thread before asserting. Peer updates are expected before b returns, so that test asserts
 * at once. setUp must run before each test, since c_2 exists only after the service's onCreate.
 */
package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SAAgentCallbacksTest {
    /** Stands for the app's agent: records each callback with its thread. */
    public static class RecordingAgent extends SAAgent {
        /**
         * Each entry is kind, peer, boxed result code and calling thread, read back by index 0 to
         * 3; a plain ArrayList is enough because the find test reads it only after the latch in
         * drainAgentThread is released.
         */
        final List<Object[]> calls = new ArrayList<Object[]>();

        @Override
        protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
            calls.add(new Object[] { "find", peerAgent, result, Thread.currentThread() });
        }

        @Override
        protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
            calls.add(new Object[] { "update", peerAgent, result, Thread.currentThread() });
        }
    }

    RecordingAgent agent;
    SAAgent$4 callbacks;
    SAPeerAgent first = new SAPeerAgent();
    SAPeerAgent second = new SAPeerAgent();

    @Before
    public void setUp() {
        // create() runs onCreate, which starts the HandlerThread and sets c_2; without it c_2
        // stays null, and the first test shows find results are then expected to be dropped.
        agent = Robolectric.buildService(RecordingAgent.class).create().get();
        callbacks = new SAAgent$4(agent);
    }

    /** Waits until everything posted to c_2 so far has run. */
    void drainAgentThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A Handler's looper runs posts in order, so when this countDown runs, every find result
        // posted before it has already reached the agent; the await also makes those writes to
        // calls visible here.
        agent.c_2.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void findResultsReachTheAgentOnItsOwnThread() throws Exception {
        callbacks.a(0, Arrays.asList(first, second));
        drainAgentThread();
        assertEquals(2, agent.calls.size());
        assertEquals(first, agent.calls.get(0)[1]);
        assertEquals(second, agent.calls.get(1)[1]);
        for (Object[] call : agent.calls) {
            assertEquals("find", call[0]);
            assertEquals(0, call[2]);
            // Every delivery must happen on the looper thread behind c_2, not on the thread that
            // called a.
            assertEquals(agent.c_2.getLooper().getThread(), call[3]);
        }

        agent.calls.clear();
        // With a nonzero result code, the test expects one call with a null peer and that code,
        // even though a peer is passed in.
        callbacks.a(1793, Arrays.asList(first));
        drainAgentThread();
        assertEquals(1, agent.calls.size());
        assertEquals(null, agent.calls.get(0)[1]);
        assertEquals(1793, agent.calls.get(0)[2]);

        agent.calls.clear();
        // With no handler, as after onDestroy, a must deliver nothing and must not throw; there is
        // no thread to drain, so the list is checked at once.
        agent.c_2 = null;
        callbacks.a(0, Arrays.asList(first));
        assertTrue(agent.calls.isEmpty());
    }

    @Test
    public void peerUpdatesOfKnownTypesReachTheAgentForEachPeer() {
        // No drain here: update calls are expected before b returns, on this same thread.
        callbacks.b(1, Arrays.asList(first, second));
        callbacks.b(2, Arrays.asList(second));
        // Type 3 is neither 1 nor 2 and is expected to give no call, so the total is 3: two from
        // the first b and one from the second.
        callbacks.b(3, Arrays.asList(first));

        assertEquals(3, agent.calls.size());
        assertEquals(Arrays.asList(first, second, second),
                Arrays.asList(agent.calls.get(0)[1], agent.calls.get(1)[1], agent.calls.get(2)[1]));
        assertEquals(Arrays.asList(1, 1, 2),
                Arrays.asList(agent.calls.get(0)[2], agent.calls.get(1)[2], agent.calls.get(2)[2]));
    }
}
