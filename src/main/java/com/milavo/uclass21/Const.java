package com.milavo.uclass21;

import android.os.ParcelUuid;

/**
 * Values of the pen connection.
 */
public class Const {
    /** Service UUIDs that pens of protocol version 2 and 5 advertise. */
    public static final ParcelUuid ServiceUuidV2 = ParcelUuid.fromString("00001a02-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid ServiceUuidV5 = ParcelUuid.fromString("00001a05-0000-1000-8000-00805f9b34fb");

    /** The kind of app that connects, as the pen is told. */
    public static final short APP_TYPE_FOR_PEN = 0x1101;
    /** The pen protocol version the app asks for. */
    public static final String REQ_PROTOCOL_VER = "2.18";
}
