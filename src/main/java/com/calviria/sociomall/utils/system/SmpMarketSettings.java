/*
 * Static logging switches and log tag strings; ErrorLogTag tags the downloader's error logs.
 */
package com.calviria.sociomall.utils.system;

public class SmpMarketSettings {

	public final static boolean LOG_MODE = true;

	/**
	 * Each flag is LOG_MODE && true, so setting LOG_MODE false turns all of them off together.
	 */
	public final static boolean DEBUG_ERROR_MODE = (LOG_MODE)&&true;
	public final static boolean DEBUG_WARN_MODE = (LOG_MODE)&&true;
	public final static boolean DEBUG_INFO_MODE = (LOG_MODE)&&true;
	public final static boolean DEBUG_DEBUG_MODE = (LOG_MODE)&&true;

	public final static boolean EXCEPTION_HANDLER_ON = (LOG_MODE)&&true;

	public final static String ClientLogTag ="SMP-AppStoreClient";
	public final static String ServerLogTag ="SMP-AppStoreServer";
	public final static String ErrorLogTag ="SMP-AppStoreError";
	public final static String DEBUG_clientLogTag="SMP-AppStoreClient_debug";

	public static final boolean SNIFF_HTTP_CLIENT = false;

	/**
	 * The only non-final field here, so it can be changed at runtime.
	 */
	public static boolean overriteBackgroundDataUsage = true;
}
