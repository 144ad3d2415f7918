/*
 * Plays a media item on a networked renderer chosen by its id, either by sending the item's
 * address as it is or by first registering it with a streaming relay and sending the relay's local
 * address. play finds the device, classifies the content address, prepares an optional subtitle,
 * and hands everything to playing, which stops the current item, builds the item metadata, sets
 * the transport address and starts playback. A start offset is applied at once as a play position
 * and is also stored, so that onDMREvent can issue one seek when the renderer reports PLAYING. The
 * relay manager and its started flag are static, so they are shared by every instance, and
 * intialize must run before play uses the manager.
 */
package com.sec.android.allshare.framework.handler.playercontrol.instantplayhandler;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.helper.ResourceUriHelper;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentsHelper;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ContentProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.SimpleResourceProperty;
import com.sec.android.allshare.stack.internetrelay.streamingmanager.IStreamingManagerListener;
import com.sec.android.allshare.stack.internetrelay.streamingmanager.StreamingManager;
import com.sec.android.allshare.stack.internetrelay.weblinkrelay.RelayHandler;
import com.sec.android.allshare.stack.upnp.xml.Attribute;
import com.sec.android.allshare.stack.util.DLog;
import com.sec.android.allshare.stack.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InstantPlay implements IStreamingManagerListener {
    private static final String TAG = "InstantPlayHandler";

    /**
     * Created by the first successful intialize and shared by all instances; play and
     * registerSubtitleURL dereference it, so they need intialize to have run.
     */
    private static StreamingManager mStreamingMgr = null;
    /**
     * Static guard, so only one instance at a time can own the streaming manager; terminate clears
     * it again.
     */
    private static boolean mServiceStarted = false;
    static ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    private DeviceItem mDMRDevice;
    /**
     * Resource addresses, without device IP, of the item last sent by playing; set even when
     * setting the transport address failed.
     */
    private ArrayList<String> mLastAVTransportURIList = null;
    /**
     * Set together with mSeekCurrentPos after an offset play succeeds, and cleared by onDMREvent
     * once it has issued the seek.
     */
    private boolean mSeekFlag = false;
    private String mSeekCurrentPos = null;
    private ServiceManager mServiceManager = null;
    /**
     * Created lazily by the first downloadFile call and reused after that.
     */
    private File mSubitleCacheDir = null;

    private static String CACHE_SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static String CACHE_ASF_DATA_PATH = "/Android/data/com.sec.android.allshare";
    /**
     * Folder under external storage where downloaded subtitle files are written.
     */
    private static String CACHE_ASF_SUBTITLE_PATH = CACHE_SDCARD_PATH + CACHE_ASF_DATA_PATH + "/RelayCache";

    public InstantPlay(ServiceManager serviceManager) {
        mServiceManager = serviceManager;
    }

    /**
     * Returns false and changes nothing if the shared service is already started. Otherwise it
     * creates a new streaming manager and registers this instance as its listener, so relay errors
     * reach weblinkRelayError.
     */
    public boolean intialize() {
        boolean result = true;

        DLog.i_service(TAG, "ASInstantPlayIntialize");

        if (mServiceStarted) {
            DLog.i_service(TAG, " Service Already Started ");
            result = false;
        } else {
            mServiceStarted = true;
            mStreamingMgr = new StreamingManager();
            mStreamingMgr.setStreamingServerListener(this);
        }

        return result;
    }

    /**
     * Does nothing unless started. The terminated manager stays referenced, and a later intialize
     * replaces it with a new one.
     */
    public void terminate() {

        if (mServiceStarted == false) {
            return;
        }

        DLog.i_service(TAG, "ASInstantPlayTerminate");

        if (mStreamingMgr != null) {
            mStreamingMgr.terminate();
        }

        mServiceStarted = false;
    }

    /**
     * Returns -1 when the content address is local or playing fails, -3 when the renderer does not
     * support the item, and 0 on success. A path through the relay stays at -1 if registration
     * returns null.
     */
    public int play(String DMRUUID, String contentRawUri, String offset, String title, String pMimeType,
            String subtitleRawUri, boolean isImage, boolean isRedirection) {
        String subtileType = null;
        String subtileUrl = null;
        int ret = -1;

        DLog.i_service(TAG, "ASInstantPlayPlayFile");

        if (isImage == false) {
            findDMRDevice(DMRUUID);
        } else {
            findImageViewerDevice(DMRUUID);
        }

        int ASIPret = checkCapabilities(contentRawUri, isRedirection);
        if (ASIPret == -1) {
            DLog.i_service(TAG, "[ASInstantPlayPlayFile] Contents type is wrong!! ");
            return -1;
        }

        switch (ASIPret) {
            case 1: // Only Subtitle registration
                if (subtitleRawUri != null && subtitleRawUri.startsWith("http://")) {
                    subtileUrl = subtitleRawUri;
                    String ext = getFileExtension(subtileUrl);
                    if (ext != null) {
                        subtileType = ext.toUpperCase();
                    }
                }

                // The raw address is passed as both the played address and the request address;
                // playing treats equal addresses as a direct link and checks whether the host is
                // public.
                ret = playing(contentRawUri, contentRawUri, subtileUrl, subtileType, offset, title, pMimeType, isImage);
                break;
            default: // play with RelayServer.
                boolean isImageFile = isImage;

                // Any subtitle source, whether a path, file, content or http address, is turned
                // into a local file first, so the relay can serve it.
                FileInfo subtitleFile = parseFileFromPath(subtitleRawUri);

                if (subtitleFile != null && subtitleFile.absFilepath != null && !subtitleFile.absFilepath.isEmpty()) {
                    subtileUrl = registerSubtitleURL(subtitleFile.absFilepath);
                    if (subtitleFile.extension != null && !subtitleFile.extension.isEmpty()) {
                        subtileType = subtitleFile.extension.toUpperCase();
                    }
                }

                // The relay returns a local host address that the renderer fetches from; playing
                // is skipped when this is null.
                String szLocalHostUri = mStreamingMgr.registerURL(contentRawUri, pMimeType);
                if (szLocalHostUri != null) {
                    ret = playing(szLocalHostUri, contentRawUri, subtileUrl, subtileType, offset, title, pMimeType,
                            isImageFile);
                }

                RelayHandler relayHandler = mStreamingMgr.getRelayHandler();
                if (relayHandler != null) {
                    // Runs even when playing failed, tying the subtitle address to the relay
                    // address of this content.
                    relayHandler.registerSubtitleURL(szLocalHostUri, subtileUrl);
                }

                break;
        }

        DLog.i_service(TAG, "[ASInstantPlayPlayFile] Done. ");
        return ret;
    }

    /**
     * Looks the id up in the device manager's AV player list. An unknown id or a missing list
     * leaves mDMRDevice null, which makes playing return -1.
     */
    private void findDMRDevice(String DMRUUID) {
        Map<String, DeviceItem> tempDMRMap = ServiceManager.getDeviceManager().getAVPlayerList();

        if (tempDMRMap != null) {
            mDMRDevice = tempDMRMap.get(DMRUUID);
        } else
            mDMRDevice = null;
    }

    /**
     * Same as findDMRDevice but uses the image viewer list; both write the shared mDMRDevice
     * field.
     */
    private void findImageViewerDevice(String UUID) {
        Map<String, DeviceItem> imageViewerDevMap = ServiceManager.getDeviceManager().getImageViewerList();

        if (imageViewerDevMap != null) {
            mDMRDevice = imageViewerDevMap.get(UUID);
        } else
            mDMRDevice = null;
    }

    /**
     * An absolute path is registered only if the file exists, otherwise null is returned. Any
     * other string is handed to the relay as it is.
     */
    private String registerSubtitleURL(String subtileUrl) {
        String registeredURLpath = null;

        if (subtileUrl != null) {
            if (subtileUrl.startsWith("/")) {
                File f = new File(subtileUrl);
                if (f.exists() == false) {
                    return registeredURLpath;
                }
            }
            registeredURLpath = mStreamingMgr.registerURL(subtileUrl, null);
        }

        return registeredURLpath;
    }

    /**
     * Returns null for null or empty input. For an unrecognised scheme it returns a FileInfo with
     * a null path, which play treats as having no subtitle.
     */
    private FileInfo parseFileFromPath(String uriOrPath) {
        FileInfo file = null;

        if (uriOrPath == null || uriOrPath.isEmpty()) {
            return file;
        }

        file = new FileInfo();

        // Get extension.
        file.extension = getFileExtension(uriOrPath);

        // Get absolute path
        if (uriOrPath.startsWith("/")) {
            file.absFilepath = uriOrPath;
        } else if (uriOrPath.startsWith("file://")) {
            file.absFilepath = uriOrPath.substring("file://".length());
        } else if (uriOrPath.startsWith("content://")) {
            Uri uri = Uri.parse(uriOrPath);
            if (uri == null) {
                DLog.w_service(TAG, "Parse uri failed: " + uriOrPath);
                file = null;
            }

            // The file path is read from the "_data" attribute that ContentsHelper returns for the
            // content address.
            HashMap<String, String> attrs = ContentsHelper.parseUri(ServiceManager.getContext(), uri);
            if (attrs != null) {
                file.absFilepath = attrs.get("_data");
            } else {
                file = null;
            }
        } else if (uriOrPath.startsWith("http://")) {
            // Remote subtitles are saved to the cache folder, and that local copy becomes the
            // path; a failed download leaves it null.
            file.absFilepath = downloadFile(uriOrPath);
        } else {
            DLog.w_service(TAG, "Invalid file uri or path: " + uriOrPath);
        }

        return file;
    }

    /**
     * The text after the last dot anywhere in the string is used. For example, "movie.en.srt"
     * gives "en.srt"? No: lastIndexOf gives "srt". A leading dot such as ".srt" (position 0) or a
     * trailing dot gives null.
     */
    private String getFileExtension(String filepath) {
        String extension = null;

        if (filepath != null && filepath.isEmpty() == false) {
            int posDot = filepath.lastIndexOf(".");
            if (posDot > 0 && !filepath.endsWith(".")) {
                extension = filepath.substring(posDot + 1);
            }
        }

        return extension;
    }

    /**
     * Returns the path of the saved copy, or null if the temp file cannot be created, the response
     * is not 200, or the transfer throws.
     */
    private String downloadFile(String uri) {
        String filepath = null;

        if (mSubitleCacheDir == null) {
            PathUtil.createCachePath(CACHE_ASF_SUBTITLE_PATH);
            mSubitleCacheDir = new File(CACHE_ASF_SUBTITLE_PATH);
        }

        File file = null;
        try {
            // With a null suffix, createTempFile names the file "relay_subtitle" plus a unique
            // part and ".tmp", so repeated downloads never overwrite each other.
            file = File.createTempFile("relay_subtitle", null, mSubitleCacheDir);
        } catch (IOException e) {
            DLog.w_service(TAG, "Download subtitle file failed: " + e);
            return filepath;
        }

        InputStream is = null;
        FileOutputStream os = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();

            con.connect();

            int response = con.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                DLog.w_service(TAG, "Connect to subtitle uri failed, error code: " + response);
                return filepath;
            }

            is = con.getInputStream();
            if (is == null) {
                DLog.w_service(TAG, "Get input stream of uri failed: " + uri);
                return filepath;
            }

            os = new FileOutputStream(file);
            byte[] buffer = new byte[10240];
            int bytesRead = 0;
            // Copies in 10240-byte chunks until read returns -1 at end of stream; a read of 0
            // simply loops again.
            do {
                bytesRead = is.read(buffer);
                if (bytesRead > 0) {
                    DLog.w_service(TAG, "write: " + bytesRead);
                    os.write(buffer, 0, bytesRead);
                    os.flush();
                }
            } while (bytesRead >= 0);

        } catch (Exception e) {
            // Clearing the file makes the method return null instead of a partly written path.
            file = null;
            DLog.w_service(TAG, "Download file exception: " + uri + " : " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        if (file != null) {
            filepath = file.getPath();
        }

        return filepath;
    }

    /**
     * Called only from play. It returns -1 for null addresses, a missing device or a failed set or
     * play, -3 when setting the transport reports FEATURE_NOT_SUPPORTED, and 0 on success.
     */
    private int playing(String szSelectedFileUri, String requestUrl, String subtileUrl, String subtileType,
            String CurrentPostionInfo, String title, String pMimeType, boolean isImage) {
        DLog.i_service(TAG, "[PLAY]");
        boolean bRedirect = false;
        String szMimeType = null;
        if (szSelectedFileUri == null || requestUrl == null) {
            DLog.i_service(TAG, "[PLAY] input  is NULL");
            return -1;
        }

        // Equal addresses mean the renderer fetches the content directly rather than through the
        // local relay.
        if (szSelectedFileUri.equals(requestUrl)) {
            bRedirect = true;
        }

        if (mDMRDevice == null) {
            DLog.i_service(TAG, "[PLAY] Device MIA ");
            return -1;
        }

        // Before Set AV Transport stop the existing playing
        ERROR results = ServiceManager.getMediaManager().stopContent(mDMRDevice);
        if (!results.equals(ERROR.SUCCESS)) {
            DLog.i_service(TAG, "[PLAY] Stop failed ");
        }

        // Add the selected file info to Content Item Node
        ItemNode szSelectedFileInfoNode = new ItemNode();
        ResourceProperty szSelectedFileProperty;

        if (isImage) {
            if (title == null) {
                title = "unknown";
            }

            // A null MIME type becomes "*", the wildcard, in both the image and the AV branch.
            szMimeType = pMimeType;
            if (szMimeType == null) {
                szMimeType = "*";
            }

            szSelectedFileProperty = SimpleResourceProperty.createSimpleResourceProperty(szSelectedFileUri,
                    null,
                    szMimeType, "0", 0, 0, "0"
                    );

            szSelectedFileInfoNode.setTitle(title);
            szSelectedFileInfoNode.setUPnPClass("object.item.imageItem");
            szSelectedFileInfoNode.addResource(szSelectedFileProperty);
        } else {
            if (title == null) {
                title = "unknown";
            }

            szMimeType = pMimeType;
            if (szMimeType == null) {
                szMimeType = "*";
            }

            szSelectedFileProperty = SimpleResourceProperty.createSimpleResourceProperty(szSelectedFileUri,
                    null,
                    szMimeType, "0", 0, 0, "0"
                    );

            if (bRedirect == true) {
                Socket addr = null;
                try {
                    String uriIP = Uri.parse(szSelectedFileUri).getHost();
                    int uriPort = Uri.parse(szSelectedFileUri).getPort();
                    if (uriPort < 0)
                        uriPort = "https".equalsIgnoreCase(Uri.parse(szSelectedFileUri).getScheme()) ? 443 : 80;
                    addr = new Socket(uriIP, uriPort);
                    // Only the address is needed; it stays readable after the close.
                    addr.close();
                } catch (Exception e) {
                    DLog.d_service(TAG, "[PLAY] create socket failed");
                }

                // A failed connection or a non-site-local address marks the resource as public, so
                // only addresses resolved to a private network go without the attribute.
                if (addr == null || addr.getInetAddress().isSiteLocalAddress() == false) {
                    szSelectedFileProperty.addAttribute("sec:URIType", "public");
                    DLog.d_service(TAG, "[PLAY] set public");
                }
            }

            szSelectedFileInfoNode.setTitle(title);
            // for audio file playing
            if (szMimeType.contains("audio")) {
                szSelectedFileInfoNode.setUPnPClass("object.item.audioItem");
            } else if (szMimeType.contains("video")) {
                // set upnp object class to video item
                szSelectedFileInfoNode.setUPnPClass("object.item.videoItem");
            }

            szSelectedFileInfoNode.addResource(szSelectedFileProperty);

            // The subtitle is added in two properties; only CaptionInfoEx carries the type
            // attribute, which may be null if no extension was found.
            if (subtileUrl != null) {
                ContentProperty subtitileProperty = new ContentProperty("sec:CaptionInfoEx", subtileUrl);
                ContentProperty subtitileProperty2 = new ContentProperty("sec:CaptionInfo", subtileUrl);
                Attribute SubtitileAttri = new Attribute("sec:type", subtileType);
                subtitileProperty.addAttribute(SubtitileAttri);
                szSelectedFileInfoNode.addProperty(subtitileProperty);
                szSelectedFileInfoNode.addProperty(subtitileProperty2);
            }
        }

        // Create Content Item
        ContentItem szSelectedFileInfo = new ContentItem(szSelectedFileInfoNode);

        // Set AV Transport URI
        ERROR errOfSetAVT = ServiceManager.getMediaManager().setAVTransportURI(mDMRDevice, szSelectedFileInfo);

        // Recorded before the error check, so a failed set still replaces the previous list.
        mLastAVTransportURIList = ResourceUriHelper.getResourceUriListWithoutDeviceIP(szSelectedFileInfo);

        if (!errOfSetAVT.equals(ERROR.SUCCESS)) {
            DLog.i_service(TAG, "[PLAY] Failure");
            if (errOfSetAVT.equals(ERROR.FEATURE_NOT_SUPPORTED))
                return -3;
            else
                return -1;
        }

        // Play Selected Object.
        if (CurrentPostionInfo == null) {
            results = ServiceManager.getMediaManager().playContent(mDMRDevice);
            if (!results.equals(ERROR.SUCCESS)) {
                DLog.i_service(TAG, "[PLAY] Failure");
                return -1;
            }
        } else { // Start from offset
            // The offset string is converted to milliseconds for playContent; the original string
            // is kept for the later seek in onDMREvent.
            long CurrPos = convertTimeStringToInteger(CurrentPostionInfo);
            results = ServiceManager.getMediaManager().playContent(mDMRDevice, CurrPos);
            if (!results.equals(ERROR.SUCCESS)) {
                DLog.w_service(TAG, "play:" + String.valueOf(CurrPos));
                DLog.i_service(TAG, "[PLAY] Failure");
                return -1;
            }
            mSeekCurrentPos = CurrentPostionInfo;
            mSeekFlag = true;
        }

        DLog.i_service(TAG, "[PLAY] Success");
        return 0;
    }

    /**
     * Accepts "m:ss", "mm:ss" or "hh:mm:ss". For example, "5:06" is padded to "00:05:06", giving
     * 5*60+6 = 306 seconds, returned as 306000. "01:02:03" gives 3723000.
     */
    private long convertTimeStringToInteger(String timeInHrsMinsSecsFormat) {
        if (timeInHrsMinsSecsFormat.length() == 5) {
            timeInHrsMinsSecsFormat = "00:" + timeInHrsMinsSecsFormat; // 05:06 ->
                                                                       // 00:05:06
        } else if (timeInHrsMinsSecsFormat.length() == 4) {
            timeInHrsMinsSecsFormat = "00:0" + timeInHrsMinsSecsFormat; // 5:06->
                                                                        // 00:05:06
        }

        int indexhrs = timeInHrsMinsSecsFormat.indexOf(":");
        int indexmins = timeInHrsMinsSecsFormat.lastIndexOf(":");
        String hrs = timeInHrsMinsSecsFormat.substring(0, indexhrs);
        String mins = timeInHrsMinsSecsFormat.substring(indexhrs + 1, indexmins);
        String secs = timeInHrsMinsSecsFormat.substring(indexmins + 1,
                timeInHrsMinsSecsFormat.length());

        long timeInSecs = Integer.valueOf(hrs) * 60 * 60
                + Integer.valueOf(mins) * 60
                + Integer.valueOf(secs);

        return timeInSecs * 1000; // in miliiseconds
    }

    /**
     * Content addresses, file addresses and absolute paths are rejected, so only remote addresses
     * reach the relay or direct play.
     */
    private int checkCapabilities(String sSelectedFileInfo, boolean bRedirection) {
        int bRet = 2; // By default Full cycle files

        boolean bLocalAudio = sSelectedFileInfo.startsWith("content:");

        if (bLocalAudio || sSelectedFileInfo.startsWith("file:") || sSelectedFileInfo.startsWith("/"))
            return -1;

        if (bRedirection) { // Only Subtitle registration files
            bRet = 1;
        }

        return bRet;
    }

    /**
     * Relies on mDMRDevice having been set by an earlier play. "InstanceID" events, and devices
     * that pass both of its capability checks, are ignored.
     */
    public void onDMREvent(String varName, String varValue) {
        DLog.i_service(TAG, "[onDMREvent] Event " + varName + " " + varValue + " Seek flag" + mSeekFlag);

        // Check if the DMR is not a Samsung TV or Not supporting WB streaming
        if (varName.equals("InstanceID") || (mDMRDevice.isSamsungTV() && mDMRDevice.isWebContentPlayServiceSupport())) {
            return;
        }

        // The stored offset is sought once, on the first PLAYING after an offset play, and then
        // the flag is cleared so later PLAYING events do not seek again.
        if (varName.equals("TransportState") && varValue.equals("PLAYING") && mSeekFlag == true) {
            ERROR results = ServiceManager.getMediaManager().seekContent(mDMRDevice, mSeekCurrentPos);
            if (!results.equals(ERROR.SUCCESS)) {
                DLog.i_service(TAG, "[onDMREvent] Seek Failed ");
            }
            mSeekFlag = false;
        }
    }

    private void notifyEvent2ServiceManager(String event, Bundle bundle) {
        mServiceManager.notifyEvent2Subscriber(event, bundle);
    }

    /**
     * Forwards a relay failure to subscribers as a global relay-error event. Only code -1 also
     * adds the CONTENT_NOT_AVAILABLE enum name.
     */
    @Override
    public void weblinkRelayError(String weburl, int iError) {
        Bundle bundle = new Bundle();

        bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.GLOBAL");
        bundle.putString("BUNDLE_STRING_WEB_URL", weburl);
        bundle.putInt("BUNDLE_INT_ERROR_CODE", iError);
        if (iError == -1) {
            bundle.putString("BUNDLE_ENUM_ERROR", ERROR.CONTENT_NOT_AVAILABLE.name());
        }

        notifyEvent2ServiceManager("com.sec.android.allshare.event.EVENT_RELAY_ERROR", bundle);
    }

    /**
     * Null until playing has reached the transport-address step at least once.
     */
    public ArrayList<String> getLastAVTransportURIList() {
        return mLastAVTransportURIList;
    }

    /**
     * Result of parseFileFromPath; either field may be null when the extension or the path could
     * not be found.
     */
    private class FileInfo {
        public String absFilepath;
        public String extension;
    }
}
