/*
 * Turns a discovered UPnP Device into a flat record for the framework. The constructor copies
 * identity and network fields, resolves relative icon URLs against the host and port of the
 * description URL, and turns the capability string into boolean feature flags, a year and a screen
 * resolution.
 * The device kind in mDeviceType keeps the major type in the top four bits (MAJOR_TYPE_MASK) and
 * optional subtype bits in the lower twelve. setDeviceType, setDeviceSubType and
 * isSupportableDevice maintain and test that layout. Two items are equal when their IDs match, and
 * compareTo ranks only by whether the device address is local.
 */
package com.sec.android.allshare.framework;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.stack.upnp.http.HTTP;
import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.stack.upnp.upnp.Icon;
import com.sec.android.allshare.stack.upnp.upnp.IconList;
import com.sec.android.allshare.stack.upnp.util.NetworkUtils;
import com.sec.android.allshare.stack.util.DLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceItem implements Comparable<DeviceItem> {
    private static final String TAG = "DeviceItem";

    /**
     * Selects the major device kind, while the lower 12 bits carry subtype flags; for example
     * 0x1212 & 0xF000 gives 0x1000.
     */
    private static final int MAJOR_TYPE_MASK = 0xF000;

    public static final int DEVICE_ETC = 0x0;

    public static final int DEVICE_DMR = 0x1000;
    public static final int DEVICE_DMR_IMAGE = 0x1100;
    public static final int DEVICE_DMR_AV = 0x1200;

    public static final int DEVICE_DMPR = 0x4000;

    public static final int DEVICE_DMS = 0x2000;
    public static final int DEVICE_DMS_RECEIVER = 0x2100;
    public static final int DEVICE_DMS_PROVIDER = 0x2200;

    public static final int DEVICE_TVCONTROLLER = 0x3000;

    public static final int DEVICE_PMR = 0x7000;

    public static final int DEVICE_RCR = 0x5000;

    public static final int DEVICE_FILE_RECEIVER = 0x6000;

    public static final int DEVICE_KIES_DEVICE = 0x8000;

    /**
     * Playlist values build on the AV or image subtypes: 0x1212 is 0x1210 plus bit 0x0002. A check
     * through isSupportableDevice therefore needs all of those bits set.
     */
    public static final int DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER = 0x1212;
    public static final int DEVICE_DMR_AV_VIDEO_PLAYLISTPLAYER = 0x1224;
    public static final int DEVICE_DMR_IMAGE_PLAYLISTPLAYER = 0x1101;

    public static final int DEVICE_DMR_AV_SUPPORT_AUDIO = 0x1210;
    public static final int DEVICE_DMR_AV_SUPPORT_VIDEO = 0x1220;

    // *********************************************
    // Device variables
    private String mFriendlyName;
    private String mID = "";
    private String mUdn;
    /**
     * Full type word including subtype bits; getDeviceType exposes only the major part.
     */
    private int mDeviceType = DEVICE_ETC;
    private ArrayList<Bundle> mIconList = new ArrayList<Bundle>();
    /**
     * Stays null unless an icon listed as exactly 120x120, depth 24, with a png mime type is
     * found.
     */
    private String mFirstIcon = null;
    private String mModelName;
    private String mASFVersion;
    private String mProductType;
    private String mPortNumber;
    private String mCompany;
    private String mModelNo;
    private String mDeviceIP;
    /**
     * -1 means either an empty capability string or no Y-number found in it.
     */
    private int mSamsungDTVManufactureYear = -1;
    /**
     * Both stay 0 unless the capability string carries a resolution that parses.
     */
    private int mTvWidth, mTvHeight;
    private String mDeviceID;

    private String mBoundInterfaceName = "";
    private boolean mIgnoreNotification = false;
    private String mDescriptionUrl = null;

    // *********************************************
    // Samsung TV Feature
    private boolean mSamsungTV = false;
    private boolean mWebContentSupport = false;
    private boolean mZoomable = false;
    private boolean mRotatable = false;
    private boolean mMovable = false;
    private boolean mSearchFlag = false;
    private boolean mHasTVController = false;
    private boolean mControlSupport = false;
    private boolean mSeekable = false;
    private boolean mNavigateInPause = false;
    private boolean mAutoSlideshowModeSupport = false;
    private String mDeviceStringType;

    public DeviceItem(Device dev) {
        if (dev != null) {

            mFriendlyName = dev.getFriendlyName();
            mUdn = dev.getUDN();
            mModelName = dev.getModelName();

            // A model name containing this player string marks the device to ignore notifications
            // and to support web content, whatever its capabilities. The device must report a
            // non-null model name, since contains is called on it directly.
            if (mModelName.contains("Windows Media Player")) {
                mIgnoreNotification = true;
                mWebContentSupport = true;
            }

            mCompany = dev.getManufacture();
            mModelNo = dev.getModelNumber();
            mBoundInterfaceName = dev.getBoundInterfaceName();
            mID = dev.getID();

            try {
                // Host part of the description URL. On a malformed location the IP becomes an
                // empty string rather than null.
                mDeviceIP = new URI(dev.getLocation()).getHost();
            } catch (Exception e) {
                mDeviceIP = "";
                DLog.w_stack(TAG, "DeviceItem mDeviceIP Exception", e);
            }

            mDescriptionUrl = dev.getLocation();

            String urlBase = "";

            if (mDescriptionUrl != null && !mDescriptionUrl.isEmpty()) {
                urlBase = "http://" + HTTP.getHost(mDescriptionUrl) + ":" + HTTP.getPort(mDescriptionUrl) + "/";
            }

            IconList iconList = dev.getIconList();
            Icon icon = null;
            String resolvedIconUrl = "";
            for (int i = 0; i < iconList.size(); i++) {
                icon = iconList.getIcon(i);
                if (icon == null) {
                    continue;
                }

                String iconUrl = icon.getURL();

                if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
                    resolvedIconUrl = iconUrl;
                } else if (iconUrl.startsWith("/")) {
                    resolvedIconUrl = urlBase + iconUrl.substring(1);
                } else {
                    resolvedIconUrl = urlBase + iconUrl;
                }

                if (mFirstIcon == null) {
                    // The attributes are compared as strings, so values such as 0120 don't match.
                    // Only the first qualifying icon is kept here, but every icon still goes into
                    // mIconList.
                    if (icon.getWidth().contentEquals("120") && icon.getHeight().contentEquals("120")
                            && icon.getDepth().contentEquals("24") && icon.getMimeType().contains("png")) {
                        mFirstIcon = resolvedIconUrl;
                    }
                }

                Bundle b = new Bundle();
                b.putParcelable("ICON_URI", Uri.parse(resolvedIconUrl));
                // A non-numeric attribute is stored as -1 by getIntegerFromString.
                b.putInt("ICON_DEPTH", getIntegerFromString(icon.getDepth()));
                b.putInt("ICON_WIDTH", getIntegerFromString(icon.getWidth()));
                b.putInt("ICON_HEIGHT", getIntegerFromString(icon.getHeight()));
                b.putString("ICON_MIMETYPE", icon.getMimeType());

                mIconList.add(b);
            }

            // mSamsungTV is set when the lowercased manufacturer contains the checked vendor word
            // and either that string or the model description contains tv.
            String manufacturer = dev.getManufacture();
            String productCap, secProductCap;

            if (true == manufacturer.toLowerCase().contains("samsung")) {
                if (true == manufacturer.toLowerCase().contains("tv")) {
                    mSamsungTV = true;
                } else {
                    String modelDescription = dev.getModelDescription();
                    if (true == modelDescription.toLowerCase().contains("tv")) {
                        mSamsungTV = true;
                    }
                }
            }

            // Each feature flag comes from a case-insensitive substring test on the capability
            // string, so token order and separators don't matter. An empty string leaves all flags
            // false.
            productCap = dev.getSECProductCapability();
            if (true == productCap.toLowerCase(Locale.ENGLISH).contains("weburiplayable")) {
                mWebContentSupport = true;
            }

            if (true == productCap.toLowerCase(Locale.ENGLISH).contains("imagezoom")) {
                mZoomable = true;
            }

            if (true == productCap.toLowerCase(Locale.ENGLISH).contains("imagerotate")) {
                mRotatable = true;
            }

            if (true == productCap.toLowerCase(Locale.ENGLISH).contains("imagemove")) {
                mMovable = true;
            }

            if (true == productCap.toLowerCase().contains("seektrack_nr")) {
                mSeekable = true;
            }

            if (true == productCap.toLowerCase(Locale.ENGLISH).contains("navigateinpause")) {
                mNavigateInPause = true;
            }

            secProductCap = productCap;

            // Skipping the parse for an empty string leaves the year at -1.
            if (secProductCap.length() != 0) {
                mSamsungDTVManufactureYear = getSamsungDTVYear(secProductCap);
            }

            mProductType = dev.getASFProductType();

            String deviceType = dev.getDeviceType();

            // Control support needs both a product type and a MainTV device type. The same
            // substring makes setDeviceType pick DEVICE_TVCONTROLLER, unless an earlier pattern
            // matches first.
            if (mProductType != null && deviceType.contains("MainTV")) {
                mControlSupport = true;
                mHasTVController = true;
            }

            // Only the major type is set here; subtype bits are added later through
            // setDeviceSubType.
            setDeviceType(deviceType);

            mDeviceStringType = dev.getDeviceType();

            int nStartIndex = 0;
            int nMiddleIndex = 0;
            int nEndIndex = 0;

            mDeviceID = dev.getSECDeviceID();

            // Expects text such as Resolution:1920X1080, where the offset 11 skips the Resolution:
            // label. Width is the text up to the next X and height the text from there to the
            // next comma, giving 1920 and 1080 in that example.
            if (true == productCap.toLowerCase(Locale.ENGLISH).contains("resolution")) {
                int nResolutionIndex = productCap.indexOf("Resolution:");
                nStartIndex = nResolutionIndex + 11;
                nMiddleIndex = productCap.indexOf("X", nStartIndex);
                nEndIndex = productCap.indexOf(",", nMiddleIndex);

                // These checks require an X after the start of the number and a comma after that
                // X; otherwise width and height stay 0.
                if (nResolutionIndex < 0 || nStartIndex <= 0 || nMiddleIndex <= 0 || nEndIndex <= 0
                        || nMiddleIndex < nStartIndex || nEndIndex <= nMiddleIndex) {
                    return;
                }

                try {
                    mTvWidth = Integer.parseInt(productCap.substring(nStartIndex, nMiddleIndex));
                    mTvHeight = Integer.parseInt(productCap.substring(nMiddleIndex + 1, nEndIndex));
                } catch (NumberFormatException e) {
                    DLog.w_stack(TAG, "DeviceItem resolution Exception", e);
                    return;
                }
            }
        }
    }

    /**
     * Returns -1 for null, empty or non-numeric text, or for a value outside int range.
     */
    private int getIntegerFromString(String number) {
        int num = -1;
        try {
            num = Integer.parseInt(number);
        } catch (Exception e) {

        }
        return num;
    }

    /**
     * Finds every Y followed by digits in the uppercased text and returns the largest number, so
     * Y2011,Y2013 gives 2013. Lowercase y matches as well, and the result is -1 when there is no
     * match.
     */
    private int getSamsungDTVYear(String secProductCap) {
        if (secProductCap.length() == 0) {
            return -1;
        }

        int max = -1;
        String pattenStr = "((Y)([0-9]+))";
        String s = secProductCap.toUpperCase();
        Pattern patt = Pattern.compile(pattenStr);
        int year = -1;
        Matcher match = patt.matcher(s);

        while (match.find()) {
            year = -1;
            try {
                // A digit run too long for int fails to parse and leaves -1, which Math.max then
                // ignores.
                String yearStr = match.group().replace("Y", "");
                year = Integer.parseInt(yearStr);
            } catch (Exception e) {

            }

            max = Math.max(max, year);
        }

        return max;
    }

    /**
     * The first matching substring wins, so the order matters: a type string containing both
     * MediaRenderer and MainTV becomes DEVICE_DMR.
     */
    private void setDeviceType(String deviceType) {
        if (deviceType == null)
            mDeviceType = DEVICE_ETC;
        else if (deviceType.contains("MediaRenderer"))
            mDeviceType = DEVICE_DMR;
        else if (deviceType.contains("MediaServer"))
            mDeviceType = DEVICE_DMS;
        else if (deviceType.contains("MediaPrinter"))
            mDeviceType = DEVICE_DMPR;
        else if (deviceType.contains("Personal"))
            mDeviceType = DEVICE_PMR;
        else if (deviceType.contains("MainTV"))
            mDeviceType = DEVICE_TVCONTROLLER;
        else if (deviceType.contains("FileTransferServer"))
            mDeviceType = DEVICE_FILE_RECEIVER;
        else if (deviceType.contains("RemoteControlReceiver"))
            mDeviceType = DEVICE_RCR;
        else if (deviceType.contains("SyncServer"))
            mDeviceType = DEVICE_KIES_DEVICE;
        else
            mDeviceType = DEVICE_ETC;

    }

    /**
     * Lists every single type or subtype value that setDeviceType(int) and setDeviceSubType
     * accept. Combined bit patterns not listed here, such as 0x1230, return false.
     */
    private boolean isValidDevice(int device) {
        switch (device) {
            case DEVICE_DMR:
            case DEVICE_DMR_AV:
            case DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER:
            case DEVICE_DMR_AV_VIDEO_PLAYLISTPLAYER:
            case DEVICE_DMR_IMAGE:
            case DEVICE_DMR_IMAGE_PLAYLISTPLAYER:

            case DEVICE_DMPR:

            case DEVICE_DMS:
            case DEVICE_DMS_PROVIDER:
            case DEVICE_DMS_RECEIVER:

            case DEVICE_DMR_AV_SUPPORT_AUDIO:
            case DEVICE_DMR_AV_SUPPORT_VIDEO:

            case DEVICE_TVCONTROLLER:

            case DEVICE_RCR:

            case DEVICE_PMR:

            case DEVICE_FILE_RECEIVER:

            case DEVICE_KIES_DEVICE:
                return true;

            default:
                return false;
        }
    }

    public void setDeviceType(int deviceType) {
        if (isValidDevice(deviceType)) {
            // Subtype bits are dropped, so passing 0x1212 stores 0x1000.
            mDeviceType = deviceType & MAJOR_TYPE_MASK;
        } else {
            mDeviceType = DEVICE_ETC;
        }
    }

    /**
     * Zero, or a value with a different major type, replaces the whole word without validation. A
     * valid value with the same major type is ORed in, so 0x1000 then 0x1210 then 0x1220 yields
     * 0x1230. An invalid value with the same major type is ignored.
     */
    public void setDeviceSubType(int deviceSubType) {
        // Add device type
        if (deviceSubType == 0 || (deviceSubType & MAJOR_TYPE_MASK) != (mDeviceType & MAJOR_TYPE_MASK)) {
            mDeviceType = deviceSubType;
        } else {
            if (isValidDevice(deviceSubType)) {
                mDeviceType = mDeviceType | deviceSubType;
            }
        }
    }

    /**
     * True when subType has this device's major type and all of its bits are set in mDeviceType.
     * With 0x1230 stored, 0x1210 and 0x1220 pass but 0x1212 fails, because 0x1230 & 0x1212 is
     * 0x1210.
     */
    public boolean isSupportableDevice(int subType) {
        int majorType = getDeviceType();
        int type = getMajorType(subType);
        return ((majorType == type) && ((mDeviceType & subType) == subType));
    }

    private int getMajorType(int flag) {
        return flag & MAJOR_TYPE_MASK;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getUdn() {
        return mUdn;
    }

    public int getDeviceType() {
        return getMajorType(mDeviceType);
    }

    public String getDeviceStringType() {
        return mDeviceStringType;
    }

    /**
     * Returns the list held by this item. Each Bundle carries ICON_URI, ICON_DEPTH, ICON_WIDTH,
     * ICON_HEIGHT and ICON_MIMETYPE.
     */
    public ArrayList<Bundle> getIconList() {
        return mIconList;
    }

    public String getFirstIcon() {
        return mFirstIcon;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getASFVersion() {
        return mASFVersion;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getPortNumber() {
        return mPortNumber;
    }

    public String getCompany() {
        return mCompany;
    }

    public String getModelNo() {
        return mModelNo;
    }

    public String getDeviceIP() {
        return mDeviceIP;
    }

    public String getDescriptionURL() {
        return mDescriptionUrl;
    }

    public int getSamsungDTVManufactureYear() {
        return mSamsungDTVManufactureYear;
    }

    public int getTVWidthResolution() {
        return mTvWidth;
    }

    public int getTVHeightResolution() {
        return mTvHeight;
    }

    public String getBoundInterfaceName() {
        return mBoundInterfaceName;
    }

    public String getID() {
        return mID;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    // TV Feature
    public boolean isSamsungTV() {
        return mSamsungTV;
    }

    public boolean isWebContentPlayServiceSupport() {
        return mWebContentSupport;
    }

    public boolean isZoomServiceSupport() {
        return mZoomable;
    }

    public boolean isRotateServiceSupport() {
        return mRotatable;
    }

    public boolean isMoveServiceSupport() {
        return mMovable;
    }

    public boolean hasTVController() {
        return this.mHasTVController;
    }

    public boolean isControlServiceSupport() {
        return mControlSupport;
    }

    public boolean isSeekSupport() {
        return mSeekable;
    }

    public boolean isNavigateInPauseSupport() {
        return mNavigateInPause;
    }

    /**
     * Set Auto Slideshow Mode Support for this device
     *
     * @param isSupport - set isSupport to true to set Auto Slideshow Mode
     *            Support
     */
    public void setIsAutoSlideshowModeSupport(boolean isSupport) {
        mAutoSlideshowModeSupport = isSupport;
    }

    /**
     * Get Auto Slideshow Mode Support Status for this device
     *
     * @return true if automatic slideshow mode supported, else false on this device
     */
    public boolean isAutoSlideshowModeSupport() {
        return mAutoSlideshowModeSupport;
    }

    public void setSearchable(boolean searchable) {
        this.mSearchFlag = searchable;
    }

    public boolean isSearchServiceSupport() {
        return this.mSearchFlag;
    }

    public boolean isLocalDevice() {
        // mDeviceIP is null only when the constructor received a null Device.
        if (mDeviceIP == null)
            return false;
        return NetworkUtils.isLocalIPAddress(mDeviceIP);
    }

    public boolean isIgnoreNotification() {
        return this.mIgnoreNotification;
    }

    @Override
    public int compareTo(DeviceItem device) {
        // A local device is smaller than any other device; two local devices, or two others,
        // compare as equal.
        return Boolean.compare(device.isLocalDevice(), this.isLocalDevice());
    }

    private String mSearchCap;

    public String getSearchCap() {
        return mSearchCap;
    }

    public void setSearchCap(String cap) {
        mSearchCap = cap;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if ((o == null) || (o instanceof DeviceItem == false))
            return false;
        // Identity is the ID string taken from the Device, so two items built at different times
        // for the same ID are equal.
        return this.getID().equals(((DeviceItem) o).getID());
    }

    @Override
    public int hashCode() {
        return getID() == null ? 0 : getID().hashCode();
    }
}
