/*
 * Holds one Bluetooth LE device's name, address, signal strength and beacon fields as plain
 * strings with no logic; the two-argument constructor fills name and address only.
 */
package com.lanvazo.wearables.coda;

public class CustomBle {
	public static final String TAG = "CustomBle";
	/**
	 * 기기명
	 */
	public String device_name;
	/**
	 * 기기주소(MAC)
	 */
	public String device_address;
	/**
	 * 신호강도
	 */
	public String device_rssi;
	public String device_power;
	public String device_uuid;
	public String device_major;
	public String device_minor;

	CustomBle() {
	}

	public CustomBle(String device_name, String device_address) {
		this.device_name = device_name;
		this.device_address = device_address;
	}
}
