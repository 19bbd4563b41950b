/*
 * Stand-in for the NDT SDK's network-detect result (com.jaldario.ppcs_api.st_NDT_NetInfo), which
 * NDT_API.NDT_PPCS_NetworkDetect fills: bServerHelloAck is 1 when a server answered.
 */
package com.jaldario.ppcs_api;

public class st_NDT_NetInfo {
	public byte bServerHelloAck = 0;
}
