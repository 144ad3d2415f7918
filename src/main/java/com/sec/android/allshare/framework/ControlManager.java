/*
 * Sends UPnP control actions to a remote device that callers identify by a DeviceItem. Browser
 * operations return one string, while TV operations read their inputs from a Bundle and return
 * their outputs in a new Bundle. Every operation resolves the DeviceItem to a stack Device through
 * the static ServiceManager.getDeviceManager(), looks up a named Action on it, sets input
 * arguments, posts the action and then reads named output arguments back. The resolved Device goes
 * into the shared field mDevice, which each call overwrites before it reads it. The system event
 * listener is attached only when startControl is called, and it does nothing but log network and
 * airplane-mode events.
 */
package com.sec.android.allshare.framework;

import android.os.Bundle;

import com.sec.android.allshare.stack.upnp.upnp.Action;
import com.sec.android.allshare.stack.upnp.upnp.Argument;
import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.stack.upnp.upnp.UPnPStatus;
import com.sec.android.allshare.stack.util.DLog;

/**
 * Every public operation resolves its target device again on each call. A DeviceItem that the
 * device manager cannot resolve therefore gives null (or a sentinel string in the two-argument
 * actionCommand) rather than an exception. A non-null TV Bundle means the device accepted the
 * posted action; a refused or failed post gives null.
 */
public class ControlManager {
	/**
	 * Log tag passed to every DLog call in this class, including those made from the anonymous
	 * listener.
	 */
	private static String TAG = "ControlManager";
	/**
	 * Assigned right after the dev null check in every operation and read only later within that
	 * same call. Its value between calls is never relied on here; it just holds whichever device
	 * was resolved last. It has package visibility.
	 */
	Device mDevice;
	/**
	 * Used only by startControl to register the event listener. The device operations reach the
	 * device manager through the static ServiceManager.getDeviceManager() and never touch this
	 * field, so they do not depend on it being set.
	 */
	private ServiceManager mServiceManager = null;

	/**
	 * Only stores the manager; nothing is registered until startControl runs, so a ControlManager
	 * that never had startControl called receives no system events.
	 */
	public ControlManager(ServiceManager mgr) {
		this.mServiceManager = mgr;
	}

