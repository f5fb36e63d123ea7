package me.zhouzhuo.zzexcelcreator;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Stand-in for the zzexcelcreator library, which no registry serves: a small .xls writer over jxl
 * with only the members that ExcelUtil calls. Changes are written to the file on close().
 */
public class ZzExcelCreator {

    private static final ZzExcelCreator INSTANCE = new ZzExcelCreator();

    private WritableWorkbook workbook;
    private WritableSheet sheet;

    public static ZzExcelCreator getInstance() {
        return INSTANCE;
    }

    /** Starts a new workbook dir/name.xls, creating the folder. */
    public ZzExcelCreator createExcel(String dir, String name) throws IOException {
        new File(dir).mkdirs();
        workbook = Workbook.createWorkbook(new File(dir, name + ".xls"));
        return this;
    }

    public ZzExcelCreator createSheet(String name) {
        sheet = workbook.createSheet(name, workbook.getNumberOfSheets());
        return this;
    }

    /** Opens an existing workbook for writing; close() writes it back to the same file. */
    public ZzExcelCreator openExcel(File file) throws IOException, BiffException {
        WorkbookSettings settings = new WorkbookSettings();
        settings.setGCDisabled(true); // jxl would otherwise run a full System.gc() on each close
        Workbook existing = Workbook.getWorkbook(file, settings);
        workbook = Workbook.createWorkbook(file, existing);
        existing.close();
        return this;
    }

    public ZzExcelCreator openSheet(int index) {
        sheet = workbook.getSheet(index);
        return this;
    }

    public ZzExcelCreator setColumnWidth(int column, int width) {
        sheet.setColumnView(column, width);
        return this;
    }

    public ZzExcelCreator setRowHeight(int row, int height) throws WriteException {
        sheet.setRowView(row, height);
        return this;
    }

    public ZzExcelCreator fillContent(int column, int row, String content, WritableCellFormat format) throws WriteException {
        sheet.addCell(new Label(column, row, content, format));
        return this;
    }

    public void close() throws IOException, WriteException {
        workbook.write();
        workbook.close();
    }
}
