/*
 * Stand-in for the Samsung accessory SDK's SAPeerAgent: a peer (the watch side) that the agent
 * finds. No member of it is called here.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
}
