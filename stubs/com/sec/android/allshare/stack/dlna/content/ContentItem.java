/*
 * Stand-in for the DLNA stack library's content item (outside code that this project calls);
 * written from the project's call sites. It wraps an ItemNode: one built locally, or one read from
 * a DIDL-Lite Browse/Search/CreateObject Result (parseDIDL), and writes it back as DIDL-Lite.
 * Strings that callers dereference are "" when absent.
 */
package com.sec.android.allshare.stack.dlna.content;

import android.os.Bundle;

import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ContentProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.upnp.upnp.HttpUtil;
import com.sec.android.allshare.stack.upnp.util.NetworkUtils;
import com.sec.android.allshare.stack.upnp.xml.Attribute;
import com.sec.android.allshare.stack.util.DLog;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class ContentItem {
    private static final String TAG = "ContentItem";
    private static final String DIDL_HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:sec=\"http://www.sec.co.kr/\">";

    private final ItemNode mNode;
    private String mObjectId;
    private String mParentId = "-1";

    public ContentItem(ItemNode node) {
        mNode = node == null ? new ItemNode() : node;
        mObjectId = mNode.getID();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    /* Value of the first property with that local name (e.g. "album" for upnp:album), or "". */
    private String property(String local) {
        for (ContentProperty p : mNode.getPropertyList()) {
            if (localName(p.getName()).equals(local)) {
                return str(p.getValue());
            }
        }
        return "";
    }

    public ContentResource getDefaultResouce() {
        ResourceProperty res = mNode.getDefaultResource();
        return res == null ? null : new ContentResource(res);
    }

    public List<ContentResource> getResourceList() {
        ArrayList<ContentResource> list = new ArrayList<ContentResource>();
        for (ResourceProperty res : mNode.getResourceList()) {
            list.add(new ContentResource(res));
        }
        return list;
    }

    public String getName() {
        return str(mNode.getTitle());
    }

    public String getSubtitle() {
        String caption = property("CaptionInfoEx");
        return caption.isEmpty() ? property("CaptionInfo") : caption;
    }

    /* One caption per item is carried (getSubtitle); there is no list. */
    public ArrayList<Bundle> getSubtitleList() {
        return null;
    }

    public String getDate() {
        return property("date");
    }

    public String getDefaultResourceSize() {
        ResourceProperty res = mNode.getDefaultResource();
        return res == null ? null : res.getAttributeValue("size");
    }

    public String getObjectId() {
        return mObjectId;
    }

    /* 3 audio, 4 video, 5 image, 0 anything else (containers). */
    public int getContentType() {
        String cls = str(mNode.getUPnPClass());
        return cls.startsWith("object.item.audioItem") ? 3 : cls.startsWith("object.item.videoItem") ? 4
                : cls.startsWith("object.item.imageItem") ? 5 : 0;
    }

    public List<String> getAlbumArtUris() {
        ArrayList<String> uris = new ArrayList<String>();
        for (ContentProperty p : mNode.getPropertyList()) {
            if (localName(p.getName()).equals("albumArtURI") && p.getValue() != null) {
                uris.add(p.getValue());
            }
        }
        return uris;
    }

    public String getAlbum() {
        return property("album");
    }

    public String getArtist() {
        return property("artist");
    }

    public String getGenre() {
        return property("genre");
    }

    /* URL of a thumbnail <res> (DLNA profile *_TN), or "". */
    public String getSnapImageUri() {
        for (ResourceProperty res : mNode.getResourceList()) {
            if (str(res.getAttributeValue("protocolInfo")).contains("_TN")) {
                return str(res.getValue());
            }
        }
        return "";
    }

    private static String esc(String s) {
        return HttpUtil.escapeXml(str(s));
    }

    private static void append(StringBuilder sb, ContentProperty p, String value, boolean forCreate) {
        sb.append('<').append(p.getName());
        for (Attribute a : p.getAttributeList()) {
            if (!(forCreate && a.getName().equals("importUri"))) {
                sb.append(' ').append(a.getName()).append("=\"").append(esc(a.getValue())).append('"');
            }
        }
        sb.append('>').append(esc(value)).append("</").append(p.getName()).append('>');
    }

    /*
     * The item as a DIDL-Lite document. forCreate (CreateObject Elements): id "", parentID "0",
     * restricted "0" and <res> without URL. Properties outside dc/upnp/dlna/sec are left out.
     */
    public String toDIDL(String deviceIP, boolean forCreate) {
        String cls = str(mNode.getUPnPClass());
        String tag = cls.startsWith("object.container") ? "container" : "item";
        StringBuilder sb = new StringBuilder(DIDL_HEAD).append('<').append(tag)
                .append(" id=\"").append(forCreate ? "" : esc(mObjectId))
                .append("\" parentID=\"").append(forCreate ? "0" : esc(mParentId))
                .append("\" restricted=\"").append(forCreate ? "0" : "1").append("\">")
                .append("<dc:title>").append(esc(mNode.getTitle())).append("</dc:title>")
                .append("<upnp:class>").append(esc(cls)).append("</upnp:class>");
        for (ContentProperty p : mNode.getPropertyList()) {
            String prefix = p.getName().contains(":") ? p.getName().substring(0, p.getName().indexOf(':')) : "";
            if (prefix.equals("dc") || prefix.equals("upnp") || prefix.equals("dlna") || prefix.equals("sec")) {
                append(sb, p, NetworkUtils.replaceWildCardIPAddress(p.getValue(), deviceIP), forCreate);
            }
        }
        for (ResourceProperty res : mNode.getResourceList()) {
            append(sb, res, forCreate ? "" : NetworkUtils.replaceWildCardIPAddress(res.getValue(), deviceIP), forCreate);
        }
        return sb.append("</").append(tag).append("></DIDL-Lite>").toString();
    }

    /* The items and containers of a DIDL-Lite document; null when it does not parse. */
    public static List<ContentItem> parseDIDL(String didl) {
        if (didl == null) {
            return null;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(didl))).getDocumentElement();
            ArrayList<ContentItem> items = new ArrayList<ContentItem>();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                String tag = localName(e.getTagName());
                if (!tag.equals("item") && !tag.equals("container")) {
                    continue;
                }
                ItemNode node = new ItemNode();
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (!(c instanceof Element)) {
                        continue;
                    }
                    Element ce = (Element) c;
                    String text = ce.getTextContent().trim();
                    String local = localName(ce.getTagName());
                    ContentProperty p;
                    if (local.equals("title")) {
                        node.setTitle(text);
                        continue;
                    } else if (local.equals("class")) {
                        node.setUPnPClass(text);
                        continue;
                    } else if (local.equals("res")) {
                        p = new ResourceProperty(text, ce.getAttribute("protocolInfo"));
                        node.addResource((ResourceProperty) p);
                    } else {
                        p = new ContentProperty(ce.getTagName(), text);
                        node.addProperty(p);
                    }
                    NamedNodeMap attrs = ce.getAttributes();
                    for (int i = 0; i < attrs.getLength(); i++) {
                        p.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
                    }
                }
                ContentItem item = new ContentItem(node);
                item.mObjectId = e.getAttribute("id");
                item.mParentId = e.getAttribute("parentID");
                items.add(item);
            }
            return items;
        } catch (Exception e) {
            DLog.w_stack(TAG, "DIDL-Lite does not parse", e);
            return null;
        }
    }
}
