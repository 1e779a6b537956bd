/*
 * Builds a key string from a serial number and an index list held in CommonLibHandler, then uses
 * it with a shared MCrypt to encrypt and decrypt byte arrays, hex strings and files. A constructor
 * first makes sure the serial is loaded, possibly from a license asset. initKey then picks
 * characters of the serial by the listed positions to form keyValue. keyValue and mCrypt are
 * static, so each new instance or setKey call changes the key for every instance. Hex helpers
 * convert between ciphertext bytes and the strings that the String overloads take and return.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;

public class AESUtilSub {

    private static final String autoType = "AUTO";
    private static final String aes256Prefix = "AES256PD";
    private static final String algorithm = "AES";
    private static final String aes256Type = "AES-256";
    private static final String aes128Type = "AES-128";
    private static final String transformationECB = "AES/ECB/PKCS5Padding";
    private static String keyValue;
    private static MCrypt mCrypt = new MCrypt();

    private String currentTransfomation = transformationECB;

    private CommonLibHandler commHandle = CommonLibHandler.getInstance();

    public AESUtilSub() {
        this.initKey();
    }

    public AESUtilSub(Context mContext) {

        // Loads the serial only when none is cached. The first license path whose asset can be
        // read wins, and its "sn" parameter is stored in the shared handler for later instances.
        if (TextUtils.isEmpty(commHandle.g_strDummyN)) {
            try {
                String strLicenseFilePath = null;
                for (int i = 0; i < LibDefinitions.strings.APP_LICENSE_PATH.length; i++) {
                    if(IOUtils.getBytesFromAsset(mContext, LibDefinitions.strings.APP_LICENSE_PATH[i]) != null) {
                        strLicenseFilePath = LibDefinitions.strings.APP_LICENSE_PATH[i];
                        break;
                    }
                }

                commHandle.g_strDummyN = (String) FileUtil.readFileByLineFromAsset(mContext, strLicenseFilePath).getParam("sn");
            } catch (Exception e) {
                PLog.d("AESUtil", "strLicenseFilePath error.");
            }
        }
        this.initKey();
    }

    private void initKey() {

        // Splitting on the empty string yields one element per character, and on some runtimes an
        // extra empty element first.
        String dummyN[] = commHandle.g_strDummyN.split("");

        StringBuffer sbKey = new StringBuffer();
        String dummy = commHandle.g_arrDummy.replace("[", "").replace("]", "");
        // g_arrDummy is read as a bracketed, comma-separated list of zero-based positions into the
        // serial; each position appends one character, so the key is as long as the list.
        String dummys[] = dummy.split(",");

        for (int i = 0; i < dummys.length; i++) {
            // When the split produced a leading empty element, every position is shifted by one so
            // it still points at the same character.
            if (dummyN[0].equals(""))
                sbKey.append(dummyN[Integer.parseInt(dummys[i].trim()) + 1]);
            else
                sbKey.append(dummyN[Integer.parseInt(dummys[i].trim())]);

        }

        keyValue = sbKey.toString();
        if (!TextUtils.isEmpty(keyValue) && keyValue.length() == 32) {
            currentTransfomation = AESUtilSub.transformationECB;
        }
    }

    private Key generateKey() throws Exception {
        Key key = new SecretKeySpec(keyValue.getBytes("utf-8"), algorithm);
        return key;
    }

    /**
     * Uses the platform default charset, unlike generateKey, which encodes as UTF-8.
     */
    private byte[] getKey() {
        return keyValue.getBytes();
    }

    /**
     * Writes the static field, so the new key applies to all instances until the next constructor
     * call runs initKey again.
     */
    public void setKey(String key){
        AESUtilSub.keyValue = key;
    }

    public void decrypt(File sfile, File tfile) throws Exception {
        byte[] decstr = mCrypt.decryptFromFile(sfile.getAbsolutePath(), getKey());
        FileIoUtil.writeFile(tfile.getAbsolutePath(), decstr);

    }

    public byte[] decryptBytes(File sfile) throws Exception {
        return mCrypt.decryptFromFile(sfile.getAbsolutePath(), getKey());
    }

    public byte[] encrypt(byte[] str) throws Exception {
        return mCrypt.encrypt(str, getKey());
    }

    public String encrypt(String str) throws Exception {
        byte[] data = mCrypt.encrypt(str.getBytes(), getKey());
        return byteArrayToHex(data);
    }

    public String encrypt(String str, String strKey, String aesType) throws Exception {

        // Rejects keys too short for the named type: an "AES-128" request with a 10-character key
        // returns null. Any other aesType value skips this check.
        if(aesType.equals(aes128Type) && strKey.length() < 16 ||
           aesType.equals(aes256Type) && strKey.length() < 32) {
            PLog.d("AESUtil", "Encrypt key mismatch.");
            return null;
        }

        byte[] data = mCrypt.encrypt(str.getBytes(), strKey.getBytes());

        return byteArrayToHex(data);
    }

    public String decrypt(String strcrypto) throws Exception {
        byte[] data = mCrypt.decrypt(hexToByteArray(strcrypto), getKey());
        String strCrytText = new String(data);
        return strCrytText;
    }

    public String decrypt(String strcrypto, String strKey, String aesType) throws Exception {
        // aesType is not consulted here; the key bytes are used as given.
        byte[] data = mCrypt.decrypt(hexToByteArray(strcrypto), strKey.getBytes());
        String strCrytText = new String(data);
        return strCrytText;
    }

    public void encryptFile(String filepath, String filename) throws Exception {
        byte[] origbuf = FileIoUtil.readFile(filepath);
        byte[] encbuf = encrypt(origbuf);
        FileIoUtil.writeFile(filename, encbuf);
    }

    public static byte[] toBytes(String str) throws IllegalArgumentException, NumberFormatException {
        // Reads two hex digits per byte and ignores an odd trailing digit, so "0aff" gives {10,
        // -1} and "0af" gives {10}.
        int size = str.length() / 2;
        byte[] buf = new byte[size];
        for (int i = 0; i < size; i++) {
            buf[i] = Integer.valueOf(str.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return buf;
    }

    public static byte[] hexToByteArray(String hex){
        // Null or empty input gives null rather than an empty array.
        if(hex == null || hex.length() == 0){
            return null;
        }

        byte[] ba = new byte[hex.length() / 2];
        for(int i = 0; i < ba.length; i++){
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }

    public static String byteArrayToHex(byte[] ba){
        if(ba == null || ba.length == 0){
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for(int x = 0; x < ba.length; x++){
            // Prefixing "0" and keeping the last two characters pads each byte to two digits: 5
            // becomes "05", and -1 (0xff) becomes "ff".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }
}
