/*
 * Runs a stock-count screen: a location number and a fabric inspection serial number are sent to
 * the app server, and a successful reply opens DetailActivity. The serial can be typed, scanned by
 * camera, or scanned by a scanner that sends a broadcast. Server queries run on worker threads and
 * report back to the main thread through mHandler; Excel creation reports through mHandlerExcel.
 * Each scan or query first saves the location in SharePreUtils. Each scan puts a trace id in an
 * inheritable thread-local so the query thread can log it, and the scan receiver is registered in
 * onResume and removed in onPause.
 */
package cn.com.fenvolio.mlkcpancun;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.fenvolio.mlkcpancun.bean.PanCun;
import cn.com.fenvolio.mlkcpancun.permission.PermissionActivity;
import cn.com.fenvolio.mlkcpancun.permission.PermissionChecker;
import cn.com.fenvolio.mlkcpancun.utils.FileLogger;
import cn.com.fenvolio.mlkcpancun.utils.ScanTraceIdGenerator;

import com.greendao.gen.DaoSession;
import com.greendao.gen.PanCunDao;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends AppCompatActivity {

    private Button mButtonQuery, mButtonNew, mButtonCreateExcel, mButtonUploadExcel, mButtonCount; //查询、新盘存、生成EXCEL、上传EXCEL、统计本仓按钮
    private TextView mTvMessage; //返回信息框
    private EditText mEtCwh, mEtBillNO;  //仓位号输入框、验布流水号输入框
    private ImageButton mImgbtnScan; //镜头扫描按钮
    private ProgressBar mLoading;
    private static final int REQUEST_CODE_QRCODE = 1;
    private static final int REQUEST_CODE_PERMISSION = 0;
    private boolean mIsKeepScan = false; //此变量用于：当镜头扫描时，如果源条码验布流水号未盘存，或后台服务出错等，返回后是否继续打开镜头扫描
    private boolean mIsBroadcast = false; //标记是镜头还是条码枪扫描
    /**
     * Restricts the client to HTTP/1.1, so HTTP/2 is never negotiated with the server.
     */
    private final OkHttpClient ok = new OkHttpClient.Builder().protocols(Collections.singletonList(Protocol.HTTP_1_1)).build(); //okhttp客户端
    /**
     * QueryData appends the query string to this base, and uploadExcel appends "/Upload".
     */
    private static final String APPSERVER = System.getProperty("mlkcpancun.appserver", "https://app.company.example/api/YnDyeFabPanCun"); //APP服务地址（生产环境；系统属性mlkcpancun.appserver可改指他处）
    private static final String EXCELFILENAME = "PanCun"; //生成的Excel表名
    private static final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LTTC/Temp/"; //临时目录

    /**
     * Inheritable so that a thread started while a scan's id is set copies that id; QueryData
     * reads it on that thread and then clears it.
     */
    private static final InheritableThreadLocal<String> traceIdLocal = new InheritableThreadLocal<>();

    ScanManager mScanDevice;
    /**
     * Action of the scanner's broadcast; mScanReceiver reads the barcode bytes from it.
     */
    private static final String SCAN_ACTION = "scan.rcv.message";
    /**
     * Lets onResume skip registering the receiver again while it is still registered.
     */
    private boolean isScanReceiverRegistered = false;

    private Toast mToast;
    private PermissionChecker mPermissionsChecker; // 权限检测器
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}; //需要的权限


    //弹出Toast提示
    private void showToast(String msg) {
        if (mToast != null) {
            mToast.setText(msg);
        } else {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在加载之前初始化
        FileLogger.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();

        mButtonQuery = findViewById(R.id.btn_query);
        mButtonNew = findViewById(R.id.btnNew);
        mButtonCreateExcel = findViewById(R.id.btnCreateExcel);
        mButtonUploadExcel = findViewById(R.id.btnUploadExcel);
        mButtonCount = findViewById(R.id.btnCount);
        mTvMessage = findViewById(R.id.tvMessage);
        mEtCwh = findViewById(R.id.et_cwh);
        mEtBillNO = findViewById(R.id.et_billno);
        mImgbtnScan = findViewById(R.id.btn_scan);
        mLoading = findViewById(R.id.progress_loading);

        //返回信息文本
        mTvMessage.setText(R.string.tv_message);
        //版本号
        TextView tvVersion = findViewById(R.id.tv_version);
        // The version label is fixed here and does not come from the package.
        tvVersion.setText("1.0");
        //進度條
        mLoading.setVisibility(View.GONE);
        mPermissionsChecker = new PermissionChecker(this); //权限检测器

        //点击镜头扫描事件
        mImgbtnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path needs a location number before the scanner opens, because the
                // scan result is logged and queried with the saved location.
                String cwh = mEtCwh.getText().toString().trim(); //仓位号
                if (cwh.equals("")) {
                    showToast("请输入仓位号!");
                    return;
                }

                //保存仓位号
                SharePreUtils.get().setCwh(cwh);

                //开启二维码扫描
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                // The scanned text comes back in onActivityResult under REQUEST_CODE_QRCODE.
                startActivityForResult(intent, REQUEST_CODE_QRCODE);
            }
        });

        //查询按钮事件
        mButtonQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //源条码号（验布流水号）
                final String billNO = mEtBillNO.getText().toString();
                if (billNO.equals("")) {
                    showToast("请输入验布流水号");
                    return;
                }

                //仓位号
                String cwh = mEtCwh.getText().toString().trim();
                if (cwh.equals("")) {
                    showToast("请输入仓位号!");
                    return;
                }

                //保存仓位号
                SharePreUtils.get().setCwh(cwh);

                //开始接口查询相关数据
                mLoading.setVisibility(View.VISIBLE);
                // The network call cannot run on the main thread, so it runs on a new thread.
                // Because the thread is created here, it copies any trace id the scan path has
                // just set.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        try {
                            String data = QueryData(billNO); //调用查询接口
                            JSONObject obj = new JSONObject(data);
                            // Only Code "0000" counts as success. what=0 carries the whole JSON
                            // text for the detail screen, and any other code carries the server's
                            // Msg for a toast.
                            if (obj.get("Code").toString().equals("0000")) {
                                message.obj = data;
                                message.what = 0;
                                mHandler.sendMessage(message);
                            } else {
                                //查询失败信息提示
                                message.obj = obj.get("Msg").toString();
                                message.what = -1;
                                mHandler.sendMessage(message);
                            }
                        } catch (Exception ex) {
                            message.obj = "查询出错！" + ex.getMessage();
                            message.what = -1;
                            mHandler.sendMessage(message);
                        }
                    }
                }).start();

            }
        });

        //新盘存按钮事件
        mButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空所有数据库内的盘存资料
                DaoSession mDaoSession = ((MyApplication) getApplication()).getDaoSession();
                PanCunDao dao = mDaoSession.getPanCunDao();
                // Deletes every stored count row at once, with no confirmation step.
                dao.deleteAll();
                showToast("盘存数据已清空，请重新盘存！");
            }
        });

        //生成EXCEL表格按钮事件
        mButtonCreateExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonCreateExcel.setText("生成中...");
                // Both buttons stay disabled until mHandlerExcel re-enables them, so no upload can
                // start while the file is being written.
                mButtonCreateExcel.setEnabled(false);
                mButtonUploadExcel.setEnabled(false);

                //生成表格
                new Thread() {
                    @Override
                    public void run() {
                        ExcelUtil excelUtil = new ExcelUtil(MainActivity.this);
                        // ExcelUtil builds the Message itself; mHandlerExcel only shows its obj
                        // text.
                        Message message = excelUtil.createExcel();
                        mHandlerExcel.sendMessage(message);
                    }
                }.start();
            }
        });

        //上传EXCEL表格按钮事件
        mButtonUploadExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadExcel();
            }
        });

        //统计本仓按钮事件
        mButtonCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DaoSession mDaoSession = ((MyApplication) getApplication()).getDaoSession();
                PanCunDao dao = mDaoSession.getPanCunDao();

                //查询已盘存总数
                int totalRows = (int) dao.count();
                if (totalRows == 0) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("没有盘存数据，请先盘存！")
                            .setPositiveButton("确定", null)
                            .create()
                            .show();
                    return;
                }

                // Takes the row at the final offset as the latest scan. For example, with 5 rows
                // it reads offset 4 with a limit of 1.
                PanCun panCun = dao.queryBuilder().limit(1).offset(totalRows - 1).list().get(0);
                String cwh = panCun.getCwh();
                // The literal string "null" stored as a location means the last scanned fabric had
                // no stock balance, so there is no location to group by.
                if (cwh.equals("null")) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("最近一次扫描的面料在库存明细账上没有结存，所以没有取到仓位号，因此无法根据仓位号进行统计！")
                            .setPositiveButton("确定", null)
                            .create()
                            .show();
                    return;
                }

                //统计本仓盘存数
                long rowsInThisCwh = dao.queryBuilder().where(PanCunDao.Properties.Cwh.eq(cwh)).list().size();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("最近扫描仓位号：" + cwh + "\n此仓位号已扫描：" + rowsInThisCwh + "条")
                        .setPositiveButton("确定", null)
                        .create().show();
            }
        });
    }


    //生成后的消息提示过程
    private final Handler mHandlerExcel = new Handler() {
        @Override
        public void handleMessage(Message message) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message.obj.toString())
                    .setPositiveButton("确定", null)
                    .create()
                    .show();
            mButtonCreateExcel.setText("生成EXCEL");
            mButtonCreateExcel.setEnabled(true);
            mButtonUploadExcel.setEnabled(true);
            super.handleMessage(message);
        }
    };

    /**
     * Gets the query thread's result: what=-1 shows a toast and what=0 opens the detail screen.
     * Both hide the progress bar first.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            //进度条消失
            mLoading.setVisibility(View.GONE);

            //判断返回的信息
            switch (message.what) {
                case -1:
                    showToast(message.obj.toString());
                    break;
                case 0:
                    //跳转到详情窗体
                    Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                    intent.putExtra("info", (String) message.obj);
                    // 判断是广播还是镜头，镜头扫描时返回后继续打开镜头扫描
                    if (mIsBroadcast) {
                        mIsKeepScan = false;
                    } else {
                        mIsKeepScan = true;
                    }
                    startActivity(intent);
                    break;
            }
            super.handleMessage(message);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        //判断是否授权...（使用Android6.0的动态权限）
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            PermissionActivity.startActivityForResult(this, REQUEST_CODE_PERMISSION, PERMISSIONS);
        } else if (mIsKeepScan) {
            // The flag is cleared before the click, so the camera reopens only once per detail
            // visit.
            mIsKeepScan = false;
            // The click goes back through the location check and saves the location again before
            // the scanner starts.
            mImgbtnScan.performClick();
        }

        //处理广播扫描
        if (!isScanReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SCAN_ACTION);
            // Registered on every resume and removed on every pause, so scanner broadcasts reach
            // only the visible screen.
            registerReceiver(mScanReceiver, filter);
            isScanReceiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 隐藏Toast
        if (mToast != null) {
            mToast.cancel();
        }

        //移除广播扫描
        try {
            // Throws IllegalArgumentException if the receiver is not registered, and that case is
            // ignored.
            unregisterReceiver(mScanReceiver);
            isScanReceiverRegistered = false;
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_QRCODE:
                // A cancelled scan leaves the field unchanged and runs no query.
                if (resultCode == RESULT_OK) {
                    // The scanner activity returns the decoded text in the "result" extra.
                    String result = data.getExtras().getString("result");
                    mIsBroadcast = false; //镜头扫描
                    String cwh = SharePreUtils.get().getCwh();
                    // A new id is created for each scan, so the log lines for the scan and its
                    // query reply can be matched.
                    String traceId = ScanTraceIdGenerator.generate();
                    traceIdLocal.set(traceId);

                    FileLogger.d("TraceId=" + traceId + " 【摄像头】扫描条码(验布流水号): " + result + "; 仓位号：" + cwh);
                    mEtBillNO.setText(result);
                    // Runs the same validation and query path as a manual tap, so an empty
                    // location field still stops it. The query's thread has inherited the trace
                    // id by now, so the main thread drops it for later manual queries.
                    mButtonQuery.performClick();
                    traceIdLocal.remove();

                }
                break;
            case REQUEST_CODE_PERMISSION:
                if (resultCode == RESULT_CANCELED) {
                    // Closes the screen if the user backs out of granting permissions.
                    finish();
                }
                break;

            default:
                break;
        }
    }

    //调用接口查询条码
    private String QueryData(String billNo) throws IOException {
        // The serial is encoded as UTF-8 for the yblsh parameter. For example, a space becomes
        // "+".
        Request request = new Request.Builder()
                .url(APPSERVER + "?yblsh=" + URLEncoder.encode(billNo, "UTF-8"))
                .build();
        Response response = ok.newCall(request).execute();
        // A non-2xx status closes the response and throws. The query thread turns this into a
        // "查询出错" toast.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("网络错误。" + response);
        }

        String data = response.body().string();
        // 每次结束后清理traceId
        String traceId = "unknown";
        try {
            traceId = traceIdLocal.get();
        } finally {
            traceIdLocal.remove();
        }

        FileLogger.d("TraceId=" + traceId + " 【查询响应】yblsh=" + billNo + " → " + data);
        return data;
    }

    //上传EXCEL表格
    private void uploadExcel() {
        // Looks under the app-specific external files directory, which must match the path where
        // ExcelUtil writes PanCun.xls.
        String filePath = getExternalFilesDir(null).getAbsolutePath() + "/LTTC/Temp/PanCun.xls";
        File excelFile = new File(filePath);
        if (!excelFile.exists()) {
            showToast("盘存表格未生成，请先生成！");
            return;
        }
        //进度条显示
        mLoading.setVisibility(View.VISIBLE);

        //上传EXCEL表格
        RequestParams mParams = new RequestParams(APPSERVER + "/Upload"); //Upload接口
        // The file is sent as multipart form data under the field name "file".
        mParams.setMultipart(true);
        mParams.addBodyParameter("file", new File(filePath));
        x.http().post(mParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject obj = new JSONObject(content); //转为json对象
                    String msg;
                    // Code "0000" shows the server's Result text, and any other code shows its
                    // Msg.
                    if (obj.getString("Code").equals("0000")) {
                        msg = obj.getString("Result");
                    } else {
                        msg = obj.getString("Msg");
                    }
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("提示")
                            .setMessage(msg)
                            .setPositiveButton("确定", null)
                            .create().show();
                } catch (JSONException ex) {
                    showToast("上传出错!" + ex.getMessage());
                }
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the progress bar is hidden in every
                // case.
                mLoading.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示")
                        .setMessage("文件上传被取消")
                        .setPositiveButton("确定", null)
                        .create().show();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示")
                        .setMessage("文件上传出错！" + ex.getMessage())
                        .setPositiveButton("确定", null)
                        .create().show();
            }
        });
    }

    private void initView() {
        mTvMessage = findViewById(R.id.tvMessage);
    }

    /**
     * Handles scanner broadcasts: it marks the scan as a broadcast, so mHandler does not reopen
     * the camera, then fills the serial field and starts the same query path as a manual tap.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //标记为条码枪（广播）扫描
            mScanDevice = new ScanManager();
            mIsBroadcast = true;

            //清空文本框内容（保险起见）
            mEtBillNO.setText("");

            byte[] barocode = intent.getByteArrayExtra("barocode");
            // The barcode array can be longer than the code itself, so only the first "length"
            // bytes are used. For example, a length of 12 keeps bytes 0 through 11.
            int barocodelen = intent.getIntExtra("length", 0);
            byte temp = intent.getByteExtra("barcodeType", (byte) 0);
            byte[] aimid = intent.getByteArrayExtra("aimid");
            // Bytes are decoded with the platform default charset.
            String barcodeStr = new String(barocode, 0, barocodelen);
            String cwh = SharePreUtils.get().getCwh();
            String traceId = ScanTraceIdGenerator.generate();
            // The query thread started by performClick copies this id. The main thread then
            // removes its own copy so manual queries do not reuse it.
            traceIdLocal.set(traceId);

            // 将获取到的条码写入日志
            FileLogger.d("TraceId=" + traceId + " 【扫码枪】扫描条码(验布流水号): " + barcodeStr + "; 仓位号：" + cwh);

            // 将条码以文本方式显示
            mEtBillNO.setText(barcodeStr);

            // 触发查询
            mButtonQuery.performClick();
            traceIdLocal.remove();
        }

    };
}
