/*
 * Static helpers that answer device questions: whether the screen counts as a tablet, whether the
 * device looks like an emulator, the SDK level, and whether a system HTTP proxy is set.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

public class DeviceUtils {

    /**
     * Tablet 판별 ( platform tablet layout 설정을 확인 )
     */
    public static boolean isTablet(Context context) {
        // isTabletOSVersion is always true, so hasTabletLayout alone decides the result.
        return isTabletOSVersion() && hasTabletLayout(context);
    }

    /**
     * 전화 가능 단말 여부 ( 항상 true 반환 )
     */
    public static boolean isTelephony(Context context) {

        String strTemp = CommonLibUtil.getVariableFromStorage("KEY_IS_FOR_KIDS", context);

        if( !TextUtils.isEmpty( strTemp ) )
            Boolean.valueOf(strTemp.toLowerCase().trim()).booleanValue();
        return true;
    }

    /**
     * Tablet OS 버전 조건 ( 항상 true )
     */
    public static boolean isTabletOSVersion() {
        return true;
    }

    /**
     * Tablet Layout ( LARGE 또는 XLARGE )
     */
    public static boolean hasTabletLayout(Context context) {
        // Masking keeps only the screen-size bits of screenLayout.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size == Configuration.SCREENLAYOUT_SIZE_LARGE) || (size == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static boolean isEmulator() {
        // Matches by substring of the model name only.
        return Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK");
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceType(Context context){
        return isTablet(context)?"tablet":"phone";
    }

    public static boolean isProxySetting(Context context) {
        try {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");

            // A missing port becomes -1 and so counts as no proxy. A port that is not a number
            // throws NumberFormatException, which the catch turns into false.
            int proxy = Integer.parseInt((proxyPort == null ? "-1" : proxyPort));

            // True only when a non-empty host and a port of 0 or more are both set.
            if((proxyHost !=null && !proxyHost.equals("")) && proxy >= 0){
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
