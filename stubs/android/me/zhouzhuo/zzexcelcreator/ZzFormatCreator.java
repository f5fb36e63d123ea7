/*
 * Each getInstance() call gives a fresh builder, whose setters need createCellFont() to run first.
 */
package me.zhouzhuo.zzexcelcreator;

import jxl.format.Alignment;
import jxl.format.VerticalAlignment;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WriteException;

/**
 * Stand-in for the zzexcelcreator library's cell-format builder, which no registry serves: builds a
 * jxl WritableCellFormat with only the members that ExcelUtil calls.
 */
public class ZzFormatCreator {

    private WritableFont font;
    private WritableCellFormat format;

    public static ZzFormatCreator getInstance() {
        return new ZzFormatCreator();
    }

    public ZzFormatCreator createCellFont(WritableFont.FontName fontName) {
        font = new WritableFont(fontName);
        format = new WritableCellFormat(font);
        return this;
    }

    public ZzFormatCreator setAlignment(Alignment alignment, VerticalAlignment verticalAlignment) throws WriteException {
        format.setAlignment(alignment);
        format.setVerticalAlignment(verticalAlignment);
        return this;
    }

    public ZzFormatCreator setFontSize(int size) throws WriteException {
        font.setPointSize(size);
        return this;
    }

    public WritableCellFormat getCellFormat() {
        return format;
    }
}
