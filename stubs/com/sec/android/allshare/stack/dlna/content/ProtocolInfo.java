/*
 * Stand-in for the DLNA stack library's protocolInfo value (outside code that this project
 * calls); written from the project's call sites. "<protocol>:<network>:<mime>:<additional info>",
 * a missing or empty field counts as "*".
 */
package com.sec.android.allshare.stack.dlna.content;

public class ProtocolInfo {
    private final String mProtocol;
    private final String mMimeType;
    private final String mAdditionalInfo;

    private ProtocolInfo(String[] fields) {
        mProtocol = field(fields, 0);
        mMimeType = field(fields, 2);
        mAdditionalInfo = field(fields, 3);
    }

    private static String field(String[] fields, int i) {
        return i < fields.length && !fields[i].trim().isEmpty() ? fields[i].trim() : "*";
    }

    public static ProtocolInfo parseProtocolInfo(String oneEntry) {
        return new ProtocolInfo((oneEntry == null ? "" : oneEntry.trim()).split(":", 4));
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    /* Protocol and mime equal or "*"; a mime like "image/*" covers its subtypes. */
    public boolean matches(ProtocolInfo other) {
        return (mProtocol.equals("*") || other.mProtocol.equals("*")
                || mProtocol.equalsIgnoreCase(other.mProtocol))
                && (covers(mMimeType, other.mMimeType) || covers(other.mMimeType, mMimeType));
    }

    private static boolean covers(String pattern, String mime) {
        String p = pattern.toLowerCase();
        String m = mime.toLowerCase();
        return p.equals("*") || p.equals(m) || (p.endsWith("/*") && m.startsWith(p.substring(0, p.length() - 1)));
    }
}
