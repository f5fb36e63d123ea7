/*
 * Keeps the last location number in the private preferences file "data" through an enum-backed
 * singleton. onCreate must run first, as MyApplication does, because the instance's preferences
 * stay null until then and reads or writes would fail. setCwh saves the value asynchronously with
 * apply.
 */
package cn.com.fenvolio.mlkcpancun;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreUtils {

    private static final String PREF_NAME = "data";
    private SharedPreferences share;

    //仓位号
    private final static String CWH = "cwh";

    public static SharePreUtils get() {
        return INSTANCE.SINGLETON.instance;
    }

    public static void onCreate(Context context) {
        if (INSTANCE.SINGLETON.instance.share == null) {
            INSTANCE.SINGLETON.instance.share = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }


    private enum INSTANCE {
        SINGLETON;
        SharePreUtils instance = new SharePreUtils();
    }


    //仓位号
    public String getCwh() {
        return share.getString(CWH, null);
    }

    public void setCwh(String cwh) {
        share.edit().putString(CWH, cwh).apply();
    }
}
