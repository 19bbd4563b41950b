package com.fendavex.audioutils;

/** The head of one block of audio data: its start code and its length in bytes. */
public class CustomBufferHead {
	public int startcode;
	public int length;
}
