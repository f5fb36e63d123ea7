import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

import java.io.File;

/**
 * Build step: generates the greenDAO classes of the stock-take table (bean.PanCun, and PanCunDao,
 * DaoMaster, DaoSession in com.greendao.gen) into the folder given as the first argument.
 */
public class GreenDaoSchema {
    public static void main(String[] args) throws Exception {
        Schema schema = new Schema(1, "cn.com.fenvolio.mlkcpancun.bean");
        schema.setDefaultJavaPackageDao("com.greendao.gen");
        Entity panCun = schema.addEntity("PanCun");
        panCun.addIdProperty().autoincrement();
        panCun.addStringProperty("yblsh"); //验布流水号
        panCun.addStringProperty("cwh"); //仓位号
        panCun.addStringProperty("mlbm"); //面料编码
        panCun.addStringProperty("ph"); //批号
        new File(args[0]).mkdirs();
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
