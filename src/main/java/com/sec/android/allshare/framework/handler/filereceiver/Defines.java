/*
 * Constant strings for the file-transfer code: UPnP service and device type URNs, a log tag, the
 * TransportStatus key and five status values.
 */
package com.sec.android.allshare.framework.handler.filereceiver;

public class Defines {

    public static final String SERVICE_TYPE = "urn:samsung.com:service:FileTransport:1";
    public static final String DEVICE_TYPE = "urn:samsung.com:device:FileTransferServer:1";

    public static final String TAG = "[FT]-Stack";

    public static final String TRANSPORT_STATUS = "TransportStatus";
    public static final String STATUS_READY_FOR_TRANSPORT = "READY_FOR_TRANSPORT";
    public static final String STATUS_TRANSPORTING = "TRANSPORTING";
    public static final String STATUS_FINISHED = "FINISHED";
    public static final String STATUS_CANCELED = "CANCELED";
    public static final String STATUS_ERROR = "ERROR";

}
