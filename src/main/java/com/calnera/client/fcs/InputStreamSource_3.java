package com.calnera.client.fcs;

/**
 * A checkin source that knows each file's size and correlation id, and can start over.
 */
public interface InputStreamSource_3 extends InputStreamSource_2 {

	public long getFileSize();

	public void reset();

	public String getCorelationID();
}
