/*
 * Stand-in for the client SDK's ERROR enum (outside code that this project calls);
 * written from the project's call sites. Clients parse the names back, so the spellings matter.
 */
package com.sec.android.allshare;

public enum ERROR {
    SUCCESS,
    FAIL,
    INVALID_DEVICE,
    INVALID_ARGUMENT,
    ITEM_NOT_EXIST,
    NO_RESPONSE,
    BAD_RESPONSE,
    FEATURE_NOT_SUPPORTED,
    INVALID_STATE,
    NOT_SUPPORTED_FRAMEWORK_VERSION,
    INVALID_OBJECT,
    OUT_OF_MEMORY,
    NETWORK_NOT_AVAILABLE,
    CONTENT_NOT_AVAILABLE
}
