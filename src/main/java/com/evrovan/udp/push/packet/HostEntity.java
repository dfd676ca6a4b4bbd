package com.evrovan.udp.push.packet;

public class HostEntity {

	/**
	 * Key names for timeInterval and array. timeInterval is kept as a string, not a number.
	 */
	public static final String TIME_INTERVAL = "time_interval";
	public static final String ARRAY = "array";
	 
	private String timeInterval;
	private ServerPush[] array;
	
	public String getTimeInterval() {
		return timeInterval;
	}
	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}
	public ServerPush[] getArray() {
		return array;
	}
	public void setArray(ServerPush[] array) {
		this.array = array;
	}
	
}
