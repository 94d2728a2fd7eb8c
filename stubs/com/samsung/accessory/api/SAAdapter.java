/*
 * Stand-in for the Samsung accessory SDK's SAAdapter: only its callback interface c, which
 * SAAgent$4 implements.
 */
package com.samsung.accessory.api;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.List;

public class SAAdapter {
    public interface c {
        /** The result of a search for peers. */
        void a(int resultCode, List<SAPeerAgent> peers);

        /** Peers became available (1) or unavailable (2). */
        void b(int peerUpdateTypes, List<SAPeerAgent> peerAgentList);
    }
}
