/*
 * Covers the refusals and failures behind the jobs in JobsTest. Each test launches the app itself
 * through AppDriver, so the permission answer can vary. The assertions read toasts, dialogs and
 * the greenDAO table through JobsTest.dao().
 */
package cn.com.fenvolio.mlkcpancun;

import android.view.View;

import cn.com.fenvolio.mlkcpancun.bean.PanCun;

import java.io.File;
import java.nio.file.Files;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cn.com.fenvolio.mlkcpancun.JobsTest.dao;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The checks, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    final AppDriver app = new AppDriver();

    void store(String cwh, String billNo) {
        JobsTest.store(app, cwh, billNo);
    }

    @Test
    public void declinedPermissionsCloseTheApp() {
        // Declining finishes the whole app, leaving no activity on AppDriver's stack.
        app.launch().permissions(false);
        assertNull(app.top());
    }

    @Test
    public void emptySerialOrLocationIsRefused() {
        app.launch().permissions(true);
        // With both fields empty the serial is checked first; once the serial is typed, the
        // missing location is reported.
        app.tap("btn_query");
        assertEquals("请输入验布流水号", app.toast());
        app.type("et_billno", "YB20260001");
        app.tap("btn_query");
        assertEquals("请输入仓位号!", app.toast());
        // btn_scan also needs the location, so no camera screen opens.
        app.tap("btn_scan");
        assertFalse(app.log.toString().contains("opened: CaptureActivity"));
        assertEquals(0, dao().count());
    }

    @Test
    public void failedQueryShowsWhyAndStoresNothing() throws Exception {
        app.launch().permissions(true);
        // A blank serial passes the app's own emptiness check and reaches the server, whose Code
        // 1001 message becomes the toast.
        store("A-01", "  ");
        assertEquals("验布流水号不能为空！", app.toast());
        int port = AppDriver.server.port();
        // With the server stopped the query fails at the connection; finally restarts it on the
        // same port, so the URL in the system property stays valid.
        AppDriver.server.stop();
        try {
            store("A-01", "YB20260001");
            assertTrue(app.toast().startsWith("查询出错！"));
        } finally {
            AppDriver.server = new AppServer(port);
        }
        assertEquals(View.GONE, app.top().findViewById(R.id.progress_loading).getVisibility());
        assertEquals(0, dao().count());
    }

    @Test
    public void rollWithoutFabricCodeIsNotStored() {
        app.launch().permissions(true);
        store("A-01", "YB20260004");
        assertEquals("保存失败，未查询到验布流水号为：YB20260004的数据！", app.toast());
        store("A-01", "YB20260005");
        // "No value for 面料编码" is org.json's message for a missing key, so this roll's answer lacks
        // the field entirely, while YB20260004 came back with it null.
        assertEquals("保存失败，数据解析出错！No value for 面料编码", app.toast());
        assertTrue(app.top() instanceof MainActivity);
        assertEquals(0, dao().count());
    }

    @Test
    public void storedSerialIsNotStoredTwice() {
        app.launch().permissions(true);
        store("A-01", "YB20260001");
        // The same serial at another location: the first record keeps A-01 and no second row is
        // added.
        store("B-02", "YB20260001");
        assertEquals("注意：此单据已保存过！", app.toast());
        assertEquals("A-01", dao().loadAll().get(0).getCwh());
        assertEquals(1, dao().count());
    }

    @Test
    public void excelAndCountNeedRecords() {
        app.launch().permissions(true);
        app.tap("btnCreateExcel");
        // With no records no file is written; this dialog puts the message after an empty title,
        // while the count dialog puts it in the title.
        assertEquals(" | 没有盘存数据，请先盘存！", app.dialog());
        assertFalse(new File(app.top().getExternalFilesDir(null), "LTTC/Temp/PanCun.xls").exists());
        app.ok();
        app.tap("btnCount");
        assertEquals("没有盘存数据，请先盘存！ | ", app.dialog());
    }

    @Test
    public void uploadNeedsReadableGeneratedFile() throws Exception {
        app.launch().permissions(true);
        app.tap("btnUploadExcel");
        assertEquals("盘存表格未生成，请先生成！", app.toast());
        File file = new File(app.top().getExternalFilesDir(null), "LTTC/Temp/PanCun.xls");
        file.getParentFile().mkdirs();
        // A file that is not a workbook is still uploaded; the server's jxl read fails, which
        // comes back as Code 9999 and is shown in a 提示 dialog.
        Files.write(file.toPath(), "not a workbook".getBytes());
        app.tap("btnUploadExcel");
        assertTrue(app.dialog().startsWith("提示 | 请求无法处理："));
    }

    @Test
    public void countCannotUseLatestRecordWithoutLocation() {
        app.launch().permissions(true);
        store("A-01", "YB20260001");
        PanCun noStock = new PanCun();
        noStock.setYblsh("YB20260002");
        // cwh holds the text "null", which the count reports as a roll without stock rather than
        // as a location.
        noStock.setCwh("null");
        dao().insert(noStock);
        app.tap("btnCount");
        assertTrue(app.dialog().startsWith(" | 最近一次扫描的面料在库存明细账上没有结存"));
    }
}
