/*
 * Shows one fabric-roll record from a JSON reply as a list of name/value rows and saves it to the
 * local PanCun table. onCreate parses the "info" extra, builds datas, and then calls saveData at
 * once. saveData rebuilds a map from datas, so the list rows are the only path data takes into the
 * database. The save button calls saveData again after a failure, and the return button just
 * closes the screen.
 */
package cn.com.fenvolio.mlkcpancun;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.fenvolio.mlkcpancun.bean.PanCun;

import com.greendao.gen.PanCunDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView mListView;
    private Button mButtonSave;
    private Button mButtonReturn;
    /**
     * Holds one row per key of the first Result object; both the list adapter and saveData read
     * it.
     */
    private List<ListModel> datas = new ArrayList<>();
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        mListView = findViewById(R.id.list_detail);
        mButtonSave = findViewById(R.id.btn_save);
        mButtonReturn = findViewById(R.id.btn_return);
        mButtonSave.setOnClickListener(this);
        mButtonReturn.setOnClickListener(this);
        String info = getIntent().getStringExtra("info");
        Log.d("ifu25", "onCreate: " + info);

        try {
            JSONObject infoJson = new JSONObject(info);

            // Only the first element of Result is used; any further records are ignored.
            JSONObject roll = infoJson.getJSONArray("Result").getJSONObject(0);
            // Keys listed here get true as the third ListModel argument; every other key gets
            // false.
            String[] xAlignLeft = new String[]{"a", "b"};

            String yblsh = roll.getString("验布流水号");
            String mlbm = roll.getString("面料编码");
            // org.json's getString turns a JSON null into the text "null", so that text counts as
            // missing too.
            if (mlbm.equals("null") || mlbm.isEmpty()) {
                showToast("保存失败，未查询到验布流水号为：" + yblsh + "的数据！");
                finish();
                return;

            } else {
                PanCunDao panCunDao = ((MyApplication) getApplication()).getDaoSession().getPanCunDao();
                // unique() yields the matching row or null; it is looked up here only to warn
                // about a repeat save.
                PanCun pancun = panCunDao.queryBuilder().where(PanCunDao.Properties.Yblsh.eq(yblsh)).build().unique();

                Iterator<String> iterator = roll.keys();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    if (name.equals("EditColumns")) continue;
                    // Appending "" turns numbers, booleans and JSON null into text, for example 12
                    // becomes "12".
                    ListModel model = new ListModel(name, roll.get(name) + "", IsContain(xAlignLeft, name));
                    datas.add(model);
                }

                if (pancun != null) {
                    Toast.makeText(getApplicationContext(), "注意：此单据已保存过！", Toast.LENGTH_SHORT).show();

                }

                ListAdapter adapter = new ListAdapter(DetailActivity.this, R.layout.item_list_detail, datas);
                mListView.setAdapter(adapter);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without the Result array or one of its keys has nothing to save.
            showToast("保存失败，数据解析出错！" + e.getMessage());
            finish();
            return;
        }

        // Saving runs as soon as the screen opens; when it succeeds, saveData finishes the
        // activity.
        saveData();
    }

    /**
     * Exact, case-sensitive linear match; an empty array always gives false.
     */
    public static boolean IsContain(String[] strings, String str) {
        for (String a : strings) {
            if (a.equals(str)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save: {
                saveData();
                break;
            }
            case R.id.btn_return: {
                finish();
                break;
            }
        }
    }

    private void saveData() {
        // The raw Map returns Object from get, so the values below are made into text with + "".
        Map map = new HashMap<String, String>();
        for (ListModel model : datas) {
            map.put(model.getName(), model.getValue());
        }

        try {
            PanCunDao panCunDao = ((MyApplication) getApplication()).getDaoSession().getPanCunDao();
            PanCun pancun = panCunDao.queryBuilder().where(PanCunDao.Properties.Yblsh.eq(map.get("验布流水号"))).build().unique();
            // An existing row with the same 验布流水号 is left untouched, so a record is stored at most
            // once.
            if (pancun == null) {
                pancun = new PanCun();
                // A key missing from datas gives null, which is saved as the text "null".
                pancun.setYblsh(map.get("验布流水号") + "");
                pancun.setCwh(SharePreUtils.get().getCwh());
                pancun.setMlbm(map.get("面料编码") + "");
                pancun.setPh(map.get("批号") + "");

                // The toast shows the row id that insert returns.
                showToast("保存成功！" + panCunDao.insert(pancun));
            }

            // The screen closes both after an insert and when the record already exists.
            finish();
        } catch (Throwable e) {
            // On any failure the screen stays open, so the user can press save again.
            showToast("保存出错！" + e.getMessage());
        }
    }


    private void showToast(String text) {
        if (mToast != null) {
            mToast.setText(text);
        } else {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }

        mToast.show();
    }
}
