/*
 * ServerPush entry with a responseTime, ordered by that value so that sorting places the smallest
 * response time first.
 */
package com.evrovan.udp.push.packet;

public class SortedServerPush extends ServerPush implements
		Comparable<SortedServerPush> {

	public static final String RESPONSE_TIME = "response_time";

	private long responseTime;

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	@Override
	public int compareTo(SortedServerPush another) {
		// A null other sorts before this one, and equal response times compare as 0.
		if (another == null) {
			return 1;
		}
		if (this == another) {
			return 0;
		}

		if (this.getResponseTime() < another.getResponseTime()) {
			return -1;
		} else if (this.getResponseTime() > another.getResponseTime()) {
			return 1;
		} else {
			return 0;
		}
	}

	public String toString() {
		return super.toString();
	}
}
