package com.fendavex.audioutils;

/** One block of audio data (16-bit PCM) with its head. */
public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
