/*
 * Receives the details of a camera found by a LAN search.
 */
package com.fendavex.basecamera;

public interface ICameraSearchListener {
	void OnSearch(CameraSearchInfo info);
}
