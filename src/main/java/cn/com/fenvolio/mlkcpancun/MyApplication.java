/*
 * Sets up process-wide services at startup: it binds SharePreUtils to its preferences, starts
 * xUtils for uploads, and opens the MlkcPanCunInfo.db greenDAO database, whose single DaoSession
 * MainActivity uses for count rows.
 */
package cn.com.fenvolio.mlkcpancun;

import android.app.Application;

import com.greendao.gen.DaoMaster;
import com.greendao.gen.DaoSession;

import org.greenrobot.greendao.database.Database;
import org.xutils.x;

public class MyApplication extends Application {

    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        SharePreUtils.onCreate(this);
        x.Ext.init(this);
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "MlkcPanCunInfo.db", null);

        Database db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();
    }


    public DaoSession getDaoSession() {
        return daoSession;
    }
}
