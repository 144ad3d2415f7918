/*
 * Flattens media-server content items and discovered devices into Bundles of string-keyed fields
 * for clients. createItemBundle first writes the fields common to every item, then fills
 * type-specific audio, video or image fields based on the content type code. It ends by attaching
 * a list of per-resource bundles from createResourceBundleList. Shared helpers turn raw strings
 * into typed values with sentinels: -1 for unknown durations, sizes and bitrates, and NONE or
 * UNKNOWN for seek modes. createDeviceBundle writes identity and network fields plus capability
 * flags that depend on the requested device type.
 */
package com.sec.android.allshare.framework.handler;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.Item;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.helper.TimeUtil;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentResource;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class for to create the bundle
 *
 * 1. createItemBundle(ContentItem) : Creates Item Bundle
 * 2. createDeviceBundle(DeviceItem, String) : Creates Device Bundle
 */
public class BundleCreator {

    /**
     * contentItem must be non-null. The result always carries a type, title, constructor key and
     * object ID; URI, date, MIME type, extension and size appear only when a default resource
     * exists.
     */
    public static Bundle createItemBundle(ContentItem contentItem) {

        ContentResource contentResource = contentItem.getDefaultResouce();
        Bundle bundle = new Bundle();

        // Set the default type as Folder
        bundle.putString("BUNDLE_STRING_ITEM_TYPE", Item.MediaType.ITEM_FOLDER.name());
        bundle.putString("BUNDLE_STRING_ITEM_TITLE", contentItem.getName());
        bundle.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
                "MEDIA_SERVER");

        String subTitleUri = contentItem.getSubtitle();
        if (subTitleUri != null) {
            bundle.putParcelable("BUNDLE_PARCELABLE_VIDEO_ITEM_SUBTITLE",
                    Uri.parse(subTitleUri));
        }

