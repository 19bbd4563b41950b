package object.p2pipcam.utils;

import java.util.Vector;

/**
 * The PCM frames played so far, shared by the play and record threads of AudioUtil.
 */
public class TrackData extends Vector<byte[]> {
}
