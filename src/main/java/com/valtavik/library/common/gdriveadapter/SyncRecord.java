package com.valtavik.library.common.gdriveadapter;

/**
 * A record waiting in PlayServicesInfo's offline queue until it can be sent; type tells the
 * receiver which kind of record it is.
 */
public class SyncRecord {
	public int type;
}
