/*
 * Each test drives one job of the app end to end through AppDriver. start() launches the app and
 * grants its permissions, and the helpers type a location and serial and query them. The
 * assertions then read the screen, toasts, dialogs, the greenDAO table, the scan log file and the
 * generated workbook. store() and dao() are shared with RulesTest.
 */
package cn.com.fenvolio.mlkcpancun;

import android.view.View;

import cn.com.fenvolio.mlkcpancun.bean.PanCun;

import com.greendao.gen.PanCunDao;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test a job of the app, driven as its user does, against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The count assertions rely on each test starting with an empty table.
     */
    final AppDriver app = new AppDriver();

    @Before
    public void start() {
        // Grants the permission request shown at launch, so every test begins on MainActivity.
        app.launch().permissions(true);
    }

    void store(String cwh, String billNo) {
        store(app, cwh, billNo);
    }

    /** Queries a typed serial at a location; the camera that opens after a query is closed. */
    static void store(AppDriver app, String cwh, String billNo) {
        app.type("et_cwh", cwh);
        app.type("et_billno", billNo);
        app.tap("btn_query");
        // When a query leaves the camera screen on top, back() closes it, so the next step starts
        // again on the main screen.
        if (app.top() instanceof CaptureActivity) {
            app.back();
        }
    }

    /**
     * Reads the table through the application's own DaoSession, so counts see exactly what the app
     * stored.
     */
    static PanCunDao dao() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getDaoSession().getPanCunDao();
    }

    /**
     * Reads the whole file that FileLogger writes, decoded as UTF-8, as it was written.
     */
    static String scanLog() throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.log").toPath()), "UTF-8");
    }

    @Test
    public void startShowsMainScreenAfterPermissions() {
        assertTrue(app.log.toString().contains("opened: PermissionActivity"));
        assertTrue(app.top() instanceof MainActivity);
        assertEquals(app.top().getString(R.string.tv_message), app.text("tvMessage"));
        assertEquals("1.0", app.text("tv_version"));
        assertEquals(View.GONE, app.top().findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void typedSerialIsQueriedAndLogged() throws Exception {
        store("A-01", "YB20260001");
        assertEquals("A-01", SharePreUtils.get().getCwh());
        assertEquals(1, dao().count());
        assertTrue(scanLog().contains("【查询响应】yblsh=YB20260001 → {\"Code\":\"0000\""));
    }

    @Test
    public void detailShowsAndStoresRoll() {
        store("A-01", "YB20260001");
        String log = app.log.toString();
        // AppDriver prints the detail rows when DetailActivity opens, and its close follows right
        // after them, so that screen shows the roll and finishes with no user input.
        assertTrue(log.contains("验布流水号 = YB20260001\n    面料编码 = ML-1001\n    批号 = P2601\n    颜色 = 藏青\n    米数 = 120.5\n  closed: DetailActivity"));
        assertFalse(log.contains("EditColumns"));
        assertEquals("保存成功！1", app.toast());
        // The stored row keeps the location typed on the main screen, with the fabric code and
        // batch from the server's answer.
        PanCun stored = dao().loadAll().get(0);
        assertEquals("YB20260001 A-01 ML-1001 P2601", stored.getYblsh() + " " + stored.getCwh() + " " + stored.getMlbm() + " " + stored.getPh());
    }

    @Test
    public void cameraScanQueriesAndReopensCameraEvenAfterGunScan() throws Exception {
        app.type("et_cwh", "A-01");
        // A gun scan stores the first row; the camera scan after it is queried and stored the same
        // way, giving two, and the camera screen opens again for the next code.
        app.gun("YB20260002");
        assertTrue(app.top() instanceof MainActivity);
        app.tap("btn_scan");
        app.camera("YB20260003");
        assertTrue(app.top() instanceof CaptureActivity);
        assertEquals(2, dao().count());
        assertTrue(scanLog().contains("【摄像头】扫描条码(验布流水号): YB20260003; 仓位号：A-01"));
        // Backing out of the reopened camera shows the last camera code in the serial field.
        app.back();
        assertEquals("YB20260003", app.text("et_billno"));
    }

    @Test
    public void gunScanQueriesOnlyWhileMainScreenIsResumed() throws Exception {
        app.type("et_cwh", "A-01");
        // With the main screen resumed, the broadcast fills the serial field and is queried and
        // stored at once.
        app.gun("YB20260002");
        assertEquals("YB20260002", app.text("et_billno"));
        assertEquals("YB20260002", dao().loadAll().get(0).getYblsh());
        assertTrue(scanLog().contains("【扫码枪】扫描条码(验布流水号): YB20260002"));
        // The camera screen now covers the paused main screen, so the second broadcast stores
        // nothing and the count stays at one.
        app.tap("btn_scan");
        app.gun("YB20260003");
        assertEquals(1, dao().count());
    }

    @Test
    public void newStockTakeDeletesAllRecords() {
        store("A-01", "YB20260001");
        app.tap("btnNew");
        assertEquals(0, dao().count());
        assertEquals("盘存数据已清空，请重新盘存！", app.toast());
    }

    @Test
    public void excelHasHeaderAndOneRowPerRecord() throws Exception {
        store("A-01", "YB20260001");
        store("B-02", "YB20260002");
        // The workbook is written as LTTC/Temp/PanCun.xls in the external files directory; the
        // dialog has an empty title, hence the leading " | ".
        app.tap("btnCreateExcel");
        File file = new File(app.top().getExternalFilesDir(null), "LTTC/Temp/PanCun.xls");
        assertEquals(" | 表格创建成功，共有 2 条记录！\n路径：" + file + "\n点击上传EXCEL可将表格上传至服务器", app.dialog());
        assertTrue(app.top().findViewById(R.id.btnUploadExcel).isEnabled());
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        // One header row plus one row per record, with columns in the order location, fabric code,
        // batch, serial; getCell takes the column first.
        assertEquals(3, sheet.getRows());
        String[][] expected = {{"仓位号", "面料编码", "批号", "验布流水号"}, {"A-01", "ML-1001", "P2601", "YB20260001"}, {"B-02", "ML-1002", "P2602", "YB20260002"}};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 4; column++) {
                assertEquals(expected[row][column], sheet.getCell(column, row).getContents());
            }
        }
    }

    @Test
    public void uploadSendsExcelToServer() {
        store("A-01", "YB20260001");
        app.tap("btnCreateExcel");
        // ok() dismisses the creation dialog so the upload button can be tapped.
        app.ok();
        app.tap("btnUploadExcel");
        // The server counts the rows under the header, so one stored record reports 1; the spinner
        // is hidden again once the answer arrives.
        assertEquals("提示 | 上传成功，共接收盘存记录 1 条！", app.dialog());
        assertEquals(View.GONE, app.top().findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void countGivesLatestLocationAndItsRecords() {
        store("A-01", "YB20260001");
        store("B-02", "YB20260002");
        store("B-02", "YB20260003");
        // Reports the location of the last stored record and how many records share it: B-02 holds
        // two, and A-01 is not counted.
        app.tap("btnCount");
        assertEquals("最近扫描仓位号：B-02\n此仓位号已扫描：2条 | ", app.dialog());
    }
}
