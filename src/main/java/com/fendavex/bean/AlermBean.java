/*
 * Holds the alarm settings exchanged by getAlarmParam and setAlarmParam: arming switches for
 * motion and voice, the recording and mail switches, and motion sensitivity. The accessors do no
 * checks, so any int passes through unchanged.
 */
package com.fendavex.bean;

/**
 * Motion-detection alarm parameters of a camera (0/1 switches, sensitivity level).
 */
public class AlermBean
{
	private int motion_armed;
	private int voice_armed;
	private int motion_sensitivity;
	private int record;
	private int mail;

	public int getMotion_armed() { return motion_armed; }
	public void setMotion_armed(int motion_armed) { this.motion_armed = motion_armed; }
	public int getVoice_armed() { return voice_armed; }
	public void setVoice_armed(int voice_armed) { this.voice_armed = voice_armed; }
	public int getMotion_sensitivity() { return motion_sensitivity; }
	public void setMotion_sensitivity(int motion_sensitivity) { this.motion_sensitivity = motion_sensitivity; }
	public int getRecord() { return record; }
	public void setRecord(int record) { this.record = record; }
	public int getMail() { return mail; }
	public void setMail(int mail) { this.mail = mail; }
}
