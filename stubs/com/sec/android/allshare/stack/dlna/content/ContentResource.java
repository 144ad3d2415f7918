/*
 * Stand-in for the DLNA stack library's read-only view of one <res> (outside code that this
 * project calls); written from the project's call sites. Strings that callers dereference are ""
 * when the attribute is absent.
 */
package com.sec.android.allshare.stack.dlna.content;

import android.webkit.MimeTypeMap;

import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;

public class ContentResource {
    private final ResourceProperty mRes;

    ContentResource(ResourceProperty res) {
        mRes = res;
    }

    private String attr(String name) {
        String v = mRes.getAttributeValue(name);
        return v == null ? "" : v;
    }

    public String getResourceUrl() {
        return mRes.getValue() == null ? "" : mRes.getValue();
    }

    public String getProtocolInfo() {
        return attr("protocolInfo");
    }

    public String getMimeType() {
        return ProtocolInfo.parseProtocolInfo(getProtocolInfo()).getMimeType();
    }

    /* From the URL's last path segment, else from the mime type. */
    public String getFileExtension() {
        String path = android.net.Uri.parse(getResourceUrl()).getLastPathSegment();
        if (path != null && path.lastIndexOf('.') > 0) {
            return path.substring(path.lastIndexOf('.') + 1);
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType());
        return ext == null ? "" : ext;
    }

    public String getDuration() {
        return attr("duration");
    }

    /* Fourth protocolInfo field, e.g. "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01". */
    public String getMediaProfile() {
        return ProtocolInfo.parseProtocolInfo(getProtocolInfo()).getAdditionalInfo();
    }

    public String getBitrate() {
        return mRes.getAttributeValue("bitrate");
    }

    public String getResolutionInfo() {
        return attr("resolution");
    }

    public String getSize() {
        return mRes.getAttributeValue("size");
    }

    public String getImportUri() {
        return mRes.getAttributeValue("importUri");
    }
}
