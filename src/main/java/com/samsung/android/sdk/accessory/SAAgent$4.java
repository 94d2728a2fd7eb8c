/*
 * Turns the adapter's two callbacks into SAAgent's peer-agent hooks. Find results are posted
 * through the agent's c_2, and are dropped when c_2 is null. Peer availability updates go straight
 * to the agent on the calling thread.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.util.List;

final class SAAgent$4 implements SAAdapter.c {
    final SAAgent agent;

    SAAgent$4(SAAgent saagent) {
        this.agent = saagent;
    }

    @Override
    public final void a(int resultCode, List<SAPeerAgent> peers) {
        if (this.agent.c_2 != null) {
            this.agent.c_2.post(new Runnable() {
                @Override
                public final void run() {
                    // Runs before any find response is delivered to the agent.
                    SAAgent.access$5000(SAAgent$4.this.agent);
                    // With code 0, each peer gets its own callback with status 0, so an empty list
                    // produces no callback at all. Any other code produces one callback with a
                    // null peer and that code.
                    if (resultCode == 0) {
                        for (SAPeerAgent peeragent : peers) {
                            Log.i(SAAgent.a_3, "onFindPeerAgentResponse : PEER_AGENT_FOUND for service " + getClass().getSimpleName());
                            SAAgent$4.this.agent.onFindPeerAgentResponse(peeragent, 0);
                        }
                        return;
                    }
                    Log.d(SAAgent.a_3, "no matching peers found  send  null  to indicate UI");
                    SAAgent$4.this.agent.onFindPeerAgentResponse(null, resultCode);
                }
            });
        }
    }

    @Override
    public final void b(int peerUpdateTypes, List<SAPeerAgent> peerAgentList) {
        // Only types 1 and 2 are forwarded; any other value, such as 3, is ignored.
        if (peerUpdateTypes == 1) {
            for (SAPeerAgent peeragent : peerAgentList) {
                Log.i(SAAgent.a_3, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(peeragent, 1);
            }
        } else if (peerUpdateTypes == 2) {
            for (SAPeerAgent peeragent : peerAgentList) {
                Log.i(SAAgent.a_3, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(peeragent, 2);
            }
        }
    }
}
