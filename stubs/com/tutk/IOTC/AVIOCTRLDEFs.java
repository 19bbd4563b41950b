// Stand-in for the TUTK IOTC SDK (com.tutk.IOTC): the request payloads TUTKCamera sends at start and
// for the stream level; little-endian, the channel first.
package com.tutk.IOTC;

public class AVIOCTRLDEFs {
	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** The channel, then the level. */
	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public static byte[] parseContent(int channel, byte quality) {
			return new byte[] { (byte) channel, (byte) (channel >> 8), (byte) (channel >> 16), (byte) (channel >> 24), quality, 0, 0, 0 };
		}
	}
}
