/*
 * Holds constants shared across the framework: a handler package prefix, bundle keys for sync
 * request messages, the intent action that ServiceManager requires before it hands out its binder,
 * a notification ID, a name key and a content URI. It also builds the version string that is
 * reported to bound clients.
 */
package com.sec.android.allshare.framework;

/**
 * This class is Specification of Service configioration information.
 * This keeps all configuration information related with Service.
 * This is usually used for referencing configuration information.
 * 
 */

public class ServiceConfig {

	// Action Handler configuration
	public static final String ACTION_HANDLERS_LOCATION = "com.sec.android.allshare.framework.handler.";

	// RequestSync Message action constants
	public static final String KEY_VALUE = "value";
	public static final String KEY_ATTRIBUTE = "attribute";

	// Message Event constants
	public static final String SUBSCRIPTION_MESSAGE = "com.sec.android.allshare.framework.SUBSCRIBE_SERVICE";

	// Service PREFIX & versioning
	private static final String PREFIX = "com.sec.android.allshare.framework";
	private static final String VERSION_MAJOR = "1";
	private static final String VERSION_MINOR = "0";
	private static final String VERSION_PATCH = "0";

	/**
	 * Joins the three parts with dots, giving "1.0.0"; ServiceManager's binder returns this string
	 * from getServiceVersion.
	 */
	public static String getServiceVersion() {
		return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH;
	}

	// Notification configuration
	public static final int NOTIFICATION_ID = 0x1001;

	public static final String FRIENDLY_NAME = "friendlyName";

	public static final String MEDIA_SERVER_CONFIG_URI = "content://com.sec.android.nearby.mediaserver.config/config";
}
