/*
 * Stand-in media server over a folder (part of the StandIn program, not a rebuilt device):
 * ContentDirectory Browse / Search / GetSearchCapabilities / CreateObject, and ConnectionManager
 * GetProtocolInfo. The folder is container "0": each file is an item (title, size, MIME type, date
 * and image resolution from the file; nothing made up), each sub-folder a storageFolder container
 * of its own files and folders. Ids are numbers given per path under the folder, kept for the life
 * of the server. Files are served at /media/<id>; Search looks at the files and folders of the
 * container's whole tree, the container itself left out. CreateObject answers a res importUri
 * /upload/<id> whose POST body is stored as a new file in the folder, which bumps and events
 * SystemUpdateID.
 */
package com.sec.android.allshare.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class MediaServer {
    static final String SEARCH_CAPS = "dc:title,upnp:artist,upnp:album,upnp:class,@refID";
    private static final String[][] TYPES = {{"mp3", "audio/mpeg", "object.item.audioItem.musicTrack"},
        {"mp4", "video/mp4", "object.item.videoItem"}, {"jpg", "image/jpeg", "object.item.imageItem.photo"},
        {"jpeg", "image/jpeg", "object.item.imageItem.photo"}, {"png", "image/png", "object.item.imageItem.photo"},
        {"txt", "text/plain", "object.item.textItem"}};

    private final StandIn mHost;
    private final File mDir;
    final StandIn.Svc mCds, mCm;
    private int mUpdateId = 1;
    /** path under the folder ("a/b.mp3") <-> object id, ids kept for the life of the server. */
    private final Map<String, String> mIds = new HashMap<>();
    private final Map<String, String> mNames = new HashMap<>();
    private int mNextId;
    /** object id -> {title, mime} of objects created and not yet uploaded. */
    private final Map<String, String[]> mPending = new LinkedHashMap<>();
    /** SearchCriteria of every Search received, in order. */
    private final List<String> mSearches = new ArrayList<>();

    /** One file seen as an item, or one folder (mFolder) seen as a container of mCount children. */
    private static final class Item {
        String mId, mParent, mTitle, mMime, mClass;
        File mFile;
        boolean mFolder;
        int mCount;
    }

    MediaServer(StandIn host, File dir) {
        mHost = host;
        mDir = dir;
        mCds = new StandIn.Svc("urn:schemas-upnp-org:service:ContentDirectory:1", "ContentDirectory", "SystemUpdateID",
                this::invoke,
                "Browse:ObjectID,BrowseFlag,Filter,StartingIndex#,RequestedCount#,SortCriteria:"
                        + "Result,NumberReturned#,TotalMatches#,UpdateID#",
                "Search:ContainerID,SearchCriteria,Filter,StartingIndex#,RequestedCount#,SortCriteria:"
                        + "Result,NumberReturned#,TotalMatches#,UpdateID#",
                "GetSearchCapabilities::SearchCaps",
                "CreateObject:ContainerID,Elements:ObjectID,Result");
        mCds.mValue = "1";
        StringBuilder source = new StringBuilder();
        for (String[] t : TYPES) {
            if (!t[0].equals("jpeg")) {
                source.append(source.length() > 0 ? "," : "").append("http-get:*:").append(t[1]).append(":*");
            }
        }
        mCm = new StandIn.Svc("urn:schemas-upnp-org:service:ConnectionManager:1", "ConnectionManager", null,
                (a, in) -> Map.of("Source", source.toString(), "Sink", ""), "GetProtocolInfo::Source,Sink");
    }

    public File folder() {
        return mDir;
    }

    /** The SearchCriteria of every Search received. */
    public synchronized List<String> searches() {
        return new ArrayList<>(mSearches);
    }

    /** The object id of a file or folder by its path under the folder ("song.mp3", "a/b.mp3"), or null. */
    public synchronized String objectId(String fileName) {
        scan();
        return mIds.get(fileName);
    }

    // ---------------------------------------------------------------- ContentDirectory

    private synchronized Map<String, String> invoke(String action, Map<String, String> in) throws StandIn.Fault {
        Map<String, String> out = new HashMap<>();
        List<Item> items = scan();
        switch (action) {
            case "Browse":
            case "Search":
                // Filter and SortCriteria are never read, so every object carries all its
                // properties and results stay in scan order, sub-folders sorted by name with their
                // subtrees; a ContentDirectory service applies SortCriteria or rejects it with a
                // fault.
                String id = in.get(action.equals("Browse") ? "ObjectID" : "ContainerID").trim();
                int start = Integer.parseInt(in.get("StartingIndex").trim());
                int count = Integer.parseInt(in.get("RequestedCount").trim());
                if (start < 0 || count < 0) {
                    throw new StandIn.Fault(402, "Invalid Args");
                }
                List<Item> found = new ArrayList<>();
                String flag = action.equals("Browse") ? in.get("BrowseFlag").trim() : "Search";
                if (flag.equals("BrowseMetadata")) {
                    found.add(find(items, id));
                } else if (!flag.equals("BrowseDirectChildren") && !flag.equals("Search")) {
                    throw new StandIn.Fault(402, "Invalid Args");
                } else if (!find(items, id).mFolder) {
                    throw new StandIn.Fault(710, "No such container");
                } else if (flag.equals("Search")) {
                    mSearches.add(in.get("SearchCriteria"));
                    Criteria c = new Criteria(in.get("SearchCriteria"));
                    // the files and folders anywhere below the container: their paths start with its path
                    String under = id.equals("0") ? "" : mNames.get(id) + "/";
                    for (Item it : items) {
                        if (!it.mId.equals("0") && mNames.get(it.mId).startsWith(under) && c.matches(it)) {
                            found.add(it);
                        }
                    }
                } else {
                    for (Item it : items) {
                        if (it.mParent.equals(id)) {
                            found.add(it);
                        }
                    }
                }
                int end = count == 0 ? found.size() : (int) Math.min(found.size(), (long) start + count);
                StringBuilder b = new StringBuilder();
                for (int i = start; i < end; i++) {
                    b.append(item(found.get(i)));
                }
                out.put("Result", didl(b.toString()));
                out.put("NumberReturned", String.valueOf(Math.max(0, end - start)));
                out.put("TotalMatches", String.valueOf(found.size()));
                out.put("UpdateID", String.valueOf(mUpdateId));
                return out;
            case "GetSearchCapabilities":
                return Map.of("SearchCaps", SEARCH_CAPS);
            case "CreateObject":
                return create(in.get("ContainerID").trim(), in.get("Elements"));
            default:
                throw new StandIn.Fault(401, "Invalid Action");
        }
    }

    /**
     * The created object is kept only in mPending, so Browse and Search do not list it until its
     * upload is stored; a ContentDirectory service adds the object to the container as soon as
     * CreateObject succeeds.
     */
    private Map<String, String> create(String container, String elements) throws StandIn.Fault {
        if (!container.equals("0") && !container.equals("DLNA.ORG_AnyContainer")) {
            throw new StandIn.Fault(710, "No such container");
        }
        String title;
        String mime = "application/octet-stream";
        String cls = null;
        try {
            Element item = (Element) StandIn.parse(StandIn.utf8(elements)).getElementsByTagNameNS("*", "item").item(0);
            title = text(item, "title");
            cls = text(item, "class");
            NodeList res = item.getElementsByTagNameNS("*", "res");
            String[] pi = res.getLength() == 0 ? new String[0]
                    : ((Element) res.item(0)).getAttribute("protocolInfo").split(":");
            if (pi.length > 2 && !pi[2].equals("*")) {
                mime = pi[2];
            }
        } catch (Exception e) {
            throw new StandIn.Fault(712, "Bad metadata");
        }
        if (title == null || title.trim().isEmpty()) {
            throw new StandIn.Fault(712, "Bad metadata");
        }
        String[] type = byMime(mime);
        if (cls == null || cls.isEmpty()) {
            cls = type == null ? "object.item" : type[2];
        }
        String id = String.valueOf(++mNextId);
        mPending.put(id, new String[] {title.trim(), mime});
        String res = "<res protocolInfo=\"http-get:*:" + StandIn.esc(mime) + ":*\" importUri=\""
                + mHost.url("/upload/" + id) + "\"/>";
        return Map.of("ObjectID", id, "Result", didl("<item id=\"" + id + "\" parentID=\"0\" restricted=\"0\"><dc:title>"
                + StandIn.esc(title.trim()) + "</dc:title><upnp:class>" + StandIn.esc(cls) + "</upnp:class>" + res
                + "</item>"));
    }

    private static String text(Element e, String local) {
        NodeList l = e.getElementsByTagNameNS("*", local);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    private static Item find(List<Item> items, String id) throws StandIn.Fault {
        for (Item it : items) {
            if (it.mId.equals(id)) {
                return it;
            }
        }
        throw new StandIn.Fault(701, "No such object");
    }

    /** The folder (container "0") and its whole tree, each folder followed by its children. Called holding the lock. */
    private List<Item> scan() {
        List<Item> items = new ArrayList<>();
        Item root = new Item();
        root.mId = "0";
        root.mParent = "-1";
        root.mFile = mDir;
        root.mTitle = mDir.getName();
        root.mFolder = true;
        items.add(root);
        root.mCount = scan(mDir, "", "0", items);
        return items;
    }

    /** Adds dir's files and sub-folders by name, each with a stable id; returns how many. path ends in "/" or is "". */
    private int scan(File dir, String path, String parent, List<Item> items) {
        File[] files = dir.listFiles(f -> (f.isFile() || f.isDirectory()) && !f.getName().startsWith("."));
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = path + f.getName();
            String id = mIds.get(name);
            if (id == null) {
                id = String.valueOf(++mNextId);
                mIds.put(name, id);
                mNames.put(id, name);
            }
            Item it = new Item();
            it.mId = id;
            it.mParent = parent;
            it.mFile = f;
            items.add(it);
            if (f.isDirectory()) {
                it.mTitle = f.getName();
                it.mClass = "object.container.storageFolder";
                it.mFolder = true;
                it.mCount = scan(f, name + "/", id, items);
                continue;
            }
            int dot = f.getName().lastIndexOf('.');
            it.mTitle = dot > 0 ? f.getName().substring(0, dot) : f.getName();
            String[] type = byExt(dot > 0 ? f.getName().substring(dot + 1) : "");
            it.mMime = type == null ? "application/octet-stream" : type[1];
            it.mClass = type == null ? "object.item" : type[2];
        }
        return files.length;
    }

    private String item(Item it) {
        if (it.mFolder) {
            return "<container id=\"" + it.mId + "\" parentID=\"" + it.mParent + "\" childCount=\"" + it.mCount
                    + "\" restricted=\"0\" searchable=\"1\"><dc:title>" + StandIn.esc(it.mTitle)
                    + "</dc:title><upnp:class>" + it.mClass + "</upnp:class></container>";
        }
        StringBuilder b = new StringBuilder("<item id=\"" + it.mId + "\" parentID=\"" + it.mParent
                + "\" restricted=\"0\"><dc:title>"
                + StandIn.esc(it.mTitle) + "</dc:title><upnp:class>" + it.mClass + "</upnp:class><dc:date>"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date(it.mFile.lastModified())) + "</dc:date>");
        b.append("<res protocolInfo=\"http-get:*:").append(it.mMime).append(":DLNA.ORG_OP=01\" size=\"")
                .append(it.mFile.length()).append('"');
        String resolution = it.mClass.contains("imageItem") ? resolution(it.mFile) : null;
        if (resolution != null) {
            b.append(" resolution=\"").append(resolution).append('"');
        }
        return b.append('>').append(mHost.url("/media/" + it.mId)).append("</res></item>").toString();
    }

    private static String didl(String body) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/"
                + "1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + body + "</DIDL-Lite>";
    }

    /** "WxH" of a PNG (IHDR) or JPEG (first SOF marker); null if not found. */
    private static String resolution(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            int b0 = r.read();
            if (b0 == 0x89) {
                r.seek(16);
                return r.readInt() + "x" + r.readInt();
            }
            if (b0 != 0xff || r.read() != 0xd8) {
                return null;
            }
            while (r.read() == 0xff) {
                int marker = r.read();
                int len = r.readUnsignedShort();
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    r.read();
                    int h = r.readUnsignedShort();
                    return r.readUnsignedShort() + "x" + h;
                }
                r.seek(r.getFilePointer() + len - 2);
            }
        } catch (IOException e) {
            // not an image we can read
        }
        return null;
    }

    private static String[] byExt(String ext) {
        for (String[] t : TYPES) {
            if (t[0].equalsIgnoreCase(ext)) {
                return t;
            }
        }
        return null;
    }

    private static String[] byMime(String mime) {
        for (String[] t : TYPES) {
            if (t[1].equalsIgnoreCase(mime)) {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP: files and uploads

    /** GET /media/<id>. */
    void serveFile(HttpExchange ex) throws IOException {
        File f;
        String mime;
        synchronized (this) {
            scan();
            String name = mNames.get(ex.getRequestURI().getPath().substring("/media/".length()));
            f = name == null ? null : new File(mDir, name);
            String[] type = name == null ? null : byExt(name.substring(name.lastIndexOf('.') + 1));
            mime = type == null ? "application/octet-stream" : type[1];
        }
        if (f == null || !f.isFile()) {
            StandIn.reply(ex, 404, "text/plain", StandIn.utf8("not found"));
            return;
        }
        // Any Range header is ignored and the whole file goes out with 200, though item() marks
        // each res with DLNA.ORG_OP=01, under which a DLNA server answers byte-range requests with
        // 206.
        long n = f.length();
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(200, n <= 0 ? -1 : n);
        if (n <= 0) {
            return;
        }
        try (InputStream in = Files.newInputStream(f.toPath()); OutputStream o = ex.getResponseBody()) {
            in.transferTo(o);
        }
    }

    /** POST /upload/<id>: stores the body as a new file named after the created object's title. */
    void upload(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/upload/".length());
        String[] pending;
        synchronized (this) {
            pending = ex.getRequestMethod().equals("POST") ? mPending.remove(id) : null;
        }
        if (pending == null) {
            StandIn.reply(ex, 404, "text/plain", StandIn.utf8("no such import"));
            return;
        }
        String[] type = byMime(pending[1]);
        String name = pending[0].replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_");
        if (type != null && !name.toLowerCase(Locale.ROOT).endsWith("." + type[0])) {
            name += "." + type[0];
        }
        File tmp = File.createTempFile(".upload", ".part", mDir);
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        int update;
        synchronized (this) {
            File f = FileReceiver.unique(mDir, name);
            Files.move(tmp.toPath(), f.toPath());
            mIds.put(f.getName(), id);
            mNames.put(id, f.getName());
            update = ++mUpdateId;
            mHost.event(mCds, String.valueOf(update));
        }
        StandIn.reply(ex, 200, "text/plain", new byte[0]);
    }

    // ---------------------------------------------------------------- search criteria

    /**
     * A small evaluator for SearchCriteria: "*", or relExp joined by and/or with parentheses, where
     * relExp is property (contains|derivedfrom) "string" or property exists true|false.
     */
    private static final class Criteria {
        private final List<String> mTokens = new ArrayList<>();
        private int mPos;

        Criteria(String text) throws StandIn.Fault {
            Matcher m = Pattern.compile("\\s*(?:(\\()|(\\))|\"((?:\\\\.|[^\"\\\\])*)\"|([^\\s()\"]+))").matcher(text);
            int at = 0;
            while (m.find() && m.start() == at) {
                at = m.end();
                mTokens.add(m.group(3) != null ? "\"" + m.group(3).replaceAll("\\\\(.)", "$1")
                        : m.group(1) != null ? "(" : m.group(2) != null ? ")" : m.group(4));
            }
            if (!text.substring(at).trim().isEmpty()) {
                throw new StandIn.Fault(708, "Unsupported or invalid search criteria");
            }
            // a criteria string built from empty parts may start with a joining word
            while (!mTokens.isEmpty() && (mTokens.get(0).equals("and") || mTokens.get(0).equals("or"))) {
                mTokens.remove(0);
            }
            matches(null);
        }

        /** Evaluates for an item; with null it only checks the syntax. */
        boolean matches(Item it) throws StandIn.Fault {
            if (mTokens.size() == 1 && mTokens.get(0).equals("*")) {
                return true;
            }
            mPos = 0;
            boolean v = or(it);
            if (mPos != mTokens.size()) {
                throw new StandIn.Fault(708, "Unsupported or invalid search criteria");
            }
            return v;
        }

        private boolean or(Item it) throws StandIn.Fault {
            boolean v = and(it);
            while (peek("or")) {
                mPos++;
                boolean r = and(it);
                v = v || r;
            }
            return v;
        }

        private boolean and(Item it) throws StandIn.Fault {
            boolean v = rel(it);
            while (peek("and")) {
                mPos++;
                boolean r = rel(it);
                v = v && r;
            }
            return v;
        }

        private boolean rel(Item it) throws StandIn.Fault {
            if (peek("(")) {
                mPos++;
                boolean v = or(it);
                if (!peek(")")) {
                    throw new StandIn.Fault(708, "Unsupported or invalid search criteria");
                }
                mPos++;
                return v;
            }
            if (mPos + 3 > mTokens.size()) {
                throw new StandIn.Fault(708, "Unsupported or invalid search criteria");
            }
            String prop = mTokens.get(mPos);
            String op = mTokens.get(mPos + 1);
            String val = mTokens.get(mPos + 2);
            mPos += 3;
            if (op.equals("exists") && (val.equals("true") || val.equals("false"))) {
                return it == null || (value(it, prop) != null) == val.equals("true");
            }
            if (!val.startsWith("\"") || prop.startsWith("\"")) {
                throw new StandIn.Fault(708, "Unsupported or invalid search criteria");
            }
            val = val.substring(1).toLowerCase(Locale.ROOT);
            String have = it == null ? "" : value(it, prop);
            have = have == null ? null : have.toLowerCase(Locale.ROOT);
            // Only contains and derivedfrom are taken here, besides exists; doesNotContain and the
            // comparison operators =, !=, <, <=, >, >= of the ContentDirectory search grammar end
            // in fault 708.
            switch (op) {
                case "contains":
                    return have != null && have.contains(val);
                case "derivedfrom":
                    return have != null && (have.equals(val) || have.startsWith(val + "."));
                default:
                    throw new StandIn.Fault(708, "Unsupported or invalid search criteria");
            }
        }

        private boolean peek(String t) {
            return mPos < mTokens.size() && mTokens.get(mPos).equals(t);
        }

        private static String value(Item it, String prop) {
            switch (prop) {
                case "dc:title":
                    return it.mTitle;
                case "upnp:class":
                    return it.mClass;
                default:
                    return null;
            }
        }
    }
}
