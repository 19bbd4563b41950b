/*
 * Holds card state and recording settings exchanged by getStoreParam and setStoreParam. Total and
 * free space are int MiB counts. Until the bean is filled, every field reads 0, which looks the
 * same as an empty card. The setters store values as given.
 */
package com.fendavex.bean;

/**
 * SD card state (sizes in MiB) and recording settings of a camera.
 */
public class SdcardBean
{
	private int sdtotal;
	private int sdfree;
	private int record_sd_status;
	private int record_conver_enable;
	private int record_time_enable;
	private int record_timer;

	public int getSdtotal() { return sdtotal; }
	public void setSdtotal(int sdtotal) { this.sdtotal = sdtotal; }
	public int getSdfree() { return sdfree; }
	public void setSdfree(int sdfree) { this.sdfree = sdfree; }
	public int getRecord_sd_status() { return record_sd_status; }
	public void setRecord_sd_status(int record_sd_status) { this.record_sd_status = record_sd_status; }
	public int getRecord_conver_enable() { return record_conver_enable; }
	public void setRecord_conver_enable(int record_conver_enable) { this.record_conver_enable = record_conver_enable; }
	public int getRecord_time_enable() { return record_time_enable; }
	public void setRecord_time_enable(int record_time_enable) { this.record_time_enable = record_time_enable; }
	public int getRecord_timer() { return record_timer; }
	public void setRecord_timer(int record_timer) { this.record_timer = record_timer; }
}
