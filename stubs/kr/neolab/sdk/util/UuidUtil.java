package kr.neolab.sdk.util;

import java.util.Locale;

/**
 * STAND-IN for the pen SDK's scan-record reader (the SDK is not served). The stand-in pen
 * advertises, among the usual BLE AD structures ([length][type][data...]), one manufacturer
 * specific structure (type 0xFF) whose data is:
 * <pre>
 *   0-1  vendor id 0x4E 0x50 ("NP"), which marks a pen
 *   2-7  the pen's SPP (classic Bluetooth) address, most significant byte first
 *   8    colour code
 *   9    company code
 *   10   product code
 * </pre>
 */
public class UuidUtil {
    static final int AD_MANUFACTURER = 0xFF;
    static final byte VENDOR_0 = 0x4E;
    static final byte VENDOR_1 = 0x50;
    private static final int PEN_DATA_LENGTH = 11;

    /**
     * The pen's SPP address ("AA:BB:CC:DD:EE:FF") from its scan record; null for a record that is
     * not a pen's.
     */
    public static String changeAddressFromLeToSpp(byte[] scanRecord) {
        int at = penData(scanRecord);
        if (at < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format(Locale.US, "%02X", scanRecord[at + i] & 0xFF));
        }
        return sb.toString();
    }

    public static int getColorCodeFromUUID(byte[] scanRecord) {
        return penByte(scanRecord, 8);
    }

    public static int getCompanyCodeFromUUID(byte[] scanRecord) {
        return penByte(scanRecord, 9);
    }

    public static int getProductCodeFromUUID(byte[] scanRecord) {
        return penByte(scanRecord, 10);
    }

    private static int penByte(byte[] scanRecord, int index) {
        int at = penData(scanRecord);
        return at < 0 ? -1 : scanRecord[at + index] & 0xFF;
    }

    /**
     * Where the pen's manufacturer data starts in the record, or -1.
     */
    static int penData(byte[] scanRecord) {
        int pos = 0;
        while (scanRecord != null && pos + 1 < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int data = pos + 2;
            if (type == AD_MANUFACTURER && length - 1 >= PEN_DATA_LENGTH
                    && scanRecord[data] == VENDOR_0 && scanRecord[data + 1] == VENDOR_1) {
                return data;
            }
            pos += 1 + length;
        }
        return -1;
    }
}