        if (contentResource != null) {
            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI",
                    Uri.parse(contentResource.getResourceUrl()));
            bundle.putString("BUNDLE_STRING_ITEM_DATE",
                    contentItem.getDate());
            bundle.putString("BUNDLE_STRING_ITEM_MIMETYPE",
                    contentResource.getMimeType());
            bundle.putString("BUNDLE_STRING_ITEM_EXTENSION", contentResource.getFileExtension());
            // An empty or missing size becomes -1, while text that does not parse becomes 0. For
            // example, " 2048 " trims to 2048, and "abc" becomes 0.
            String inFileSize = contentItem.getDefaultResourceSize();
            if (inFileSize != null && !inFileSize.isEmpty()) {
                long fileSize = 0;
                try {
                    fileSize = Long.parseLong(inFileSize.trim());
                } catch (NumberFormatException e) {
                    fileSize = 0;
                }
                bundle.putLong("BUNDLE_LONG_ITEM_FILE_SIZE", fileSize);
            } else {
                bundle.putLong("BUNDLE_LONG_ITEM_FILE_SIZE", -1);
            }
        }

        bundle.putString("BUNDLE_STRING_OBJECT_ID",
                contentItem.getObjectId());

        // 3: audio, 4: video, 5: image
        switch (contentItem.getContentType()) {
            case 3:
                List<String> albumArtUriList = contentItem.getAlbumArtUris();

                // Only the first album art URI is used. An empty list leaves the key absent.
                if (albumArtUriList.size() > 0) {
                    bundle.putParcelable(
                            "BUNDLE_PARCELABLE_AUDIO_ITEM_ALBUMART",
                            Uri.parse(albumArtUriList.get(0)));
                }
                bundle.putString("BUNDLE_STRING_AUDIO_ITEM_ALBUM_TITLE",
                        contentItem.getAlbum());
                bundle.putString("BUNDLE_STRING_AUDIO_ITEM_ARTIST",
                        contentItem.getArtist());
                bundle.putString("BUNDLE_STRING_AUDIO_ITEM_GENRE",
                        contentItem.getGenre());

                if (contentResource != null) {
                    String duration = contentResource.getDuration();
                    // A duration of exactly "00:00:00" is treated as unknown (-1) rather than
                    // zero. Any other string is converted by TimeUtil.getTimeLong.
                    if (duration.equals("00:00:00")) {
                        bundle.putLong("BUNDLE_LONG_AUDIO_ITEM_DURATION", -1);
                    } else {
                        bundle.putLong("BUNDLE_LONG_AUDIO_ITEM_DURATION",
                                TimeUtil.getTimeLong(contentResource.getDuration()));
                    }
                    bundle.putString("BUNDLE_STRING_AUDIO_ITEM_SEEKMODE",
                            getSeekModeInfo(contentResource.getMediaProfile()));
                    // The bitrate passes through parseInt, so a missing or non-numeric value is
                    // stored as -1.
                    bundle.putInt("BUNDLE_STRING_AUDIO_ITEM_BITRATE",
                            parseInt(contentResource.getBitrate()));
                }
                bundle.putString("BUNDLE_STRING_ITEM_TYPE",
                        Item.MediaType.ITEM_AUDIO.name());
                break;

            case 4:
                String thumbSnapImage = contentItem.getSnapImageUri();
                // An empty snapshot string stores an explicit null under the thumbnail key, so the
                // key exists even without a thumbnail.
                if (thumbSnapImage.isEmpty()) {
                    bundle.putParcelable(
                            "BUNDLE_PARCELABLE_VIDEO_ITEM_THUMBNAIL", null);
                } else {
                    bundle.putParcelable(
                            "BUNDLE_PARCELABLE_VIDEO_ITEM_THUMBNAIL",
                            Uri.parse(contentItem.getSnapImageUri()));
                }
                if (contentResource != null) {
                    String duration = contentResource.getDuration();
                    if (duration.equals("00:00:00")) {
                        bundle.putLong("BUNDLE_LONG_VIDEO_ITEM_DURATION", -1);
                    } else {
                        bundle.putLong("BUNDLE_LONG_VIDEO_ITEM_DURATION",
                                TimeUtil.getTimeLong(contentResource.getDuration()));
                    }
                    bundle.putString("BUNDLE_STRING_VIDEO_ITEM_RESOLUTION",
                            contentResource.getResolutionInfo());
                    bundle.putString("BUNDLE_STRING_VIDEO_ITEM_SEEKMODE",
                            getSeekModeInfo(contentResource.getMediaProfile()));
                    bundle.putInt("BUNDLE_STRING_VIDEO_ITEM_BITRATE",
                            parseInt(contentResource.getBitrate()));
                }
                // This second subtitle step overwrites the subtitle URI written earlier for every
                // item type. An empty string now stores an explicit null.
                String videoSubTitleUri = contentItem.getSubtitle();
                if (videoSubTitleUri.isEmpty()) {
                    bundle.putParcelable(
                            "BUNDLE_PARCELABLE_VIDEO_ITEM_SUBTITLE", null);
                } else {
                    bundle.putParcelable(
                            "BUNDLE_PARCELABLE_VIDEO_ITEM_SUBTITLE",
                            Uri.parse(contentItem.getSubtitle()));
                }
                ArrayList<Bundle> subTitleList = contentItem.getSubtitleList();
                if (subTitleList != null) {
                    bundle.putParcelableArrayList(
                            "BUNDLE_PARCELABLE_VIDEO_ITEM_SUBTITLE_LIST",
                            subTitleList);
                } else {
                    bundle.putParcelableArrayList(
                            "BUNDLE_PARCELABLE_VIDEO_ITEM_SUBTITLE_LIST",
                            null);
                }
                bundle.putString("BUNDLE_STRING_ITEM_TYPE",
                        Item.MediaType.ITEM_VIDEO.name());
                break;

            case 5:
                bundle.putString(
                        "BUNDLE_STRING_ITEM_TYPE",
                        Item.MediaType.ITEM_IMAGE
                                .toString());
                String imageThumbSnapImage = contentItem.getSnapImageUri();
                if (imageThumbSnapImage.isEmpty()) {
                    bundle.putParcelable(
                            "BUNDLE_PARCELABLE_IMAGE_ITEM_THUMBNAIL", null);
                } else {
                    bundle.putParcelable(
                            "BUNDLE_PARCELABLE_IMAGE_ITEM_THUMBNAIL",
                            Uri.parse(contentItem.getSnapImageUri()));
                }
                if (contentResource != null) {
                    bundle.putString("BUNDLE_STRING_IMAGE_ITEM_RESOLUTION",
                            contentResource.getResolutionInfo());
                }
                // The location key is always written as null for images.
                bundle.putParcelable("BUNDLE_PARCELABLE_IMAGE_ITEM_LOCATION",
                        null);
                bundle.putString("BUNDLE_STRING_ITEM_TYPE",
                        Item.MediaType.ITEM_IMAGE.name());
                break;
        }
        // Written for every item type. The value is null unless the item has more than one
        // resource.
        ArrayList<Bundle> resourceBundleList = createResourceBundleList(contentItem
                .getResourceList());
        bundle.putParcelableArrayList(
                "BUNDLE_PARCELABLE_ITEM_RESOURCE_LIST",
                resourceBundleList);
        return bundle;

    }

    /**
     * Returns null unless the list holds at least two resources. A single default resource is
     * already described by the top-level item fields. Null entries are skipped.
     */
    private static ArrayList<Bundle> createResourceBundleList(
            List<ContentResource> resourceList) {
        ArrayList<Bundle> resourceBundleList = null;

        if (resourceList != null && resourceList.size() > 1) {
            resourceBundleList = new ArrayList<Bundle>();
            Bundle contentResourceBundle = null;
            for (ContentResource resource : resourceList) {
                if (resource != null) {
                    contentResourceBundle = new Bundle();
                    String mimeType = resource.getMimeType();
                    // The type is guessed from the MIME type by substring, checking audio, then
                    // video, then image. For example, "video/mp4" gives ITEM_VIDEO, and a null or
                    // unmatched type stays ITEM_UNKNOWN.
                    String itemType = Item.MediaType.ITEM_UNKNOWN.name();
                    if (mimeType != null) {
                        if (mimeType.toLowerCase().contains("audio")) {
                            itemType = Item.MediaType.ITEM_AUDIO.name();
                        } else if (mimeType.toLowerCase().contains("video")) {
                            itemType = Item.MediaType.ITEM_VIDEO.name();
                        } else if (mimeType.toLowerCase().contains("image")) {
                            itemType = Item.MediaType.ITEM_IMAGE.name();
                        }
                    }
                    // Duration
                    String duration = resource.getDuration();
                    long durationTime = -1;
                    if (duration.equals("00:00:00")) {
                        durationTime = -1;
                    } else {
                        durationTime = TimeUtil.getTimeLong(duration);
                    }
                    // Size
                    long fileSize = -1;
                    // Unlike the item-level size, a value that does not parse gives -1 here, not
                    // 0.
                    String inFileSize = resource.getSize();
                    if (inFileSize != null && !inFileSize.isEmpty()) {
                        try {
                            fileSize = Long.parseLong(inFileSize.trim());
                        } catch (NumberFormatException e) {
                            fileSize = -1;
                        }
                    }
                    contentResourceBundle.putString("BUNDLE_STRING_ITEM_TYPE",
                            itemType);
                    contentResourceBundle.putString(
                            "BUNDLE_STRING_RESOURCE_ITEM_SEEKMODE",
                             getSeekModeInfo(resource.getMediaProfile()));
                    contentResourceBundle.putParcelable(
                            "BUNDLE_PARCELABLE_ITEM_URI",
                            Uri.parse(resource.getResourceUrl()));
                    contentResourceBundle.putLong(
                            "BUNDLE_LONG_RESOURCE_ITEM_DURATION",
                            durationTime);
                    contentResourceBundle.putString(
                            "BUNDLE_STRING_RESOURCE_ITEM_RESOLUTION",
                             resource.getResolutionInfo());
                    contentResourceBundle.putLong("BUNDLE_LONG_ITEM_FILE_SIZE",
                            fileSize);
                    contentResourceBundle.putString("BUNDLE_STRING_ITEM_MIMETYPE",
                             mimeType);
                    contentResourceBundle.putInt(
                            "BUNDLE_STRING_RESOURCE_ITEM_BITRATE",
                            parseInt(resource.getBitrate()));
                    resourceBundleList.add(contentResourceBundle);
                }
            }
            // This can only be true when every entry was null, and it turns the empty list into
            // null.
            if (resourceBundleList == null || resourceBundleList.size() <= 0) {
                resourceBundleList = null;
            }
        }
        return resourceBundleList;
    }

    /**
     * Splits the media profile on ';' and takes the first token starting with DLNA.ORG_OP,
     * dropping the "DLNA.ORG_OP=" prefix. For example, "DLNA.ORG_PN=X;DLNA.ORG_OP=01" gives "01",
     * which maps to BYTE. When no such token is present, the result is NONE; any unlisted code
     * gives UNKNOWN.
     */
    private static String getSeekModeInfo(String mediaProfileInfo) {
        String seekSupport = null;
        StringTokenizer stringTokenizer = null;
        stringTokenizer = new StringTokenizer(mediaProfileInfo, ";");
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            if (token.startsWith("DLNA.ORG_OP")) {
                seekSupport = token.replace("DLNA.ORG_OP=", "");
                break;
            }
        }
        if (seekSupport == null) {
            return Item.SeekMode.NONE.name();
        } else {
            return seekSupport.equals("00") ? Item.SeekMode.NONE.name()
                    : seekSupport.equals("01") ? Item.SeekMode.BYTE.name()
                            : seekSupport
                                    .equals("10") ? Item.SeekMode.TIME.name()
                                    : seekSupport
                                            .equals("11") ? Item.SeekMode.ANY.name()
                                            : Item.SeekMode.UNKNOWN.name();
        }

    }

    /**
     * Trims before parsing, and any exception, including a null value, yields -1.
     */
    private static int parseInt(String value) {
        int retValue = -1;
        try {
            retValue = Integer.parseInt(value.trim());
        } catch (Exception e) {
            retValue = -1;
        }
        return retValue;
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private BundleCreator() {
    }

    /**
     * The method for creating the device bundle given DeviceItem
     *
     * @param deviceItem
     * @param deviceType
     * @return bundle
     */
    public static Bundle createDeviceBundle(DeviceItem deviceItem,
            String deviceType) {
        Bundle bundle = new Bundle();
        // A null device yields an empty bundle rather than failing.
        if (deviceItem == null)
        {
            return bundle;
        }
        String id = deviceItem.getID();
        String deviceName = deviceItem.getFriendlyName();
        String deviceIcon = deviceItem.getFirstIcon();
        ArrayList<Bundle> iconList = deviceItem.getIconList();
        String interfaceName = deviceItem.getBoundInterfaceName();
        String domain;
        // Local devices are reported as MY_DEVICE; every other device is reported as
        // LOCAL_NETWORK.
        if (deviceItem.isLocalDevice()) {
            domain = Device.DeviceDomain.MY_DEVICE.name();
        } else {
            domain = Device.DeviceDomain.LOCAL_NETWORK.name();
        }
        bundle.putString("BUNDLE_ENUM_DEVICE_DOMAIN",
                domain);
        bundle.putString("BUNDLE_STRING_DEVICE_IP_ADDRESS",
                deviceItem.getDeviceIP());
        bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", interfaceName);
        bundle.putString("BUNDLE_STRING_DEVICE_MODELNAME",
                deviceItem.getModelName());
        bundle.putString("BUNDLE_STRING_ID", id);
        bundle.putString("BUNDLE_STRING_DEVICE_NAME",
                deviceName);
        // The default icon and icon list keys are omitted when the device supplies none.
        if (deviceIcon != null) {
            bundle.putParcelable(
                    "BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICON",
                    Uri.parse(deviceIcon));
        }
        if (iconList != null) {
            bundle.putParcelableArrayList(
                    "BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICONLIST",
                    iconList);
        }
        bundle.putString("BUNDLE_ENUM_DEVICE_TYPE", deviceType);
        // deviceType must be non-null. Only the branch matching its name adds capability flags,
        // and other types get just the common fields.
        if (deviceType.equals(Device.DeviceType.DEVICE_PROVIDER.name())) {
            bundle.putBoolean(
                    "BUNDLE_BOOLEAN_SEARCHABLE",
                    deviceItem.isSearchServiceSupport());
            // The argument to isSupportableDevice selects the capability to test; its meaning is
            // defined by DeviceItem.
            bundle.putBoolean(
                    "BUNDLE_BOOLEAN_RECEIVERABLE",
                    deviceItem.isSupportableDevice(DeviceItem.DEVICE_DMS_RECEIVER));
        } else if ( deviceType.equals(Device.DeviceType.DEVICE_IMAGEVIEWER.name())) {
            bundle.putBoolean(
                    "BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER",
                    deviceItem.isSupportableDevice(DeviceItem.DEVICE_DMR_IMAGE_PLAYLISTPLAYER));
            bundle.putBoolean(
                    "BUNDLE_BOOLEAN_SEEKABLE",
                    deviceItem.isSeekSupport());
            bundle.putBoolean("BUNDLE_BOOLEAN_NAVIGATE_IN_PAUSE",
                    deviceItem.isNavigateInPauseSupport());
            bundle.putString(
                    "BUNDLE_STRING_DEVICE_ID",
                    deviceItem.getDeviceID());
        } else if (deviceType.equals(Device.DeviceType.DEVICE_AVPLAYER.name())) {
            bundle.putBoolean(
                        "BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER",
                        deviceItem.isSupportableDevice(DeviceItem.DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER));
            bundle.putBoolean(
                        "BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER",
                        deviceItem.isSupportableDevice(DeviceItem.DEVICE_DMR_AV_VIDEO_PLAYLISTPLAYER));
        } else if (deviceType.equals(Device.DeviceType.DEVICE_TV_CONTROLLER.name())) {
                bundle.putBoolean(
                        "BUNDLE_BOOLEAN_SUPPORT_TVCONTROLLER",
                        deviceItem.hasTVController());
        }
        return bundle;
    }

}
