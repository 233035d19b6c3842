package com.bravotra.sdk.logging;

/**
 * One analytics session as stored in the report database: who sent it, and its logged events and
 * crashes as JSON array text.
 */
final class ReportSession
{
	String guid;
	String startTime;
	long utc;
	String appId;
	String appName;
	String appVersion;
	String sdkVersion;
	String userAgent;
	String platform;
	String logs;
	String crashes;
	long id;

	/**
	 * Makes the record storable and readable: every text column is NOT NULL, so missing text
	 * becomes "", and missing logs or crashes an empty array.
	 */
	final void prepare()
	{
		guid = text(guid);
		startTime = text(startTime);
		appId = text(appId);
		appName = text(appName);
		appVersion = text(appVersion);
		sdkVersion = text(sdkVersion);
		userAgent = text(userAgent);
		platform = text(platform);
		logs = (logs == null ? "[]" : logs);
		crashes = (crashes == null ? "[]" : crashes);
	}

	private static String text(String value)
	{
		return (value == null ? "" : value);
	}
}
