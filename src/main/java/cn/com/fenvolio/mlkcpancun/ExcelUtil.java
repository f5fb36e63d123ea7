/*
 * Exports every PanCun row to an .xls workbook in the app's external files folder. createExcel
 * checks the write permission, deletes the old file, loads all rows and creates an empty one-sheet
 * workbook. It then fills header row 0 and one row per record through instercom. The outcome is
 * returned as a Message: what 0 means success and what -1 means failure, with the text in obj.
 */
package cn.com.fenvolio.mlkcpancun;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.fenvolio.mlkcpancun.bean.PanCun;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.format.Alignment;
import jxl.format.VerticalAlignment;
import jxl.read.biff.BiffException;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WriteException;

import me.zhouzhuo.zzexcelcreator.ZzExcelCreator;
import me.zhouzhuo.zzexcelcreator.ZzFormatCreator;

public class ExcelUtil {

    //本地Excel的名称
    private static String EXCELFILENAME = "PanCun";

    /**
     * Needs to be an Activity because requestPermissions is called on it.
     */
    Activity mContext;

    //文件的本地存储根路径
    private String path;

    public ExcelUtil(Activity context) {
        this.mContext = context;
        path = mContext.getExternalFilesDir(null).getAbsolutePath() + "/LTTC/Temp/";
    }


    //创建表格
    public Message createExcel() {
        // A new Message has what 0 and obj null, and the permission branch returns it unchanged.
        Message message = new Message();

        //检查写入权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                // The export stops here; it has to be called again once the permission is granted.
                return message;
            }
        }

        //删除存在文件
        final File f = new File(path + EXCELFILENAME + ".xls");
        if (f.exists() && f.isFile()) {
            f.delete();
        }

        //读取所有数据
        List<PanCun> listPanCun = ((MyApplication) mContext.getApplicationContext()).getDaoSession().getPanCunDao().loadAll();
        int dataSumCount = listPanCun.size();

        if (dataSumCount == 0) {
            message.obj = "没有盘存数据，请先盘存！";
            message.what = -1;
            return message;
        }

        //创建Excel表格
        try {
            // The workbook is closed right after it is created because instercom reopens the file
            // for every cell.
            ZzExcelCreator
                    .getInstance()
                    .createExcel(path, EXCELFILENAME)
                    .createSheet("sheet1")
                    .close();
        } catch (IOException | WriteException e) {
            message.obj = "生成Excel出错：" + e.getMessage();
            message.what = -1;
            return message;
        }

        //Excel表格插入数据
        try {
            //创建顶部标签

            instercom("0", "0", "仓位号");
            instercom("1", "0", "面料编码");
            instercom("2", "0", "批号");
            instercom("3", "0", "验布流水号");

            // It is incremented before each write, so the first record goes to row 1, below the
            // headers.
            int currentRow = 0;

            for (PanCun pc : listPanCun) {
                currentRow++;

                instercom("0", String.valueOf(currentRow), pc.getCwh());
                instercom("1", String.valueOf(currentRow), pc.getMlbm());
                instercom("2", String.valueOf(currentRow), pc.getPh());
                instercom("3", String.valueOf(currentRow), pc.getYblsh());
            }
        } catch (Exception ex) {
            message.obj = ex.getMessage();
            message.what = -1;
            return message;
        }

        message.obj = "表格创建成功，共有 "+dataSumCount+" 条记录！\n路径：" + path + EXCELFILENAME + ".xls\n点击上传EXCEL可将表格上传至服务器";
        message.what = 0;
        return message;
    }


    //写入内容
    private void instercom(String column, String row, String text) throws Exception {
        try {
            WritableCellFormat wcf = ZzFormatCreator.getInstance().createCellFont(WritableFont.ARIAL)
                    .setAlignment(Alignment.CENTRE, VerticalAlignment.CENTRE)
                    .setFontSize(11).getCellFormat();
            // The column width and row height are set again on every call; they are written as the
            // same values each time.
            ZzExcelCreator
                    .getInstance()
                    .openExcel(new File(path + EXCELFILENAME + ".xls"))
                    .openSheet(0)
                    .setColumnWidth(Integer.parseInt(column), 25)  //设置单元格的列宽
                    .setRowHeight(Integer.parseInt(row), 400)
                    .fillContent(Integer.parseInt(column), Integer.parseInt(row), text, wcf)
                    .close();
        } catch (IOException | WriteException | BiffException ex) {
            // Library errors are wrapped in a plain Exception, which createExcel turns into a what
            // -1 message.
            throw new Exception("写入Excel数据出错：" + ex.getMessage());
        }
    }
}
