/*
 * Collects appended byte ranges into a growable array and returns only the filled part. append
 * first clamps the count to the bytes left after off.
 */
package com.evrovan.udp.push.connection;

import com.evrovan.udp.os.task.Arrays;

public class ByteArrayBuffer {
	
	private byte[] data;

	private int len;

	public ByteArrayBuffer(int capacity) {
		data = new byte[capacity];
	}

	public void append(byte[] newdata, int off, int len) {
		int remainLen = newdata.length - off;
		if (remainLen < len) {
			len = remainLen;
		}

		if (this.len + len > data.length) {
			int newlen = this.len + len;
			// Grows to 1.5 times the needed size: with 3 of 4 bytes used, appending 5 gives newlen
			// 8 and capacity 12.
			data = Arrays.copyOf(data, newlen * 3 / 2);
		}
		for (int i = off; i < off + len; i++) {
			data[this.len++] = newdata[i];
		}
	}
	
	public byte[] toByteArray() {
		return Arrays.copyOf(data, len);
	}
}
