/*
 * Lists the server lines cached under "line", marks the current one, lets the user pick one to
 * hand back to the caller, and times a TCP connect to each line to grade it. onCreate loads the
 * cached user JSON and starts an InitDataListEvent. Its result arrives in
 * asyncInitDataResultListener, which builds LineData rows into one LinkedList shared by the
 * adapter and the click listener, then probes every row. Each probe goes through a LineIpAddEvent
 * whose LINE_IP_EVENT result runs startSocketCheck on a new thread, then refreshes the adapter on
 * the UI thread.
 */
package cn.com.garvilor.line;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import cn.com.garvilor.asyncevent.InitDataListEvent;
import cn.com.garvilor.asyncevent.InitDataResultListener;
import cn.com.garvilor.asyncevent.LineIpAddEvent;
import cn.com.garvilor.base.BaseAppCompatActivity;
import cn.com.garvilor.charge.ChargeActivity;
import cn.com.garvilor.line.view.LineData;
import cn.com.garvilor.line.view.LineDataAdapter;
import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.ResultStatusCurrent;
import cn.com.garvilor.param.TempCacheObject;
import cn.com.garvilor.utils.ActivityUtils;
import cn.com.garvilor.utils.AstarUtility;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garvilor.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class LineListActivity extends BaseAppCompatActivity
        implements InitDataResultListener {

    /**
     * Built anew each time a list result arrives. It stays null until then, so refreshList relies
     * on the list having been built first.
     */
    private LineDataAdapter adapter;

    /**
     * Raw user JSON read from the cache key "userDataInfo". getList reads "email" from it and the
     * list builder reads "level", so it must be loaded before getList runs.
     */
    public String userDataInfo = "";

    /**
     * Builds the Intent that opens this screen. The choice comes back through setResult in
     * backMain, so callers that want it start this screen for a result.
     */
    public static Intent create(Context context) {
        return new Intent(context, LineListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with ActivityUtils here and removed in onDestroy, so the two calls stay
        // paired over the activity's life.
        ActivityUtils.addActivity(this);
        setContentView(R.layout.activity_astar_line);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.line_title_layout);
            TextView mTitleTextView = mActionBar.getCustomView().findViewById(R.id.display_title);
            mTitleTextView.setText(getString(R.string.line_list));
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowCustomEnabled(true);
        }
        AstarUtility.forceDisableEdgeToEdge(getWindow(), this);

        // Must come before getList, which parses this string.
        userDataInfo = CacheObject.getInstance().getString("userDataInfo", "");
        getList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shared counter in CacheObject: raised on every resume and lowered on every pause. So
        // while this screen is in front it adds one, and it adds nothing once paused.
        int currentActivityShowNumber = CacheObject.getInstance().getInt("currentActivityShowNumber", 0);
        currentActivityShowNumber ++;
        CacheObject.getInstance().putInt("currentActivityShowNumber", currentActivityShowNumber);
    }
    @Override
    protected void onPause() {
        super.onPause();
        int currentActivityShowNumber = CacheObject.getInstance().getInt("currentActivityShowNumber",0);
        currentActivityShowNumber --;
        CacheObject.getInstance().putInt("currentActivityShowNumber", currentActivityShowNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtils.removeActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the user's email as the only parameter. This activity is the listener, so the reply
     * comes back through asyncInitDataResultListener.
     */
    public void getList() {
        JSONObject user = JSONObject.parseObject(userDataInfo);
        String email = user.getString("email");
        String[] para = new String[]{email};
        InitDataListEvent initDataListEvent =
                new InitDataListEvent(this, false);
        initDataListEvent.setInitDataResultListener(this);
        initDataListEvent.execute(para);
    }

    /**
     * Passes the domain and the LineData it belongs to. The LINE_IP_EVENT branch of the listener
     * reads that LineData back from the result and probes it.
     */
    private void lineIpAdd(String para, LineData l) {
        LineIpAddEvent lineIpAddEvent =
                new LineIpAddEvent(this);
        lineIpAddEvent.setInitDataResultListener(this);
        lineIpAddEvent.execute(para, l);
    }

    /**
     * Starts one lookup per row. Rows with a blank domain are dropped in socketCheck. A null or
     * empty list only shows the "no lines" toast.
     */
    public void startCheck(LinkedList<LineData> listData) {
        if (listData != null && listData.size() != 0) {
            for (int i = 0; i < listData.size(); i++) {
                socketCheck(listData.get(i));
            }
        } else {
            Toast.makeText(this, R.string.line_no_load, Toast.LENGTH_LONG).show();
        }
    }

    public void socketCheck(LineData d) {
        if (StringUtils.isBlank(d.getDomain())) {
            return;
        }
        this.lineIpAdd(d.getDomain(), d);
    }

    /**
     * Runs on a worker thread, since connect can block for up to 5000 ms. When enable_choose is 1,
     * a non-blank type stored for this domain in the "lineFstKernel" JSON map overrides node_type.
     * The type picks the port field. Any type other than the four handled keeps port "0", and no
     * probe is made for it.
     */
    private void startSocketCheck(LineData d) {
        String type = d.getNode_type();
        Integer enable_choose = d.getEnable_choose();
        if (enable_choose == 1) {
            String lineFstKernel = CacheObject.getInstance().getString("lineFstKernel", "");
            if (StringUtils.isNotBlank(lineFstKernel)) {
                JSONObject lineFstKernelObject = JSONObject.parseObject(lineFstKernel);
                String tempType = lineFstKernelObject.getString(d.getDomain());
                if (StringUtils.isNotBlank(tempType)) {
                    type = tempType;
                }
            }
        }

        String port = "0";
        if ("vless".equals(type)) {
            port = d.getVless_real_port();
        } else if ("trojan".equals(type)) {
            port = d.getPort();
        } else if ("xhttpReal".equals(type)) {
            port = d.getXhttpRealPort();
        } else if ("xhttpTls".equals(type)) {
            port = d.getXhttpTlsPort();
        }
        // A "0", null or blank port skips the probe. The row keeps its default tag-0 drawable from
        // setVip or setNormal.
        if ("0".equals(port) || StringUtils.isBlank(port)) {
            return;
        }

        Socket socket = null;
        boolean isErr = true;
        long startTime = System.currentTimeMillis();
        try {
            socket = new Socket();
            SocketAddress socAddress = new InetSocketAddress(d.getDomain(), Integer.valueOf(port));
            // A refused, unreachable or slower connect throws. That leaves isErr true, so the row
            // keeps its current tag and drawable.
            socket.connect(socAddress, 5000);
            isErr = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        if (isErr) {
            return;
        }

        // Time from before the socket was made until connect returned. It is graded in 500 ms
        // steps: 700 ms gives tag "4" and the name "locastions_singal4.png". Anything from 2500 ms
        // up to the 5000 ms timeout keeps tag "0".
        long nowTime = System.currentTimeMillis();
        long timeLength = nowTime - startTime;
        String tag = "0";
        if (timeLength < 500) {
            tag = "5";
        } else if (timeLength >= 500 && timeLength < 1000) {
            tag = "4";
        } else if (timeLength >= 1000 && timeLength < 1500) {
            tag = "3";
        } else if (timeLength >= 1500 && timeLength < 2000) {
            tag = "2";
        } else if (timeLength >= 2000 && timeLength < 2500) {
            tag = "1";
        }
        d.setTag(tag);
        String name = "locastions_singal" + d.getTag() + ".png";
        // The drawable is set on the LineData from this worker thread. The adapter only sees it
        // when refreshList runs on the UI thread afterwards.
        Drawable drawable = AstarUtility.getResBankDrawable(mContext, name);
        drawable.setBounds(0, 0, 64, 64);
        d.setDrawable(drawable);
    }

    @Override
    public void asyncInitDataResultListener(final ResultStatusCurrent resultStatusCurrent) {
        // Drops results that arrive once the screen is no longer active, so no views or toasts are
        // touched after that.
        if (!isActive()) {
            return;
        }
        // A lookup result for one line: probe it off the UI thread, then post refreshList back to
        // the UI thread. Each line's result redraws the whole list once.
        if (resultStatusCurrent.getType().intValue() == AstarConstants.LINE_IP_EVENT.intValue()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startSocketCheck(resultStatusCurrent.getLineData());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }).start();

            return;
        }
        // Any result other than a line lookup is treated as the list load. A non-zero code shows
        // the message and builds nothing.
        if (resultStatusCurrent.getCode().intValue() != 0) {
            Toast.makeText(this, resultStatusCurrent.getMsg(), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject user = JSONObject.parseObject(userDataInfo);
        int level = user.getIntValue("level");

        // The id of the saved current line, or "" when none is saved, so that line's row can be
        // marked as checked.
        String currentLineString = CacheObject.getInstance().getString("currentLine", "");
        String currentLineId = "";
        if (StringUtils.isNotBlank(currentLineString)) {
            JSONObject currentLine = JSONObject.parseObject(currentLineString);
            currentLineId = currentLine.getString("id");
        }

        String databaseLang = AstarUtility.getParamLocal(this);
        String lineString = CacheObject.getInstance().getString("line", "");
        // The rows come from the cached "line" array, not from the result object.
        JSONArray array = JSONArray.parseArray(lineString);

        // 展示列表
        final LinkedList<LineData> listData = new LinkedList<LineData>();

        // Level 0 lists free lines first, then VIP lines shown but disabled. Level 1 lists enabled
        // VIP lines first, then free lines. Any other level leaves the list empty, and the empty
        // view is shown.
        if (level == 0) {
            setNormal(listData, array, currentLineId, databaseLang);
            setVip(listData, array, currentLineId, level, databaseLang);
        } else if (level == 1) {
            setVip(listData, array, currentLineId, level, databaseLang);
            setNormal(listData, array, currentLineId, databaseLang);
        }

        // 获取ListView对象，通过调用setAdapter方法为ListView设置Adapter设置适配器
        ListView mListView = this.findViewById(R.id.list_view);
        mListView.setEmptyView(this.findViewById(R.id.list_view_empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter was built on, so the row clicked
                // and the LineData match.
                LineData mLineData = listData.get(position);
                // A disabled row is only a VIP line seen by a level-0 user. It shows the member
                // toast and opens ChargeActivity. Nothing is saved and this screen stays open.
                if (mLineData.getEnable().intValue() == 0) {
                    Toast.makeText(LineListActivity.this, R.string.no_member, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(LineListActivity.this, ChargeActivity.class);
                    startActivity(intent);
                    return;
                }
                // Saved before returning, so the next list load marks this line as checked.
                CacheObject.getInstance().putString("currentLine", mLineData.toJSONString());
                backMain(mLineData);
            }
        });
        adapter = new LineDataAdapter(listData, this, this);
        mListView.setAdapter(adapter);

        // Probing starts only after the adapter is set, so refreshList always has an adapter.
        startCheck(listData);
    }

    public void backMain(LineData mLineData) {
        // Sets a static flag in TempCacheObject before finishing, for other code that reads it.
        TempCacheObject.lineClickBack = true;
        Intent data = new Intent();
        data.putExtra("currentLine", mLineData);
        // The caller receives the chosen line under the "currentLine" extra.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Adds one row for every record whose "vip" is not "0". That includes a missing vip or any
     * other value. The sign is "VIP", and rows are enabled only when enable_level is 1. A record
     * whose vip is neither "0" nor "1" also passes setNormal's filter, so it appears in both
     * lists.
     */
    private void setVip(LinkedList<LineData> listData, JSONArray array, String currentLineId, Integer enable_level, String databaseLang) {
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject tObject = array.getJSONObject(i);
                String vip = tObject.getString("vip");
                if ("0".equals(vip)) {
                    continue;
                }
                String id = tObject.getString("node_id");
                LineData data = new LineData();
                data.setId(id);
                String flag = tObject.getString("flag");
                data.setImgStr(flag);
                data.setImg(AstarUtility.getResBankDrawable(this, tObject.getString("flag")));
                // Chinese ("zh" from getParamLocal) uses node_name. Every other locale shows node_desc.
                if (databaseLang.equals("zh")) {
                    data.setName(tObject.getString("node_name"));
                } else {
                    data.setName(tObject.getString("node_desc"));
                }
                data.setSign("VIP");
                data.setLineLevel(tObject.getString("vip"));
                data.setDomain(tObject.getString("address"));
                data.setPort(tObject.getString("port"));
                data.setPassword(tObject.getString("password"));
                data.setEncryption(tObject.getString("encryption"));

                data.setNode_type(tObject.getString("node_type"));
                data.setUuid(tObject.getString("uuid"));

                data.setStream(tObject.getString("stream"));
                data.setProtocol(tObject.getString("protocol"));
                data.setTls(tObject.getString("tls"));
                data.setEnable_choose(tObject.getInteger("enable_choose"));
                data.setVless_real_port(tObject.getString("vless_real_port"));
                data.setSplit_http_port(tObject.getString("split_http_port"));

                data.setIp(tObject.getString("ip"));
                data.setFinger(tObject.getString("finger"));
                data.setXhttpRealPort(tObject.getString("xhttpRealPort"));
                data.setXhttpTlsPort(tObject.getString("xhttpTlsPort"));
                data.setShortIds(tObject.getString("shortIds"));
                data.setXhttpRealServer(tObject.getString("xhttpRealServer"));

                // Compares this row's node_id to the saved id. A null node_id would throw here,
                // because equals is called on it.
                if (id.equals(currentLineId)) {
                    data.setChecked(1);
                } else {
                    data.setChecked(0);
                }
                // 是否为VIP
                if (enable_level.intValue() == 1) {
                    data.setEnable(1);
                } else {
                    data.setEnable(0);
                }

                // Every row starts with the tag-0 drawable. startSocketCheck replaces it only
                // after a successful probe.
                Drawable d = AstarUtility.getResBankDrawable(mContext, "locastions_singal0.png");
                //调用drawable---setBounds
                d.setBounds(0, 0, 64, 64);
                data.setDrawable(d);
                listData.add(data);
            }
        }
    }

    /**
     * Mirrors setVip, except that it skips records whose "vip" is "1", sets an empty sign, and
     * enables every row whatever the user's level.
     */
    private void setNormal(LinkedList<LineData> listData, JSONArray array, String currentLineId, String databaseLang) {
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject tObject = array.getJSONObject(i);
                String vip = tObject.getString("vip");
                if ("1".equals(vip)) {
                    continue;
                }
                String id = tObject.getString("node_id");
                LineData data = new LineData();
                data.setId(id);
                String flag = tObject.getString("flag");
                data.setImgStr(flag);
                data.setImg(AstarUtility.getResBankDrawable(this, tObject.getString("flag")));
                if (databaseLang.equals("zh")) {
                    data.setName(tObject.getString("node_name"));
                } else {
                    data.setName(tObject.getString("node_desc"));
                }
                data.setSign("");
                data.setLineLevel(tObject.getString("vip"));
                data.setDomain(tObject.getString("address"));
                data.setPort(tObject.getString("port"));
                data.setPassword(tObject.getString("password"));
                data.setEncryption(tObject.getString("encryption"));

                data.setNode_type(tObject.getString("node_type"));
                data.setUuid(tObject.getString("uuid"));

                data.setStream(tObject.getString("stream"));
                data.setProtocol(tObject.getString("protocol"));
                data.setTls(tObject.getString("tls"));
                data.setEnable_choose(tObject.getInteger("enable_choose"));
                data.setVless_real_port(tObject.getString("vless_real_port"));
                data.setSplit_http_port(tObject.getString("split_http_port"));

                data.setIp(tObject.getString("ip"));
                data.setFinger(tObject.getString("finger"));
                data.setXhttpRealPort(tObject.getString("xhttpRealPort"));
                data.setXhttpTlsPort(tObject.getString("xhttpTlsPort"));
                data.setShortIds(tObject.getString("shortIds"));
                data.setXhttpRealServer(tObject.getString("xhttpRealServer"));

                if (id.equals(currentLineId)) {
                    data.setChecked(1);
                } else {
                    data.setChecked(0);
                }
                data.setEnable(1);

                Drawable d = AstarUtility.getResBankDrawable(mContext, "locastions_singal0.png");
                //调用drawable---setBounds
                d.setBounds(0, 0, 64, 64);
                data.setDrawable(d);
                listData.add(data);
            }
        }
    }

    /**
     * Redraws every row from the shared list. It is called only on the UI thread, once after each
     * probe.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }
}