	/**
	 * All ten SendBrowserCommand helpers go through the four-argument actionCommand with
	 * BrowserCommand as the only input. They return the action's Result string, or null when dev
	 * is null, the device cannot be resolved, the device has no SendBrowserCommand action or refuses
	 * it, or there is no Result argument. Because all of these cases give null, a caller cannot tell
	 * a missing device from a missing action by the return value.
	 */
	public String goBrwoserHomePage(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "GoHomepage", dev);
	}

	/**
	 * A null dev is not checked here; actionCommand logs it and returns null instead of throwing.
	 */
	public String goBrowserNextPage(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "GoForward", dev);
	}

	public String goBrowserPreviousPage(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "GoBack", dev);
	}

	public String goBrowserStopPage(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "Stop", dev);
	}

	public String browserRefreashPage(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "Refresh", dev);
	}

	public String browserZoomIn(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "SetZoomIn", dev);
	}

	public String browserZoomOut(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "SetZoomOut", dev);
	}

	public String browserZoomDefault(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "SetZoomDefault", dev);
	}

	/**
	 * The tab and pointer mode commands switch the browser's input mode. getBrowserMode reads the
	 * current mode back through a separate GetCurrentBrowserMode action.
	 */
	public String browserSetTabMode(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "SetTabMode", dev);
	}

	public String browserSetPointerMode(DeviceItem dev) {
		return actionCommand("SendBrowserCommand", "BrowserCommand", "SetPointerMode", dev);
	}
	
	/**
	 * Registers mSystemEventListener with the ServiceManager passed to the constructor; this is
	 * the only place the listener is attached. None of the four parameters is read in this body,
	 * and a null mServiceManager would throw a NullPointerException here.
	 */
	public void startControl(String mac, String ip, String deviceid, String id) {
		mServiceManager.addSystemEventListener(mSystemEventListener);
	}

	public void stopControl() {
	}
	
	/**
	 * Uses the two-argument actionCommand, so besides null it can return the literal strings
	 * "device null" (the device cannot be resolved) or "fail" (the device has no StopBrowser
	 * action). Callers must compare against these before treating the value as a device Result.
	 */
	public String stopBrowser(DeviceItem dev) {
		return actionCommand("StopBrowser", dev);
	}

	/**
	 * The uri is sent as the BrowserURL input of RunBrowser. Unlike stopBrowser, every failure
	 * path here returns null, because this goes through the four-argument actionCommand.
	 */
	public String runBrowser(String uri, DeviceItem dev) {
		return actionCommand("RunBrowser", "BrowserURL", uri, dev);
	}

	/**
	 * Returns the BrowserURL output argument, not Result. The device must still expose a Result
	 * argument, because actionCommand returns null before it looks at BrowserURL. It can also
	 * return "device null" or "fail".
	 */
	public String getCurrentBrowserUrl(DeviceItem dev) {
		return actionCommand("GetCurrentBrowserURL", dev);
	}

	/**
	 * Returns the BrowserMode output argument. The same rules apply as for getCurrentBrowserUrl:
	 * Result must exist, and the sentinel strings "device null" and "fail" can come back.
	 */
	public String getBrowserMode(DeviceItem dev) {
		return actionCommand("GetCurrentBrowserMode", dev);
	}

	/**
	 * Runs a one-input action: resolve the device, fetch the action cmd, set keyparam to data,
	 * post, then return the Result value. Every failure, the post's included, returns null. For
	 * example, cmd "SendBrowserCommand", keyparam "BrowserCommand" and
	 * data "Refresh" posts that single argument and returns Result.
	 */
	private String actionCommand(String cmd, String keyparam, String data, DeviceItem dev) {
		Action action;
		Argument arg;
		String result = null;

		// Checked before the device lookup so that the device manager is never asked to resolve a
		// null item.
		if (dev == null) {
			DLog.d_service(TAG, "actionCommanddevice null");
			return null;
		}

		// Overwrites the shared mDevice; the rest of this method reads the device only through
		// that field.
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		if (mDevice == null) {
			DLog.d_service(TAG, "actionCommand Device null");
			return null;
		}

		// An action name the device does not offer gives null here, so a command the device does
		// not support ends the call without posting anything.
		action = mDevice.getAction(cmd);
		if (action == null) {
			DLog.d_service(TAG, "actionCommand action null");
			return null;
		}

		// Only one input argument can be set by this overload; actions needing more inputs go
		// through the Bundle-based methods below.
		action.setArgumentValue(keyparam, data);

		// The status is fetched only when the post reports failure, which ends the call.
		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		// A missing Result argument gives null, the same as a device or action lookup failure.
		arg = action.getArgument("Result");
		if (arg == null) {
			return null;
		}

		result = arg.getValue();

		return result;
	}

	/**
	 * Runs an action with no inputs and returns one output string. Its failure values differ from
	 * the four-argument overload: null for a null dev, a failed post or a missing Result argument,
	 * "device null" when the device cannot be resolved, and "fail" when the action is missing.
	 * Result is used as the default output, but GetCurrentBrowserURL and GetCurrentBrowserMode
	 * return BrowserURL and BrowserMode instead.
	 */
	private String actionCommand(String cmd, DeviceItem dev) {

		Action action;
		Argument arg;
		String result = null;

		if (dev == null) {
			DLog.d_service(TAG, "actionCommand device null");
			return null;
		}

		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		if (mDevice == null) {
			DLog.d_service(TAG, "actionCommand Device null");
			// Returns a sentinel string instead of null. For example, stopBrowser on a DeviceItem
			// the device manager no longer knows yields "device null".
			return "device null";
		}

		action = mDevice.getAction(cmd);
		if (action == null) {
			// Returns the sentinel "fail" without logging, when the device has no action named
			// cmd.
			return "fail";
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		// Result must exist even for the commands below that return a different argument; without
		// it the method returns null before it reaches their special cases.
		arg = action.getArgument("Result");
		if (arg == null) {
			return null;
		}

		// The comparison ignores case, so "getcurrentbrowserurl" is also routed to BrowserURL. The
		// two checks are independent ifs; at most one can match a given cmd.
		if (cmd.equalsIgnoreCase("GetCurrentBrowserURL")) {
			arg = action.getArgument("BrowserURL");
		}

		if (cmd.equalsIgnoreCase("GetCurrentBrowserMode")) {
			arg = action.getArgument("BrowserMode");
		}

		// If the device has no BrowserURL or BrowserMode argument, arg becomes null here and the
		// method returns null even though Result existed.
		if (arg != null) {
			result = arg.getValue();
		}

		return result;
	}

	/**
	 * Runs any named action with up to six typed inputs and up to six named outputs, all described
	 * by the input bundle. It returns null if dev or inBundle is null, the device cannot be
	 * resolved, the action is missing or its post fails. Otherwise it returns a new Bundle that
	 * echoes the action name and the six result names, holds Result under
	 * BUNDLE_STRING_TV_IVY_RESULT, and holds each requested output under its own argument name.
	 */
	public Bundle doGeneralUPnPAction(Bundle inBundle, DeviceItem dev) {

		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "doGeneralUPnPAction : input device is null");
			return null;
		}
		
		// Unlike most of the fixed TV methods, the device is resolved before inBundle is checked,
		// so a null bundle still overwrites mDevice before the method returns null.
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getDTVInfomation : mDevice is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "doGeneralUPnPAction : inBundle is null");
			return null;
		}

		// The action name comes only from the bundle. It is logged, and if the device has no
		// action of that name the call returns null without posting.
		String customActionName = inBundle.getString("BUNDLE_STRING_GENERAL_UPNP_ACTION");
		DLog.d_service(TAG, "doGeneralUPnPAction : Custom Action is " + customActionName);
		action = mDevice.getAction(customActionName);
		
		if (action == null) {
			DLog.d_service(TAG, "doGeneralUPnPAction : action is null");
			return null;
		}
		
		// Each input slot n is three strings from the bundle: BUNDLE_STRING_INPUT_n_NAME, _TYPE
		// and _VALUE. A key missing from the bundle leaves its slot variable null.
		String strInputName_1 	= null;
		String strInputName_2 	= null;
		String strInputName_3 	= null;
		String strInputName_4 	= null;
		String strInputName_5 	= null;
		String strInputName_6 	= null;
	
		String strInputDataType_1 	= null;
		String strInputDataType_2 	= null;
		String strInputDataType_3 	= null;
		String strInputDataType_4 	= null;
		String strInputDataType_5 	= null;
		String strInputDataType_6 	= null;
		
		String 	strInputValue_1 = null;
		String 	strInputValue_2 = null;
		String 	strInputValue_3 = null;
		String 	strInputValue_4 = null;
		String 	strInputValue_5 = null;
		String 	strInputValue_6 = null;
	
		// Bundle.getString returns null for an absent key, so a caller that fills only slot 1
		// leaves slots 2 to 6 null, and the checks below skip them.
		strInputName_1 = inBundle.getString("BUNDLE_STRING_INPUT_1_NAME");
		strInputName_2 = inBundle.getString("BUNDLE_STRING_INPUT_2_NAME");
		strInputName_3 = inBundle.getString("BUNDLE_STRING_INPUT_3_NAME");
		strInputName_4 = inBundle.getString("BUNDLE_STRING_INPUT_4_NAME");
		strInputName_5 = inBundle.getString("BUNDLE_STRING_INPUT_5_NAME");
		strInputName_6 = inBundle.getString("BUNDLE_STRING_INPUT_6_NAME");
	
		strInputDataType_1 = inBundle.getString("BUNDLE_STRING_INPUT_1_TYPE");
		strInputDataType_2 = inBundle.getString("BUNDLE_STRING_INPUT_2_TYPE");
		strInputDataType_3 = inBundle.getString("BUNDLE_STRING_INPUT_3_TYPE");
		strInputDataType_4 = inBundle.getString("BUNDLE_STRING_INPUT_4_TYPE");
		strInputDataType_5 = inBundle.getString("BUNDLE_STRING_INPUT_5_TYPE");
		strInputDataType_6 = inBundle.getString("BUNDLE_STRING_INPUT_6_TYPE");

		strInputValue_1 = inBundle.getString("BUNDLE_STRING_INPUT_1_VALUE");
		strInputValue_2 = inBundle.getString("BUNDLE_STRING_INPUT_2_VALUE");
		strInputValue_3 = inBundle.getString("BUNDLE_STRING_INPUT_3_VALUE");
		strInputValue_4 = inBundle.getString("BUNDLE_STRING_INPUT_4_VALUE");
		strInputValue_5 = inBundle.getString("BUNDLE_STRING_INPUT_5_VALUE");
		strInputValue_6 = inBundle.getString("BUNDLE_STRING_INPUT_6_VALUE");
		
		// A slot is applied only if its name, type and value are all non-null and non-empty. For
		// example, name "Volume", type "int" and value "" is skipped entirely, and the action
		// keeps whatever value that argument already had.
		if (strInputName_1 != null && strInputName_1.length() > 0
				&& strInputDataType_1 != null && strInputDataType_1.length() > 0
				&&strInputValue_1 != null && strInputValue_1.length() > 0) {

			// Type matching ignores case, so "INT" and "Int" both take this branch. The value is
			// parsed with Integer.parseInt. A non-numeric or out-of-range value such as "12a" or
			// "9999999999" throws NumberFormatException, which nothing here catches, so the action
			// is never posted.
			if (strInputDataType_1.equalsIgnoreCase("int")) {
				action.setArgumentValue(strInputName_1, Integer.parseInt(strInputValue_1));
			} else if (strInputDataType_1.equalsIgnoreCase("string")) {
				action.setArgumentValue(strInputName_1, strInputValue_1);
			}
		}
		
		// Slots are applied strictly in order 1 to 6. If two slots name the same argument, the
		// later slot's setArgumentValue call is the last one made for that name.
		if (strInputName_2 != null && strInputName_2.length() > 0
				&& strInputDataType_2 != null && strInputDataType_2.length() > 0
				&&strInputValue_2 != null && strInputValue_2.length() > 0) {

			if (strInputDataType_2.equalsIgnoreCase("int")) {
				action.setArgumentValue(strInputName_2, Integer.parseInt(strInputValue_2));
			} else if (strInputDataType_2.equalsIgnoreCase("string")) {
				action.setArgumentValue(strInputName_2, strInputValue_2);
			}
		}
		
		// Same three-part rule as slot 1: all three strings must be non-empty, and the type must
		// be int or string.
		if (strInputName_3 != null && strInputName_3.length() > 0
				&& strInputDataType_3 != null && strInputDataType_3.length() > 0
				&&strInputValue_3 != null && strInputValue_3.length() > 0) {

			if (strInputDataType_3.equalsIgnoreCase("int")) {
				action.setArgumentValue(strInputName_3, Integer.parseInt(strInputValue_3));
			} else if (strInputDataType_3.equalsIgnoreCase("string")) {
				action.setArgumentValue(strInputName_3, strInputValue_3);
			}
		}
		
		// Same three-part rule as slot 1; slot 4 is independent of whether slots 1 to 3 were
		// applied.
		if (strInputName_4 != null && strInputName_4.length() > 0
				&& strInputDataType_4 != null && strInputDataType_4.length() > 0
				&&strInputValue_4 != null && strInputValue_4.length() > 0) {

			if (strInputDataType_4.equalsIgnoreCase("int")) {
				action.setArgumentValue(strInputName_4, Integer.parseInt(strInputValue_4));
			} else if (strInputDataType_4.equalsIgnoreCase("string")) {
				action.setArgumentValue(strInputName_4, strInputValue_4);
			}
		}
		
		// Same three-part rule as slot 1; gaps are allowed, for example slots 1 and 5 filled with
		// 2 to 4 empty.
		if (strInputName_5 != null && strInputName_5.length() > 0
				&& strInputDataType_5 != null && strInputDataType_5.length() > 0
				&&strInputValue_5 != null && strInputValue_5.length() > 0) {

			if (strInputDataType_5.equalsIgnoreCase("int")) {
				action.setArgumentValue(strInputName_5, Integer.parseInt(strInputValue_5));
			} else if (strInputDataType_5.equalsIgnoreCase("string")) {
				action.setArgumentValue(strInputName_5, strInputValue_5);
			}
		}
		
		// Last slot read; bundle keys such as BUNDLE_STRING_INPUT_7_NAME are never looked at.
		if (strInputName_6 != null && strInputName_6.length() > 0
				&& strInputDataType_6 != null && strInputDataType_6.length() > 0
				&&strInputValue_6 != null && strInputValue_6.length() > 0) {

			if (strInputDataType_6.equalsIgnoreCase("int")) {
				action.setArgumentValue(strInputName_6, Integer.parseInt(strInputValue_6));
			} else if (strInputDataType_6.equalsIgnoreCase("string")) {
				action.setArgumentValue(strInputName_6, strInputValue_6);
			}
		}

		// The post happens once, after all slots have been set. A failed post returns null.
		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		// The result bundle is built only after the post. Every exit before this point returns
		// null instead of a Bundle.
		b = new Bundle();
		
		// Echoes the action name so that a caller handling several replies can tell which action
		// this one belongs to.
		b.putString("BUNDLE_STRING_GENERAL_UPNP_ACTION", customActionName);
		
		
		String strArgumentName_1 		= null;
		String strArgumentName_2		= null;
		String strArgumentName_3		= null;
		String strArgumentName_4		= null;
		String strArgumentName_5		= null;
		String strArgumentName_6        = null;
		
		// The output names come from the same input bundle as the inputs; absent keys give null.
		strArgumentName_1 				= inBundle.getString("BUNDLE_STRING_RESULT_1_NAME");
		strArgumentName_2 				= inBundle.getString("BUNDLE_STRING_RESULT_2_NAME");
		strArgumentName_3   			= inBundle.getString("BUNDLE_STRING_RESULT_3_NAME");
		strArgumentName_4 				= inBundle.getString("BUNDLE_STRING_RESULT_4_NAME");
		strArgumentName_5 				= inBundle.getString("BUNDLE_STRING_RESULT_5_NAME");
		strArgumentName_6				= inBundle.getString("BUNDLE_STRING_RESULT_6_NAME");
		
		
		// All six names are copied back unconditionally. putString stores a null value as an
		// entry, so unused result slots appear in the reply with null values.
		b.putString("BUNDLE_STRING_RESULT_1_NAME", strArgumentName_1);
		b.putString("BUNDLE_STRING_RESULT_2_NAME", strArgumentName_2);
		b.putString("BUNDLE_STRING_RESULT_3_NAME", strArgumentName_3);
		b.putString("BUNDLE_STRING_RESULT_4_NAME", strArgumentName_4);
		b.putString("BUNDLE_STRING_RESULT_5_NAME", strArgumentName_5);
		b.putString("BUNDLE_STRING_RESULT_6_NAME", strArgumentName_6);

		// Every general action reports Result under the same key as the fixed TV methods. The
		// entry is absent when the action has no Result argument.
		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "doGeneralUPnPAction result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		// Each requested output is stored under its own argument name. For example,
		// BUNDLE_STRING_RESULT_1_NAME = "CurrentVolume" puts the action's CurrentVolume value
		// under the key "CurrentVolume". A name the action does not have adds nothing.
		if (strArgumentName_1 != null && strArgumentName_1.length() > 0) {
			argument = action.getArgument(strArgumentName_1);
			if (argument != null) {
				String result = argument.getValue();
				DLog.d_service(TAG, "[ControlManager] doGeneralUPnPAction strArgumentName_1 : " + strArgumentName_1 + " : " + result);
				b.putString(strArgumentName_1, result);
			}
		}
		
		// If an output name matches one of the echo keys written above, such as
		// "BUNDLE_STRING_GENERAL_UPNP_ACTION", its value replaces that echo, because it is put
		// later.
		if (strArgumentName_2 != null && strArgumentName_2.length() > 0) {
			argument = action.getArgument(strArgumentName_2);
			if (argument != null) {
				String result = argument.getValue();
				DLog.d_service(TAG, "[ControlManager] doGeneralUPnPAction strArgumentName_2 : " + strArgumentName_2 + " : " + result);
				b.putString(strArgumentName_2, result);
			}
		}
		
		// Same lookup as slot 1; an empty name is skipped just like a null one.
		if (strArgumentName_3 != null && strArgumentName_3.length() > 0) {
			argument = action.getArgument(strArgumentName_3);
			if (argument != null) {
				String result = argument.getValue();
				DLog.d_service(TAG, "[ControlManager] doGeneralUPnPAction strArgumentName_3 : " + strArgumentName_3 + " : " + result);
				b.putString(strArgumentName_3, result);
			}
		}
		
		// Same lookup as slot 1; listing the same name in two slots writes the same value twice
		// under one key.
		if (strArgumentName_4 != null && strArgumentName_4.length() > 0) {
			argument = action.getArgument(strArgumentName_4);
			if (argument != null) {
				String result = argument.getValue();
				DLog.d_service(TAG, "[ControlManager] doGeneralUPnPAction strArgumentName_4 : " + strArgumentName_4 + " : " + result);
				b.putString(strArgumentName_4, result);
			}
		}
		
		// Same lookup as slot 1; output slots are independent of which input slots were used.
		if (strArgumentName_5 != null && strArgumentName_5.length() > 0) {
			argument = action.getArgument(strArgumentName_5);
			if (argument != null) {
				String result = argument.getValue();
				DLog.d_service(TAG, "[ControlManager] doGeneralUPnPAction strArgumentName_5 : " + strArgumentName_5 + " : " + result);
				b.putString(strArgumentName_5, result);
			}
		}
		
		// Last output slot; names beyond BUNDLE_STRING_RESULT_6_NAME are never read.
		if (strArgumentName_6 != null && strArgumentName_6.length() > 0) {
			argument = action.getArgument(strArgumentName_6);
			if (argument != null) {
				String result = argument.getValue();
				DLog.d_service(TAG, "[ControlManager] doGeneralUPnPAction strArgumentName_6 : " + strArgumentName_6 + " : " + result);
				b.putString(strArgumentName_6, result);
			}
		}

		// Always non-null here. It contains at least the echoed action name and the six
		// result-name entries.
		return b;
	}
	
	/**
	 * Posts GetDTVInformation with no inputs and returns Result under BUNDLE_STRING_TV_IVY_RESULT
	 * and DTVInformation under BUNDLE_STRING_DTV_INFORMATION. It returns null if dev or inBundle
	 * is null, the device cannot be resolved, the action is missing or its post fails.
	 */
	public Bundle getDTVInfomation(Bundle inBundle, DeviceItem dev) {

		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getDTVInfomation : input device is null");
			return null;
		}
		
		// Resolved before the inBundle check, so a null inBundle still replaces mDevice before
		// returning null.
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getDTVInfomation : mDevice is null");
			return null;
		}
		
		// inBundle is required to be non-null, although this method sets no inputs from it.
		if (inBundle == null) {
			DLog.d_service(TAG, "getDTVInfomation : inBundle is null");
			return null;
		}

		action = mDevice.getAction("GetDTVInformation");
		if (action == null) {
			DLog.d_service(TAG, "getDTVInfomation : action is null");
			return null;
		}

		// A failed post returns null; otherwise the Bundle below is built.
		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		// From here on, the method always returns a Bundle, which is empty if neither output
		// argument exists.
		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDTVInfomation result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		// Both outputs are logged with the same message, so the log does not show which argument a
		// line came from.
		argument = action.getArgument("DTVInformation");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDTVInfomation result : " + result);
			b.putString("BUNDLE_STRING_DTV_INFORMATION", result);
		}

		return b;
	}
	
	/**
	 * Posts DeleteChannelList with AntennaMode and ChannelList taken from the bundle, and returns
	 * only Result. Null comes back under the same four conditions as the other TV methods, but
	 * here inBundle is checked before the device lookup.
	 */
	public Bundle deleteChannelList(Bundle inBundle, DeviceItem dev) {

		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "deleteChannelList : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "deleteChannelList : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "deleteChannelList : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("DeleteChannelList");
		if (action == null) {
			DLog.d_service(TAG, "deleteChannelList : action is null");
			return null;
		}

		// Bundle.getInt returns 0 when BUNDLE_INT_TV_ANTENNA_MODE is absent, so a caller who
		// forgets the key sends AntennaMode 0 rather than getting an error.
		int antenna_mode 			= inBundle.getInt("BUNDLE_INT_TV_ANTENNA_MODE");
		String channelList 			= inBundle.getString("BUNDLE_STRING_TV_CHANNEL_LIST");

		action.setArgumentValue("AntennaMode", antenna_mode);
		action.setArgumentValue("ChannelList", channelList);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "deleteChannelList result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}
	
	/**
	 * Same as deleteChannelList plus a PIN input. The PIN is read from
	 * BUNDLE_STRING_TV_CHANNEL_LIST_PIN, not from the BUNDLE_STRING_TV_PIN key that
	 * setMainTVChannelPIN uses.
	 */
	public Bundle deleteChannelListPIN(Bundle inBundle, DeviceItem dev) {

		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "deleteChannelListPIN : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "deleteChannelListPIN : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "deleteChannelListPIN : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("DeleteChannelListPIN");
		if (action == null) {
			DLog.d_service(TAG, "deleteChannelListPIN : action is null");
			return null;
		}

		int antenna_mode 			= inBundle.getInt("BUNDLE_INT_TV_ANTENNA_MODE");
		String channelList 			= inBundle.getString("BUNDLE_STRING_TV_CHANNEL_LIST");
		// An absent PIN key gives null, which is passed to setArgumentValue as is.
		String pin 					= inBundle.getString("BUNDLE_STRING_TV_CHANNEL_LIST_PIN");

		action.setArgumentValue("AntennaMode", antenna_mode);
		action.setArgumentValue("ChannelList", channelList);
		action.setArgumentValue("PIN", pin);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "deleteChannelListPIN result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}

	/**
	 * Posts SetMainTVSource with ID, UIID and Source from the bundle and returns Result. ID and
	 * UIID are read with getInt, so missing keys send 0.
	 */
	public Bundle setMainTVSource(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "setMainTVSource : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "setMainTVSource : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "setMainTVSource : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("SetMainTVSource");
		if (action == null) {
			DLog.d_service(TAG, "setMainTVSource : action is null");
			return null;
		}
		
		// The ID read here comes from the same bundle key, BUNDLE_INT_TV_ID, that
		// getCurrentExternalSource writes. However, that method stores a string under the key, and
		// getInt does not return it.
		int id 			= inBundle.getInt("BUNDLE_INT_TV_ID");
		int uiid 		= inBundle.getInt("BUNDLE_INT_TV_UIID");
		String source 	= inBundle.getString("BUNDLE_STRING_TV_SOURCE");
		
		action.setArgumentValue("ID", id);
		action.setArgumentValue("UIID", uiid);
		action.setArgumentValue("Source", source);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "setMainTVSource result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}
	
	/**
	 * Posts GetCurrentExternalSource with no inputs and returns Result, CurrentExternalSource and
	 * ID. inBundle must be non-null, but nothing is read from it.
	 */
	public Bundle getCurrentExternalSource(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getCurrentExternalSource : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getCurrentExternalSource : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getCurrentExternalSource : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetCurrentExternalSource");
		if (action == null) {
			DLog.d_service(TAG, "getCurrentExternalSource : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getCurrentExternalSource result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("CurrentExternalSource");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getCurrentExternalSource result : " + result);
			b.putString("BUNDLE_STRING_TV_CURRENT_EXTERNAL_SOURCE", result);
		}
		
		// The ID output is stored with putString under BUNDLE_INT_TV_ID, so callers must read it
		// with getString even though the key name says int.
		argument = action.getArgument("ID");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getCurrentExternalSource result : " + result);
			b.putString("BUNDLE_INT_TV_ID", result);
		}

		return b;
	}
	
	/**
	 * Posts GetSourceList with no inputs and returns Result and SourceList (under
	 * BUNDLE_STRING_TV_SOURCELIST) as raw strings; no parsing happens here.
	 */
	public Bundle getSourceList(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getSourceList : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getSourceList : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getSourceList : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetSourceList");
		if (action == null) {
			DLog.d_service(TAG, "getSourceList : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getSourceList result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("SourceList");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getSourceList result : " + result);
			b.putString("BUNDLE_STRING_TV_SOURCELIST", result);
		}

		return b;
	}
	
	/**
	 * Posts GetCurrentMainTVChannel with no inputs and returns Result and CurrentChannel. The
	 * channel comes back as the device's string, the same type setMainTVChannel sends.
	 */
	public Bundle getCurrentMainTVChannel(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getCurrentMainTVChannel : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getCurrentMainTVChannel : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getCurrentMainTVChannel : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetCurrentMainTVChannel");
		if (action == null) {
			DLog.d_service(TAG, "getCurrentMainTVChannel : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getCurrentMainTVChannel result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("CurrentChannel");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getCurrentMainTVChannel result : " + result);
			b.putString("BUNDLE_STRING_TV_CURRENT_CHANNEL", result);
		}

		return b;
	}
	
	/**
	 * Posts SetMainTVChannel with ChannelListType, SatelliteID and Channel and returns Result. The
	 * three inputs are set before the single post, so their order does not matter to the request.
	 */
	public Bundle setMainTVChannel(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "setMainTVChannel : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "setMainTVChannel : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "setMainTVChannel : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("SetMainTVChannel");
		if (action == null) {
			DLog.d_service(TAG, "setMainTVChannel : action is null");
			return null;
		}
		
		// A missing satellite key sends SatelliteID 0, and missing string keys send null.
		int satellite_id 				= inBundle.getInt("BUNDLE_INT_TV_SATELLITE_ID");
		String channel_list_type 		= inBundle.getString("BUNDLE_STRING_TV_CHANNEL_LIST_TYPE");
		String channel 					= inBundle.getString("BUNDLE_STRING_TV_CHANNEL");
		
		action.setArgumentValue("ChannelListType", channel_list_type);
		action.setArgumentValue("SatelliteID", satellite_id);
		action.setArgumentValue("Channel", channel);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "setMainTVChannel result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}
	
	/**
	 * Same as setMainTVChannel plus a PIN, read here from BUNDLE_STRING_TV_PIN. The log tag inside
	 * says setMainTVChannel, so log lines from both methods look alike.
	 */
	public Bundle setMainTVChannelPIN(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "setMainTVChannelPIN : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "setMainTVChannelPIN : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "setMainTVChannelPIN : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("SetMainTVChannelPIN");
		if (action == null) {
			DLog.d_service(TAG, "setMainTVChannelPIN : action is null");
			return null;
		}
		
		int satellite_id 				= inBundle.getInt("BUNDLE_INT_TV_SATELLITE_ID");
		String channel_list_type 		= inBundle.getString("BUNDLE_STRING_TV_CHANNEL_LIST_TYPE");
		String channel 					= inBundle.getString("BUNDLE_STRING_TV_CHANNEL");
		String pin 						= inBundle.getString("BUNDLE_STRING_TV_PIN");
		
		action.setArgumentValue("ChannelListType", channel_list_type);
		action.setArgumentValue("SatelliteID", satellite_id);
		action.setArgumentValue("Channel", channel);
		action.setArgumentValue("PIN", pin);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "setMainTVChannel result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}
	
	/**
	 * Posts GetDetailChannelInformation for one channel on one antenna mode and returns Result and
	 * DetailChannelInformation. The channel is a string from BUNDLE_STRING_TV_CHANNEL.
	 */
	public Bundle getDetailChannelInformation(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getDetailChannelInformation : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getDetailChannelInformation : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getDetailChannelInformation : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetDetailChannelInformation");
		if (action == null) {
			DLog.d_service(TAG, "getDetailChannelInformation : action is null");
			return null;
		}

		int antenna_mode 			= inBundle.getInt("BUNDLE_INT_TV_ANTENNA_MODE");
		String channel 				= inBundle.getString("BUNDLE_STRING_TV_CHANNEL");

		action.setArgumentValue("AntennaMode", antenna_mode);
		action.setArgumentValue("Channel", channel);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDetailChannelInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("DetailChannelInformation");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDetailChannelInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_DETAIL_CHANNEL_INFORMATION", result);
		}

		return b;
	}
	
	/**
	 * Posts GetChannelListURL with no inputs and returns six outputs. Every output is stored as a
	 * string, including ChannelListVersion and SatelliteID, which go under keys that start with
	 * BUNDLE_INT.
	 */
	public Bundle getChannelListURL(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getChannelListURL : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getChannelListURL : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getChannelListURL : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetChannelListURL");
		if (action == null) {
			DLog.d_service(TAG, "getChannelListURL : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getChannelListURL result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		// Stored with putString, so a caller must use getString on
		// BUNDLE_INT_TV_CHANNEL_LIST_VERSION.
		argument = action.getArgument("ChannelListVersion");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getChannelListURL result : " + result);
			b.putString("BUNDLE_INT_TV_CHANNEL_LIST_VERSION", result);
		}
		
		argument = action.getArgument("SupportChannelList");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getChannelListURL result : " + result);
			b.putString("BUNDLE_STRING_TV_SUPPORT_CHANNEL_LIST", result);
		}
		
		argument = action.getArgument("ChannelListURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getChannelListURL result : " + result);
			b.putString("BUNDLE_STRING_TV_CHANNEL_LIST_URL", result);
		}
		
		// The returned ChannelListType and SatelliteID use the same keys that setMainTVChannel
		// reads. SatelliteID is a string here, but setMainTVChannel reads it with getInt.
		argument = action.getArgument("ChannelListType");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getChannelListURL result : " + result);
			b.putString("BUNDLE_STRING_TV_CHANNEL_LIST_TYPE", result);
		}
		
		argument = action.getArgument("SatelliteID");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getChannelListURL result : " + result);
			b.putString("BUNDLE_INT_TV_SATELLITE_ID", result);
		}

		return b;
	}
	
	/**
	 * Posts GetAllProgramInformationURL for an antenna mode and channel and returns Result and the
	 * URL string under BUNDLE_STRING_TV_ALL_PROGRAM_INFORMATION_URL.
	 */
	public Bundle getAllProgramInformationURL(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getAllProgramInformationURL : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getAllProgramInformationURL : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getAllProgramInformationURL : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetAllProgramInformationURL");
		if (action == null) {
			DLog.d_service(TAG, "getAllProgramInformationURL : action is null");
			return null;
		}

		int antenna_mode 			= inBundle.getInt("BUNDLE_INT_TV_ANTENNA_MODE");
		String channel 				= inBundle.getString("BUNDLE_STRING_TV_CHANNEL");

		action.setArgumentValue("AntennaMode", antenna_mode);
		action.setArgumentValue("Channel", channel);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getAllProgramInformationURL result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("AllProgramInformationURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getAllProgramInformationURL result : " + result);
			b.putString("BUNDLE_STRING_TV_ALL_PROGRAM_INFORMATION_URL", result);
		}

		return b;
	}
	
	/**
	 * Posts GetCurrentProgramInformationURL with no inputs. The CurrentProgInfoURL output goes
	 * under the key BUNDLE_STRING_TV_CURRENTL_PROGRAM_INFORMATION_URL, spelled exactly as here,
	 * which a reader must match.
	 */
	public Bundle getCurrentProgramInformationURL(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getCurrentProgramInformationURL : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getCurrentProgramInformationURL : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getCurrentProgramInformationURL : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetCurrentProgramInformationURL");
		if (action == null) {
			DLog.d_service(TAG, "getCurrentProgramInformationURL : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getCurrentProgramInformationURL result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("CurrentProgInfoURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getCurrentProgramInformationURL result : " + result);
			b.putString("BUNDLE_STRING_TV_CURRENTL_PROGRAM_INFORMATION_URL", result);
		}

		return b;
	}

	
	/**
	 * Posts GetDetailProgramInformation for one programme, identified by antenna mode, channel and
	 * a start time, and returns Result and DetailProgramInformation.
	 */
	public Bundle getDetailProgramInformation(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getDetailProgramInformation : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getDetailProgramInformation : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getDetailProgramInformation : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetDetailProgramInformation");
		if (action == null) {
			DLog.d_service(TAG, "getDetailProgramInformation : action is null");
			return null;
		}

		int antenna_mode 			= inBundle.getInt("BUNDLE_INT_TV_ANTENNA_MODE");
		String channel 				= inBundle.getString("BUNDLE_STRING_TV_CHANNEL");
		// The start time is passed as the string found under BUNDLE_STRING_TV_ALL_START_TIME,
		// without any parsing or format check.
		String start_time 			= inBundle.getString("BUNDLE_STRING_TV_ALL_START_TIME");

		action.setArgumentValue("AntennaMode", antenna_mode);
		action.setArgumentValue("Channel", channel);
		action.setArgumentValue("StartTime", start_time);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDetailProgramInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("DetailProgramInformation");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDetailProgramInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_DETAIL_PROGRAM_INFORMATION", result);
		}

		return b;
	}
	
	/**
	 * Posts GetScheduleListURL with no inputs and returns Result and ScheduleListURL. Its log
	 * lines carry the getDetailProgramInformation label.
	 */
	public Bundle getScheduleListURL(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getScheduleListURL : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getScheduleListURL : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getScheduleListURL : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetScheduleListURL");
		if (action == null) {
			DLog.d_service(TAG, "getScheduleListURL : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDetailProgramInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("ScheduleListURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getDetailProgramInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_SCHEDULE_LIST_URL", result);
		}

		return b;
	}
	
	/**
	 * Posts AddSchedule with ReservationType and RemindInfo and returns Result plus the two
	 * outputs named ConfilctRemindInfo and ConfilctRemindInfoURL. The argument names are looked up
	 * exactly as spelled here.
	 */
	public Bundle addSchedule(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "addSchedule : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "addSchedule : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "addSchedule : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("AddSchedule");
		if (action == null) {
			DLog.d_service(TAG, "addSchedule : action is null");
			return null;
		}
		
		String reservation_type 			= inBundle.getString("BUNDLE_STRING_TV_RESERVATION_TYPE");
		String remind_info 					= inBundle.getString("BUNDLE_STRING_TV_REMIND_INFORMATION");
		
		action.setArgumentValue("ReservationType", reservation_type);
		action.setArgumentValue("RemindInfo", remind_info);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "addSchedule result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		// Stored under BUNDLE_STRING_TV_CONFLICT_REMIND_INFORMATION. The entry appears only if the
		// action defines this argument.
		argument = action.getArgument("ConfilctRemindInfo");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "addSchedule result : " + result);
			b.putString("BUNDLE_STRING_TV_CONFLICT_REMIND_INFORMATION", result);
		}
		
		argument = action.getArgument("ConfilctRemindInfoURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "addSchedule result : " + result);
			b.putString("BUNDLE_STRING_TV_CONFLICT_REMIND_INFORMATION_URL", result);
		}

		return b;
	}
	
	/**
	 * Takes the same two inputs and returns the same three outputs as addSchedule, through the
	 * ChangeSchedule action, so one reply handler can serve both.
	 */
	public Bundle changeSchedule(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "changeSchedule : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "changeSchedule : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "changeSchedule : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("ChangeSchedule");
		if (action == null) {
			DLog.d_service(TAG, "changeSchedule : action is null");
			return null;
		}
		
		String reservation_type 			= inBundle.getString("BUNDLE_STRING_TV_RESERVATION_TYPE");
		String remind_info 					= inBundle.getString("BUNDLE_STRING_TV_REMIND_INFORMATION");
		
		action.setArgumentValue("ReservationType", reservation_type);
		action.setArgumentValue("RemindInfo", remind_info);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "changeSchedule result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("ConfilctRemindInfo");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "changeSchedule result : " + result);
			b.putString("BUNDLE_STRING_TV_CONFLICT_REMIND_INFORMATION", result);
		}
		
		argument = action.getArgument("ConfilctRemindInfoURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "changeSchedule result : " + result);
			b.putString("BUNDLE_STRING_TV_CONFLICT_REMIND_INFORMATION_URL", result);
		}

		return b;
	}
	
	/**
	 * Posts DeleteSchedule with the UID from BUNDLE_STRING_TV_UID and returns Result. An absent
	 * UID key sends null.
	 */
	public Bundle deleteSchedule(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "deleteSchedule : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "deleteSchedule : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "deleteSchedule : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("DeleteSchedule");
		if (action == null) {
			DLog.d_service(TAG, "deleteSchedule : action is null");
			return null;
		}
		
		String UID 			= inBundle.getString("BUNDLE_STRING_TV_UID");
		
		action.setArgumentValue("UID", UID);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "deleteSchedule result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}
	
	/**
	 * Posts SetAntennaMode with the int from BUNDLE_INT_TV_ANTENNA_MODE and returns Result. A
	 * missing key sends 0.
	 */
	public Bundle setAntennaMode(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "setAntennaMode : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "setAntennaMode : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "setAntennaMode : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("SetAntennaMode");
		if (action == null) {
			DLog.d_service(TAG, "setAntennaMode : action is null");
			return null;
		}
		
		int antenna_mode 			= inBundle.getInt("BUNDLE_INT_TV_ANTENNA_MODE");
		action.setArgumentValue("AntennaMode", antenna_mode);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "setAntennaMode result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}
	
	/**
	 * Posts GetAVOffStatus with no inputs and returns Result and AVOffStatus under
	 * BUNDLE_STRING_TV_AV_OFF_STATUS.
	 */
	public Bundle getAVOffStatus(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getAVOffStatus : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getAVOffStatus : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getAVOffStatus : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetAVOffStatus");
		if (action == null) {
			DLog.d_service(TAG, "getAVOffStatus : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getAVOffStatus result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("AVOffStatus");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getAVOffStatus result : " + result);
			b.putString("BUNDLE_STRING_TV_AV_OFF_STATUS", result);
		}

		return b;
	}
	
	/**
	 * Posts SetAVOff with the string from BUNDLE_STRING_TV_AV_OFF and returns Result. The value is
	 * passed through without checks.
	 */
	public Bundle setAVOff(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "setAVOff : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "setAVOff : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "setAVOff : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("SetAVOff");
		if (action == null) {
			DLog.d_service(TAG, "setAVOff : action is null");
			return null;
		}
		
		String av_off 			= inBundle.getString("BUNDLE_STRING_TV_AV_OFF");
		
		action.setArgumentValue("AVOff", av_off);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "setAVOff result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}
	
	/**
	 * Posts GetBannerInformation with no inputs and returns Result and BannerInformation as an
	 * unparsed string.
	 */
	public Bundle getBannerInformation(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "getBannerInformation : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "getBannerInformation : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "getBannerInformation : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("GetBannerInformation");
		if (action == null) {
			DLog.d_service(TAG, "getBannerInformation : action is null");
			return null;
		}

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getBannerInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("BannerInformation");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "getBannerInformation result : " + result);
			b.putString("BUNDLE_STRING_TV_BANNER_INFORMATION", result);
		}

		return b;
	}
	
	/**
	 * Posts StartCloneView with ForcedFlag and returns Result and CloneViewURL under
	 * BUNDLE_STRING_TV_CLONE_VIEW_URL.
	 */
	public Bundle startCloneView(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "startCloneView : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "startCloneView : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "startCloneView : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("StartCloneView");
		if (action == null) {
			DLog.d_service(TAG, "startCloneView : action is null");
			return null;
		}
		
		String forced_flag			= inBundle.getString("BUNDLE_STRING_TV_FORCED_FLAG");
		
		action.setArgumentValue("ForcedFlag", forced_flag);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "startCloneView result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("CloneViewURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "startCloneView result : " + result);
			b.putString("BUNDLE_STRING_TV_CLONE_VIEW_URL", result);
		}

		return b;
	}
	
	/**
	 * Posts StartExtSourceView with Source and ID and returns Result, ExtSourceViewURL and a
	 * ForcedFlag output. The ForcedFlag output is written under the same key,
	 * BUNDLE_STRING_TV_FORCED_FLAG, that startCloneView and startSecondTVView read as an input.
	 */
	public Bundle startExtSourceView(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "startExtSourceView : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "startExtSourceView : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "startExtSourceView : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("StartExtSourceView");
		if (action == null) {
			DLog.d_service(TAG, "startExtSourceView : action is null");
			return null;
		}
		
		String source			= inBundle.getString("BUNDLE_STRING_TV_SOURCE");
		// ID is read with getInt, so a missing key sends 0.
		int id 					= inBundle.getInt("BUNDLE_INT_TV_ID");
		
		action.setArgumentValue("Source", source);
		action.setArgumentValue("ID", id);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "startExtSourceView result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("ForcedFlag");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "startExtSourceView result : " + result);
			b.putString("BUNDLE_STRING_TV_FORCED_FLAG", result);
		}
		
		argument = action.getArgument("ExtSourceViewURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "startExtSourceView result : " + result);
			b.putString("BUNDLE_STRING_TV_EXTERNAL_SOURCE_VIEW_URL", result);
		}

		return b;
	}
	
	/**
	 * Posts an action named startSecondTVView, the exact string passed to getAction below, with
	 * five inputs. It returns Result and SecondTVURL under BUNDLE_STRING_TV_SECOND_TV_URL.
	 */
	public Bundle startSecondTVView(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "startSecondTVView : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "startSecondTVView : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "startSecondTVView : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("startSecondTVView");
		if (action == null) {
			DLog.d_service(TAG, "startSecondTVView : action is null");
			return null;
		}
		
		// Antenna mode and satellite id are read with getInt and default to 0; channel list type,
		// channel and forced flag default to null.
		int antenna_mode 			= inBundle.getInt("BUNDLE_INT_TV_ANTENNA_MODE");
		String channel_list_type 	= inBundle.getString("BUNDLE_STRING_TV_CHANNEL_LIST_TYPE");
		int satellite_id 			= inBundle.getInt("BUNDLE_INT_TV_SATELLITE_ID");
		String channel 				= inBundle.getString("BUNDLE_STRING_TV_CHANNEL");
		String forced_flag 			= inBundle.getString("BUNDLE_STRING_TV_FORCED_FLAG");

		action.setArgumentValue("AntennaMode", antenna_mode);
		action.setArgumentValue("ChannelListType", channel_list_type);
		action.setArgumentValue("SatelliteID", satellite_id);
		action.setArgumentValue("Channel", channel);
		action.setArgumentValue("ForcedFlag", forced_flag);

		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "startSecondTVView result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}
		
		argument = action.getArgument("SecondTVURL");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "startSecondTVView result : " + result);
			b.putString("BUNDLE_STRING_TV_SECOND_TV_URL", result);
		}

		return b;
	}
	
	/**
	 * Posts StopView with the URL string from BUNDLE_STRING_TV_VIEW_URL and returns Result. The
	 * URL is passed through unchanged, with no check against URLs returned earlier.
	 */
	public Bundle stopView(Bundle inBundle, DeviceItem dev) {
		Action action;
		Argument argument;
		Bundle b = null;
		
		if (dev == null) {
			DLog.d_service(TAG, "stopView : input device is null");
			return null;
		}
		
		if (inBundle == null) {
			DLog.d_service(TAG, "stopView : inBundle is null");
			return null;
		}
		
		mDevice = ServiceManager.getDeviceManager().getDevice(dev);
		
		if (mDevice == null) {
			DLog.d_service(TAG, "stopView : mDevice is null");
			return null;
		}
		
		action = mDevice.getAction("StopView");
		if (action == null) {
			DLog.d_service(TAG, "stopView : action is null");
			return null;
		}
		
		String view_url 			= inBundle.getString("BUNDLE_STRING_TV_VIEW_URL");
		
		action.setArgumentValue("ViewURL", view_url);
		
		if (!action.postControlAction()) {
			UPnPStatus upnpStatus = action.getControlStatus();

			if (upnpStatus.getCode() == 410) {
			}
			return null;
		}

		b = new Bundle();

		argument = action.getArgument("Result");
		if (argument != null) {
			String result = argument.getValue();
			DLog.d_service(TAG, "stopView result : " + result);
			b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
		}

		return b;
	}

	/**
	 * Registered only by startControl. Each of the five known events is logged, Wi-Fi on and off
	 * at debug level and the access-point and airplane-mode changes at warning level. Any other
	 * event is ignored without a log line, and no state in this class changes for any event.
	 */
	private ISystemEventListener mSystemEventListener = new ISystemEventListener() {
		public void eventNotifyReceived(String event, Bundle bundle) {
			// The event strings are compared with exact, case-sensitive equals. A null event would
			// throw a NullPointerException here, because the comparison is called on the event
			// itself.
			if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_DISABLED")) {
				DLog.d_service(TAG, "[Event] received by ServiceManager: " + event);
			} else if (event.equals("com.sec.android.allshare.event.EVENT_WIFI_ENABLED")) {
				DLog.d_service(TAG, "[Event] received by ServiceManager: " + event);
			} else if (event.equals("com.sec.android.allshare.event.EVENT_AP_CHANGED")) {
				DLog.w_service(TAG, "[Event] received by ServiceManager: " + event);
			} else if (event.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_OFF")) {// AirPlane Mode turned off
				DLog.w_service(TAG, "[Event] received by ServiceManager: " + event);
			} else if (event.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_ON")) {// AirPlane Mode turned on
				DLog.w_service(TAG, "[Event] received by ServiceManager: " + event);
			}
		}
	};
}
