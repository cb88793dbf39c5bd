/*
 * Runs the main screen of a proxy client. It shows the chosen line with its kernel choice and
 * route mode, and a button that starts or stops the service behind V2RayServiceManager. A start
 * runs as a chain of background events that all answer in asyncInitDataResultListener: getList
 * gives FIRST_EVENT, lineIpAdd gives LINE_IP_EVENT, and startOrStopProxy then saves the server
 * settings and starts the service, asking for VPN consent first when needed. The service reports
 * its state through broadcasts to mainMsgReceiver, which keeps isRunning and the button in step
 * via updateViews. Line, kernel and route changes stop a running service with isChangeConLine set,
 * so the stop broadcast runs the chain again. State is shared through the CacheObject store
 * (userData, currentLine, line, lineFstKernel and others), and onCreate must register the receiver
 * before isRunning is read.
 */
package com.belvetec.ang;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import cn.com.garvilor.asyncevent.ActivityConfigEvent;
import cn.com.garvilor.asyncevent.InitDataListEvent;
import cn.com.garvilor.asyncevent.InitDataResultListener;
import cn.com.garvilor.asyncevent.LineIpAddEvent;
import cn.com.garvilor.asyncevent.LoginEvent;
import cn.com.garvilor.asyncevent.MainUserValidEvent;
import cn.com.garvilor.asyncevent.RootUrlEvent;
import cn.com.garvilor.asyncevent.UserMessageEvent;
import cn.com.garvilor.base.BaseAppCompatActivity;
import cn.com.garvilor.charge.ChargeActivity;
import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.line.LineListActivity;
import cn.com.garvilor.line.view.LineData;
import cn.com.garvilor.login.LoginActivity;
import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.ResultStatusCurrent;
import cn.com.garvilor.param.TempCacheObject;
import cn.com.garvilor.service.VIPValidTasker;
import cn.com.garvilor.user.UserActivity;
import cn.com.garvilor.utils.ActivityUtils;
import cn.com.garvilor.utils.AstarUtility;
import cn.com.garvilor.utils.AutoUpdater;
import cn.com.garvilor.utils.MessageDialog;
import cn.com.garvilor.utils.MultiLanguageUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garvilor.R;
import com.belvetec.ang.handler.MmkvManager;
import com.belvetec.ang.service.V2RayServiceManager;
import com.belvetec.ang.util.MessageUtil;
import com.belvetec.ang.util.Utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class FstMainActivity extends BaseAppCompatActivity implements InitDataResultListener {

    /**
     * Set by showLoading while the autoLogin request runs. onResume tests it so it does not start
     * a second login while this dialog shows, and dismissLoading closes it when a SECOND_EVENT
     * result arrives.
     */
    private Dialog mLoadingDialog;
    /**
     * Registered in initMainPage during onCreate, because the Activity Result API needs
     * registration before the activity starts. Its result sets the shown line and the kernel
     * buttons.
     */
    private ActivityResultLauncher<Intent> goToServerListActivityResultLauncher;
    /**
     * Registered by initGoToUserActivity. Its result may restart the service after a route change
     * made in UserActivity.
     */
    private ActivityResultLauncher<Intent> goToUserDataActivityResultLauncher;
    private Button startStopButton;
    private ImageView iv1,iv2;
    /**
     * Set just before stopVService when the stop should be followed by a reconnect.
     * MSG_STOP_SUCCESS or updateViews(3) clear it and then call getList once. Paths that must end
     * in idle clear it first, so that updateViews(3) does not call getList.
     */
    private Boolean isChangeConLine = false;
    /**
     * Chooses how a successful FIRST_EVENT is handled. When false, the result goes on to lineIpAdd
     * and a start. When true, the result only checks the cached current line against the new list
     * and clears the line when it is gone.
     */
    private Boolean isRefreshLine = false;
    private TextView currentLineClick;
    private Integer userMessageId = -1;
    private String userMessage="";
    private Integer sysMessageId = -1;
    private String sysMessage="";
    private Integer showMessageType=0;
    /**
     * Promotion dialog, built anew by each showActivityConfig call that reaches it. Its close
     * image dismisses it.
     */
    private Dialog diaActivityConfig;
    private ImageView activityConfigImg;
    private RadioGroup radioGroupKernel;
    private TextView routeSmart, routeGlobal;

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void toast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private void toastError(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Guards against registering mainMsgReceiver twice, and tells onDestroy whether it has to
     * unregister it.
     */
    private Boolean isReceiverRegistered = false;
    private Disposable restartDelay;
    private int currentMessIndex=0;
    private boolean runOnceLogin = false;
    private boolean businessOnce= false;

    private final CompositeDisposable cd = new CompositeDisposable();

    /**
     * Tracks whether the service runs. It holds no value until startMainMsgReceiver sets it to
     * false. isServiceRunning and startOrStopProxy unbox it, so that call has to come first.
     * Writes use setValue, so they must happen on the main thread.
     */
    public final MutableLiveData<Boolean> isRunning = new MutableLiveData<>();

    /**
     * Registered in a field initializer so it exists before the activity starts. It carries the
     * system VPN consent screen that startOrStopProxy launches. Only RESULT_OK goes on to
     * startV2Ray, and any other result leaves the service stopped.
     */
    private final ActivityResultLauncher<Intent> requestVpnPermission =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), it -> {
                if (it.getResultCode() == Activity.RESULT_OK) {
                    startV2Ray();
                }
            });

    /**
     * start v2ray
     */
    private void startV2Ray() {
        // The service starts only when MMKV holds a non-empty selected server. With a null or
        // empty selection, nothing starts and no state changes here.
        String defaultServerGuid = MmkvManager.INSTANCE.getSelectServer();
        if (defaultServerGuid != null && !defaultServerGuid.isEmpty()) {
            V2RayServiceManager.INSTANCE.startVService(this, null);
        }
    }

    /**
     * restart v2ray
     */
    private void restartV2Ray() {
        Boolean value = isRunning.getValue();
        if(value != null && value){
            V2RayServiceManager.INSTANCE.stopVService(this);
        }
        // start again after a short delay
        if (restartDelay != null && !restartDelay.isDisposed()) {
            restartDelay.dispose();
        }
        Disposable disposable = Completable.timer(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(this::startV2Ray, e -> Log.e("TAG", "timer", e));
        restartDelay = disposable;
        cd.add(disposable);
    }

    // status codes sent by the service
    BroadcastReceiver mainMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The state codes only sync isRunning. Any other key, including the default 0, is ignored.
            int key = intent.getIntExtra("key", 0);
            switch (key) {
                case AppConfig.MSG_STATE_RUNNING ->{
                    isRunning.setValue(true);
                }
                case AppConfig.MSG_STATE_NOT_RUNNING ->{
                    isRunning.setValue(false);
                }
                // After a start, the button shows Stop and the waves stop animating but stay
                // visible. refreshGeo runs once for each successful start.
                case AppConfig.MSG_START_SUCCESS ->{
                    isRunning.setValue(true);
                    updateViews(1);
                    AstarUtility.refreshGeo(FstMainActivity.this);
                }
                // isChangeConLine is cleared before updateViews(3), so that case takes its idle
                // branch and does not call getList to try again.
                case AppConfig.MSG_START_FAILURE ->{
                    Toast.makeText(getApplicationContext(),R.string.toast_services_failure,Toast.LENGTH_SHORT).show();
                    isRunning.setValue(false);
                    isChangeConLine = false;
                    updateViews(3);
                }
                // A stop caused by a line, kernel or route change sets isChangeConLine first. Here
                // that becomes a single reconnect (the flag is cleared, so a later stop leaves the
                // button idle): getList leads to FIRST_EVENT, then lineIpAdd, then LINE_IP_EVENT,
                // and finally startOrStopProxy. Otherwise the button goes back to idle.
                case AppConfig.MSG_STOP_SUCCESS ->{

                    isRunning.setValue(false);
                    if(isChangeConLine){
                        isChangeConLine = false;
                        updateViews(0);
                        startConAnim();
                        getList();
                    }else{
                        updateViews(3);
                    }
                }
            }
        }
    };

    /**
     * Registers mainMsgReceiver once per activity and seeds isRunning with false until the service
     * answers MSG_QUERY_STATE. Any exception is shown in a dialog instead of ending onCreate.
     */
    public void startMainMsgReceiver(){
        try{
            if(!isReceiverRegistered){

                isReceiverRegistered = true;

                //receiver messages from v2ray server
                isRunning.setValue(false);
                IntentFilter mFilter = new IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY);
                // Broadcasts are delivered on the main thread, and not before onCreate returns. So
                // updateViews only runs after initMainPage has found the button and wave views.
                ContextCompat.registerReceiver(getApplication(), mainMsgReceiver, mFilter, Utils.INSTANCE.receiverFlags());
                // Asks the service for its state right after registering, so the reply can
                // already be caught by the receiver.
                MessageUtil.INSTANCE.sendMsg2Service(getApplication(), AppConfig.MSG_QUERY_STATE, "");
            }
        }catch (Exception e){
           AstarUtility.showExMessageDialog(this,getString(R.string.ex_receiver_mess)+"： "+e.getMessage());

        }

    }
    /**
     * Sets the button for a state. 0 means starting: disabled, with the waves animating. 1 means
     * connected: Stop, with the waves still. 2 means stopping: disabled. 3 means stopped. Any
     * other value acts like 3 but without the reconnect. Cases 1, 3 and default also store
     * conState in CacheObject as "1" or "0".
     */
    private void updateViews(int alertType){
        switch (alertType) {

            case 0 ->{
                startConAnim();
                startStopButton.setText(R.string.button_service__starting);
                startStopButton.setEnabled(false);
                startStopButton.setBackgroundResource(R.drawable.con_button_style);
            }
            case 1 ->{
                startStopButton.setText(R.string.button_service__stop);
                startStopButton.setEnabled(true);
                startStopButton.setBackgroundResource(R.drawable.discon_button_style);
                stopConAnim();
                showIV();
                CacheObject.getInstance().putString("conState","1");
            }

            case 2 ->{
                startStopButton.setText(R.string.button_service__stopping);
                startStopButton.setEnabled(false);
                startStopButton.setBackgroundResource(R.drawable.discon_button_style);
            }
            case 3 ->{
                startStopButton.setText(R.string.button_service__start);
                startStopButton.setEnabled(true);
                startStopButton.setBackgroundResource(R.drawable.con_button_style);
                CacheObject.getInstance().putString("conState","0");
                // A pending change turns the idle state into a reconnect. The flag is cleared
                // first so the reconnect happens only once, the waves keep running, and getList
                // starts the chain again.
                if(isChangeConLine){
                    isChangeConLine = false;
                    getList();
                }else{
                    stopConAnim();
                    hideIV();
                }
            }
            default ->{
                startStopButton.setText(R.string.button_service__start);
                startStopButton.setEnabled(true);
                startStopButton.setBackgroundResource(R.drawable.con_button_style);
                CacheObject.getInstance().putString("conState","0");
                stopConAnim();
                hideIV();
            }
        }
    }

    /**
     * Without stored userData, the activity finishes and opens LoginActivity. Otherwise
     * InitDataListEvent runs in the background and answers with FIRST_EVENT to
     * asyncInitDataResultListener. That either starts lineIpAdd or, with isRefreshLine set, checks
     * the current line.
     */
    public void getList(){
        String userData = CacheObject.getInstance().getString("userData", "");
        if(StringUtils.isBlank(userData)){
            finish();
            targetLoginActivity();
            return;
        }
        InitDataListEvent initDataListEvent = new InitDataListEvent(this,true);
        initDataListEvent.setInitDataResultListener(this);
        initDataListEvent.execute();
    }

    /**
     * Makes the same userData check as getList. A successful USER_MESSAGE answer leads to
     * showUserMessage, and a failed one is ignored quietly.
     */
    private void getUserMessage(){

        String userData = CacheObject.getInstance().getString("userData", "");
        if(StringUtils.isBlank(userData)){
            finish();
            targetLoginActivity();
            return;
        }
        UserMessageEvent userMessageEvent = new UserMessageEvent(this);
        userMessageEvent.setInitDataResultListener(this);
        userMessageEvent.execute();
    }

    /**
     * Runs without a listener, so this activity never sees its result.
     */
    private void initRootUrl() {
        RootUrlEvent rootUrlEvent = new RootUrlEvent();
        rootUrlEvent.execute();
    }
    /**
     * A successful ACTIVITY_CONFIG answer leads to showActivityConfig, and a failed one is ignored
     * quietly.
     */
    private void getActivityConfig(){
        ActivityConfigEvent activityConfigEvent = new ActivityConfigEvent(this);
        activityConfigEvent.setInitDataResultListener(this);
        activityConfigEvent.execute();
    }
    /**
     * Reads the cached "activityConfig" JSON. The banner is hidden unless app_config_award is the
     * string "true". When the banner shows, it and the dialog use the "cn" drawables for a "zh"
     * locale, and both open ChargeActivity. The dialog is skipped for users whose leftTime is
     * above 0, so only users without time left see it, on every call. Parse errors end in the
     * error dialog.
     */
    private void showActivityConfig(){
        try{
            String activityConfig = CacheObject.getInstance().getString("activityConfig", "");
            if(StringUtils.isBlank(activityConfig)){
                activityConfigImg.setVisibility(View.GONE);
                return;
            }
            JSONObject json = JSONObject.parseObject(activityConfig);
            String app_config_award = json.getString("app_config_award");
            if(StringUtils.isNotBlank(app_config_award) && "true".equals(app_config_award)){
                String currentLocal = AstarUtility.getParamLocal(this);
                if("zh".equals(currentLocal)){
                    activityConfigImg.setBackgroundResource(R.drawable.activity_cn_3);
                }else{
                    activityConfigImg.setBackgroundResource(R.drawable.activity_3);
                }

                activityConfigImg.setVisibility(View.VISIBLE);
                activityConfigImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FstMainActivity.this,ChargeActivity.class);
                        startActivity(intent);
                    }
                });
                // With no userDataInfo cached, the dialog shows just as it does for a user without
                // time left.
                String userDataInfo = CacheObject.getInstance().getString("userDataInfo", "");
                if(StringUtils.isNotBlank(userDataInfo)){
                    JSONObject userInfo = JSONObject.parseObject(userDataInfo);
                    Integer leftTime = userInfo.getInteger("leftTime");
                    if (leftTime > 0) {
                        return;
                    }
                }
                diaActivityConfig = new Dialog(this, R.style.edit_AlertDialog_style);
                diaActivityConfig.setContentView(R.layout.activity_config_dialog);
                ImageView activityConfig1Img = diaActivityConfig.findViewById(R.id.activityConfig);
                ImageView activityConfig2Img = diaActivityConfig.findViewById(R.id.activityCharge);
                ImageView activityConfig2CloseImg = diaActivityConfig.findViewById(R.id.activityChargeClose);
                if("zh".equals(currentLocal)){
                    activityConfig1Img.setBackgroundResource(R.drawable.activity_cn_1);
                    activityConfig2Img.setBackgroundResource(R.drawable.activity_cn_2);

                }else{
                    activityConfig1Img.setBackgroundResource(R.drawable.activity_1);
                    activityConfig2Img.setBackgroundResource(R.drawable.activity_2);
                }
                diaActivityConfig.setCanceledOnTouchOutside(true);
                Window window = diaActivityConfig.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // Moves the dialog 40 pixels on y from its gravity position.
                // onWindowAttributesChanged applies the change.
                lp.x = 0;
                lp.y = 40;
                diaActivityConfig.onWindowAttributesChanged(lp);
                activityConfig2Img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FstMainActivity.this,ChargeActivity.class);
                        startActivity(intent);
                    }
                });
                activityConfig2CloseImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diaActivityConfig.dismiss();
                    }
                });
                diaActivityConfig.show();
            }else {
                activityConfigImg.setVisibility(View.GONE);
            }
        }catch (Exception e){
            AstarUtility.showExMessageDialog(this,getString(R.string.ex_user_act_mess)+"： "+e.getMessage());

        }

    }

    /**
     * Starts the background login of restartLogin, so the loading dialog draws while the server
     * answers; the answer dismisses it and goes on as any login result does. Returns false only
     * when no credentials ("uXXX") are stored.
     */
    public boolean autoLogin() {

        String credentials = CacheObject.getInstance().getString("uXXX", "");

        if(StringUtils.isBlank(credentials)){
            Toast.makeText(this, R.string.auto_login_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        showLoading();
        restartLogin();
        return true;
    }

    /**
     * A successful USERVALID_EVENT answer refreshes the action bar through setActionBar, and a
     * failed one is ignored quietly.
     */
    public void refreshUserValidEvent(){
        MainUserValidEvent userValidEvent = new MainUserValidEvent(this);
        userValidEvent.setInitDataResultListener(this);
        userValidEvent.execute();
    }
    /**
     * Sends the line's "d" value with a null second argument. The LINE_IP_EVENT answer, whatever
     * its code, leads to startOrStopProxy.
     */
    private void lineIpAdd(String projectIp){
        LineIpAddEvent lineIpAddEvent = new LineIpAddEvent(this);
        lineIpAddEvent.setInitDataResultListener(this);
        lineIpAddEvent.execute(projectIp,null);
    }
    /**
     * A single callback for every event this activity starts, dispatched on the result type.
     * LINE_IP_EVENT is handled before the code check. After that, non-zero codes go to the error
     * handling and zero codes go to the success handling, and each branch ends in a return.
     */
    @Override
    public void asyncInitDataResultListener(ResultStatusCurrent resultStatusCurrent) {
        // Results that reach the activity after isActive() reports false are dropped, including a
        // login answer whose loading dialog would otherwise be dismissed.
        if(!isActive()){
            return;
        }
        // A login's answer, whatever its code, ends autoLogin's loading dialog.
        if(resultStatusCurrent.getType().intValue()==AstarConstants.SECOND_EVENT.intValue()){
            dismissLoading();
        }
        if(resultStatusCurrent.getType().intValue()==AstarConstants.LINE_IP_EVENT.intValue()){
            // Waits 100 ms, then runs startOrStopProxy on the main thread, where setValue on
            // LiveData and the view updates must run. Observable.timer emits once and completes,
            // so onComplete fires a single time. The subscription is not kept or disposed.
            Observable.timer(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull Object o) {

                }

                @Override
                public void onError(@NonNull Throwable e) {

                }

                @Override
                public void onComplete() {
                    startOrStopProxy();
                }
            });
            return;
        }

        if (resultStatusCurrent.getCode()!= 0) {
            // A failed list fetch sets the button to idle, but only if the service is not running.
            // The flag is cleared first so that updateViews(3) does not call getList again.
            if(resultStatusCurrent.getType().intValue()==AstarConstants.FIRST_EVENT.intValue()){
                if(!isServiceRunning()){
                    isChangeConLine = false;
                    updateViews(3);
                }
                return;
            }
            if(resultStatusCurrent.getType().intValue()==AstarConstants.SECOND_EVENT.intValue()){
                // Code 11 from the login sends the user to LoginActivity. Any other failed login
                // still refreshes the screen through initBusiness.
                if (resultStatusCurrent.getCode()== 11) {
                    Toast.makeText(this,resultStatusCurrent.getMsg(), Toast.LENGTH_SHORT).show();
                    finish();
                    targetLoginActivity();
                    return;
                }
                initBusiness();
                return;
            }

            // A timeout message in either language stores isSessionOut as "1" in CacheObject and
            // sends the user to log in again.
            if (resultStatusCurrent.getMsg() != null && (resultStatusCurrent.getMsg().contains("The session is time out") || resultStatusCurrent.getMsg().contains("会话超时"))) {
                Toast.makeText(this, resultStatusCurrent.getMsg(), Toast.LENGTH_SHORT).show();
                CacheObject.getInstance().putString("isSessionOut", "1");
                finish();
                targetLoginActivity();
                return;
            }

            // Failures of these background refreshes stay silent. Any other failure shows its
            // message in a toast.
            if(resultStatusCurrent.getType().intValue()==AstarConstants.USER_MESSAGE.intValue() || resultStatusCurrent.getType().intValue()==AstarConstants.SYS_MESSAGE.intValue() || resultStatusCurrent.getType().intValue()==AstarConstants.ACTIVITY_CONFIG.intValue() || resultStatusCurrent.getType().intValue()==AstarConstants.USERVALID_EVENT.intValue()){
                return;
            }
            Toast.makeText(this,resultStatusCurrent.getMsg(), Toast.LENGTH_SHORT).show();
            return;
        }

        if(resultStatusCurrent.getType().intValue()==AstarConstants.FIRST_EVENT.intValue()){
            if(!isRefreshLine) {
                // setLocalDirectData runs before each connect from this branch. Then the cached
                // line's "d" value is passed to lineIpAdd.
                AstarUtility.setLocalDirectData();
                JSONObject currentObj = JSONObject.parseObject(CacheObject.getInstance().getString("currentLine", ""));
                String domain = currentObj.getString("d");

                lineIpAdd(domain);
            }else{
                // The flag is reset so that only this one list result is handled as a check. A
                // blank cached line or a blank list clears the current line.
                isRefreshLine = false;
                String preLine = CacheObject.getInstance().getString("currentLine", "");
                if(StringUtils.isBlank(preLine)){
                    clearCurrentLine();
                    return;
                }
                JSONObject currentObj = JSONObject.parseObject(preLine);
                String id = currentObj.getString("id");
                String domain = currentObj.getString("d");
                String port = currentObj.getString("p");
                String pp = currentObj.getString("pp");
                String lineStr = CacheObject.getInstance().getString("line", "");
                if(StringUtils.isBlank(lineStr)){
                    clearCurrentLine();
                    return;
                }
                // An entry matches only when node_id, address, port and password all equal the
                // cached id, d, p and pp. For example, a cached line with id "7" and p "443" is
                // kept only if some entry has node_id "7" and port "443" and the other two fields
                // match as well.
                JSONArray data = JSONArray.parseArray(lineStr);
                boolean notListed = true;

                // the current line is kept only if it is still in the line list
                for (int i = 0; i < data.size(); i++) {
                    JSONObject json = data.getJSONObject(i);
                    if(json.getString("node_id").equals(id) && json.getString("address").equals(domain) && json.getString("port").equals(port) && json.getString("password").equals(pp)){
                        notListed = false;
                    }
                }

                // notListed stays true when no entry matched, including when the list is empty.
                if(notListed) {
                    clearCurrentLine();
                }
            }
            return;
        }

        // The remaining success results each refresh one part of the screen. USERVALID_EVENT
        // updates the VIP state, USER_MESSAGE shows the next unread message, ACTIVITY_CONFIG
        // updates the promotion, and a login (SECOND_EVENT) runs the whole initBusiness refresh.
        if(resultStatusCurrent.getType().intValue()==AstarConstants.USERVALID_EVENT.intValue()){
            setActionBar();
            return ;
        }

        if(resultStatusCurrent.getType().intValue()==AstarConstants.USER_MESSAGE.intValue()){
            showUserMessage(0);
            return ;
        }

        if(resultStatusCurrent.getType().intValue()==AstarConstants.ACTIVITY_CONFIG.intValue()){

            showActivityConfig();
            return ;
        }

        if(resultStatusCurrent.getType().intValue()==AstarConstants.SECOND_EVENT.intValue()){
            initBusiness();
            return;
        }
    }

    /**
     * Shows at most one message per call. It picks the first entry of the cached "userMess" array
     * whose id is not in messIdCache, and records that id so the message is not shown again. A
     * blank or empty array does nothing.
     */
    private void showUserMessage(int showType){
        try{
            String userMess = CacheObject.getInstance().getString("userMess", "");
            if(StringUtils.isBlank(userMess)){
                return;
            }
            JSONArray userMessArr = JSONObject.parseArray(userMess);
            if(userMessArr.size()==0){
                return;
            }
            String title = "";
            String content = "";
            String messIdCache = CacheObject.getInstance().getString("messIdCache", "");
            for(int i=0;i<userMessArr.size();i++){

                JSONObject userMessObj = userMessArr.getJSONObject(i);
                String id = userMessObj.getString("id");
                // Ids are stored wrapped in commas, so "3" does not match inside ",13,". Example:
                // with messages 3 and 5 and an empty cache, the first call shows 3 and stores
                // ",3,". The second call shows 5 and stores ",3,5,". A third call shows nothing.
                if(messIdCache.contains(","+id+",")){
                    continue;
                }
                title = userMessObj.getString("title");
                content = userMessObj.getString("content");
                messIdCache = StringUtils.isBlank(messIdCache) ? ","+id+"," : messIdCache+id+",";
                CacheObject.getInstance().putString("messIdCache", messIdCache);
                break;
            }
            // When every message has already been seen, title and content stay empty and no dialog
            // opens. A message whose title and content are both blank is marked seen but not
            // shown.
            if(StringUtils.isBlank(title) && StringUtils.isBlank(content)){
                return;
            }

            showDialogMessage(title, content);

        }catch (Exception e){
            AstarUtility.showExMessageDialog(this,getString(R.string.ex_user_mess)+"： "+e.getMessage());

        }

    }

    /**
     * Both buttons only dismiss the dialog. With setCancelable(false), the back key does not close
     * it.
     */
    public void showDialogMessage(String msgTitle,String msgContent){
        MessageDialog messageDialog = new MessageDialog(this,msgTitle,msgContent);
        messageDialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onOKClick() {
                messageDialog.dismiss();
            }

            @Override
            public void onCancelClick() {
                messageDialog.dismiss();
            }
        });
        messageDialog.setCancelable(false);
        messageDialog.show();
    }
    /**
     * Reached from initBusiness through refreshUserData. The VIP state comes back later as
     * USERVALID_EVENT.
     */
    private void setVipData(){
        refreshUserValidEvent();
    }

    /**
     * Turns the cached current line into server settings and then toggles the service. A key
     * missing from the line gives 0 for the optional ports and an empty string for the optional
     * text fields. NUtil.saveServer runs before the running check, so it runs on both branches.
     */
    private void startOrStopProxy(){

        JSONObject currentObj = JSONObject.parseObject(CacheObject.getInstance().getString("currentLine", ""));

        String domain = currentObj.getString("d");
        int port = currentObj.getIntValue("p");

        int vlessRealPort = currentObj.containsKey("vless_real_port") ? currentObj.getIntValue("vless_real_port") : 0;
        int xhttpRealPort = currentObj.containsKey("xhttpRealPort") ? currentObj.getIntValue("xhttpRealPort") : 0;
        int xhttpTlsPort = currentObj.containsKey("xhttpTlsPort") ? currentObj.getIntValue("xhttpTlsPort") : 0;


        String pp = currentObj.getString("pp");
        String name = currentObj.getString("name");

        int enable_choose = currentObj.getIntValue("enable_choose");
        String node_type = currentObj.getString("node_type");
        String uuid = currentObj.getString("uuid");
        String stream = currentObj.getString("stream");
        String protocol = currentObj.getString("protocol");
        String tls = currentObj.getString("tls");
        String finger = currentObj.containsKey("finger") ? currentObj.getString("finger") : "";
        String sni = currentObj.containsKey("ip") ? currentObj.getString("ip") : "";

        String shortIds = currentObj.containsKey("shortIds") ? currentObj.getString("shortIds") : "";
        String xhttpRealServer = currentObj.containsKey("xhttpRealServer") ? currentObj.getString("xhttpRealServer") : "";

        // For lines with enable_choose 1, the kernel picked in the radio group replaces node_type.
        // That choice is stored in lineFstKernel under the line's domain.
        if (enable_choose == 1) {
            String lineFstKernel = CacheObject.getInstance().getString("lineFstKernel", "");
            if (StringUtils.isNotBlank(lineFstKernel)) {
                JSONObject kernelObj = JSONObject.parseObject(lineFstKernel);
                String domainKernel = kernelObj.getString(domain);
                if (StringUtils.isNotBlank(domainKernel)) {
                    node_type = domainKernel;
                }
            }
        }

        // The port depends on the chosen kernel. vless uses vless_real_port, trojan uses p,
        // xhttpReal and xhttpTls use their own ports, and any other type gets 0. Example: a line
        // with node_type "vless" whose domain maps to "trojan" in lineFstKernel is saved with the
        // p port.
        int currentPort;
        if ("vless".equals(node_type)) {
            currentPort = vlessRealPort;
        } else if ("trojan".equals(node_type)) {
            currentPort = port;
        } else if ("xhttpReal".equals(node_type)) {
            currentPort = xhttpRealPort;
        } else if ("xhttpTls".equals(node_type)) {
            currentPort = xhttpTlsPort;
        } else {
            currentPort = 0;
        }

       NUtil.INSTANCE.saveServer(domain,currentPort,pp,finger,name,node_type,sni,uuid,"",tls,stream,protocol,shortIds,xhttpRealServer);

        // A running service is stopped here. Otherwise the mode stored under "pref_mode", "VPN" by
        // default, decides whether VPN consent is needed.
        if (isRunning.getValue()) {
            V2RayServiceManager.INSTANCE.stopVService(this);
        } else {
            String mode = MmkvManager.INSTANCE.decodeSettingsString("pref_mode") != null
                    ? MmkvManager.INSTANCE.decodeSettingsString("pref_mode") : "VPN";

            if (mode.equals("VPN")) {
                // VpnService.prepare returns null when this app already holds VPN consent.
                // Otherwise the returned intent shows the system consent screen, and
                // requestVpnPermission starts the service once the user approves.
                Intent intent = VpnService.prepare(this);
                if (intent == null) {
                    startV2Ray();
                } else {
                    requestVpnPermission.launch(intent);
                }
            } else {
                // Modes other than "VPN" start without asking for consent.
                startV2Ray();
            }
        }
    }
    /**
     * Inner wave: grows from 1.0 to 1.4 times its size about its centre while fading from full to
     * half opacity, repeating every 800 ms without end.
     */
    private void setAnim1() {
        AnimationSet animationSet1 = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);//暗度
        scaleAnimation.setDuration(800);
        scaleAnimation.setRepeatCount(-1);
        alphaAnimation.setRepeatCount(-1);
        animationSet1.setDuration(800);
        animationSet1.addAnimation(scaleAnimation);
        animationSet1.addAnimation(alphaAnimation);
        iv1.startAnimation(animationSet1);
    }
    /**
     * The outer wave picks up where the inner one ends: 1.4 to 1.8 times the size and 0.5 to 0.1
     * opacity, on the same 800 ms cycle. Together the two look like one ring spreading out.
     */
    private void setAnim2() {
        AnimationSet animationSet2 = new AnimationSet(true);
        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.4f, 1.8f, 1.4f, 1.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.5f, 0.1f);
        scaleAnimation2.setDuration(800);
        scaleAnimation2.setRepeatCount(-1);
        alphaAnimation2.setRepeatCount(-1);
        animationSet2.setDuration(800);
        animationSet2.addAnimation(scaleAnimation2);
        animationSet2.addAnimation(alphaAnimation2);
        iv2.startAnimation(animationSet2);
    }
    private void startConAnim(){
        showIV();
        setAnim1();
        setAnim2();
    }
    /**
     * Stops the waves but leaves them visible. Callers use hideIV when the waves should disappear.
     */
    private void stopConAnim(){
        iv1.clearAnimation();
        iv2.clearAnimation();
    }

    private void showIV(){
        iv1.setVisibility(View.VISIBLE);
        iv2.setVisibility(View.VISIBLE);
    }
    private void hideIV(){
        iv1.setVisibility(View.GONE);
        iv2.setVisibility(View.GONE);
    }
    /**
     * setStartButton and setStopButton match the button to the service state in onResume. Unlike
     * updateViews, they leave the animations and conState alone.
     */
    private void setStartButton() {
        hideIV();
        startStopButton.setText(R.string.button_service__start);
        startStopButton.setEnabled(true);
        startStopButton.setBackgroundResource(R.drawable.con_button_style);
    }
    private void setStopButton() {
        showIV();
        startStopButton.setText(R.string.button_service__stop);
        startStopButton.setEnabled(true);
        startStopButton.setBackgroundResource(R.drawable.discon_button_style);
    }

    /**
     * Shows the line name with a leading space and a trailing " >". The flag drawable from
     * AstarUtility.getResBankDrawable sits on the left, sized to 72 by 72 pixels.
     */
    private void setCurrentLineData(String lineStr,String flag){
        currentLineClick.setText(" "+lineStr+" >");
        Drawable flagDb = AstarUtility.getResBankDrawable(this,flag);
        flagDb.setBounds(0,0,72,72);
        currentLineClick.setCompoundDrawables(flagDb, null, null, null);
    }

    /**
     * Resets the label to the placeholder with "_unknown.png", hides the kernel buttons and
     * empties currentLine. After that, the start button reports an invalid line.
     */
    private void clearCurrentLine(){
        setCurrentLineData(getString(R.string.line_selected),"_unknown.png");
        setKernelData( 0, "", "", 0, 0);
        CacheObject.getInstance().putString("currentLine", "");
    }

    /**
     * Shows the kernel radio buttons for lines with enable_choose 1 and hides the group for any
     * other line. A kernel stored for the domain in lineFstKernel takes precedence over node_type.
     * An unknown node_type leaves the checked states as they were.
     */
    private void setKernelData(int enable_choose,String node_type,String domain,int xhttpRealPort,int xhttpTlsPort) {
        if (enable_choose != 1) {
            radioGroupKernel.setVisibility(View.GONE);
            return;
        }

        String lineFstKernel = CacheObject.getInstance().getString("lineFstKernel", "");
        if(StringUtils.isNotBlank(lineFstKernel)){
            JSONObject kernelObj = JSONObject.parseObject(lineFstKernel);
            String domainKernel = kernelObj.getString(domain);
            if(StringUtils.isNotBlank(domainKernel)){
                node_type = domainKernel;
            }
        }

        RadioButton wsTls_Btn = radioGroupKernel.findViewById(R.id.radio_vless);
        RadioButton xhttpReal_Btn = radioGroupKernel.findViewById(R.id.radio_xhttpReal);
        RadioButton xhttpTls_Btn = radioGroupKernel.findViewById(R.id.radio_xhttpTls);
        RadioButton trojan_Btn = radioGroupKernel.findViewById(R.id.radio_trojan);

        // Labels are numbered over the visible buttons only. Example: with xhttpRealPort 8443 and
        // xhttpTlsPort 0, the xhttpTls button is hidden, and xhttpReal, vless and trojan are
        // labelled one, two and three.
        if (xhttpRealPort > 0 && xhttpTlsPort > 0) {
            xhttpReal_Btn.setVisibility(View.VISIBLE);
            xhttpTls_Btn.setVisibility(View.VISIBLE);
            xhttpReal_Btn.setText(getString(R.string.kernel_one));
            xhttpTls_Btn.setText(getString(R.string.kernel_two));
            wsTls_Btn.setText(getString(R.string.kernel_three));
            trojan_Btn.setText(getString(R.string.kernel_four));
        } else if (xhttpRealPort > 0 && xhttpTlsPort <= 0) {
            xhttpReal_Btn.setVisibility(View.VISIBLE);
            xhttpTls_Btn.setVisibility(View.GONE);
            xhttpReal_Btn.setText(getString(R.string.kernel_one));
            wsTls_Btn.setText(getString(R.string.kernel_two));
            trojan_Btn.setText(getString(R.string.kernel_three));
        } else if (xhttpRealPort <= 0 && xhttpTlsPort > 0) {
            xhttpReal_Btn.setVisibility(View.GONE);
            xhttpTls_Btn.setVisibility(View.VISIBLE);
            xhttpTls_Btn.setText(getString(R.string.kernel_one));
            wsTls_Btn.setText(getString(R.string.kernel_two));
            trojan_Btn.setText(getString(R.string.kernel_three));
        } else {
            xhttpReal_Btn.setVisibility(View.GONE);
            xhttpTls_Btn.setVisibility(View.GONE);
            wsTls_Btn.setText(getString(R.string.kernel_one));
            trojan_Btn.setText(getString(R.string.kernel_two));
        }

        // Once initMainPage has attached the group's listener, checking a button that was not
        // checked is also reported to that listener. The listener writes lineFstKernel and
        // restarts a running service.
        if ("vless".equals(node_type)) {
            xhttpReal_Btn.setChecked(false);
            xhttpTls_Btn.setChecked(false);
            wsTls_Btn.setChecked(true);
            trojan_Btn.setChecked(false);
        } else if ("xhttpReal".equals(node_type)) {
            wsTls_Btn.setChecked(false);
            xhttpReal_Btn.setChecked(true);
            xhttpTls_Btn.setChecked(false);
            trojan_Btn.setChecked(false);
        } else if ("xhttpTls".equals(node_type)) {
            wsTls_Btn.setChecked(false);
            xhttpReal_Btn.setChecked(false);
            xhttpTls_Btn.setChecked(true);
            trojan_Btn.setChecked(false);
        } else if ("trojan".equals(node_type)) {
            wsTls_Btn.setChecked(false);
            xhttpReal_Btn.setChecked(false);
            xhttpTls_Btn.setChecked(false);
            trojan_Btn.setChecked(true);
        }

        radioGroupKernel.setVisibility(View.VISIBLE);
    }

    private void targetLoginActivity(){
        startActivity(new Intent(this, LoginActivity.class));
    }
    private void refreshUserData(){
        setVipData();

    }

    /**
     * Logs in again in the background with the "u" and "p" values of the stored JSON, and does
     * nothing when no credentials are stored. The SECOND_EVENT answer dismisses the loading
     * dialog. It then either runs initBusiness or, on code 11, sends the user to LoginActivity.
     */
    private void restartLogin(){

        String credentials = CacheObject.getInstance().getString("uXXX", "");

        if(StringUtils.isBlank(credentials)){
            return;
        }
        JSONObject credentialsObj = JSONObject.parseObject(credentials);
        LoginEvent loginEvent = new LoginEvent(this);
        loginEvent.setInitDataResultListener(this);
        loginEvent.execute(new String[]{credentialsObj.getString("u"),credentialsObj.getString("p")});
    }

    /**
     * With no current line, only the label and kernel buttons are reset, and the cache entry stays
     * empty. A line with a non-blank id is kept as it is, and a line without an id is cleared.
     */
    private void refreshCurrentLine(){
        String currentLineStr = CacheObject.getInstance().getString("currentLine", "");
        if(StringUtils.isBlank(currentLineStr)){
            setCurrentLineData(getString(R.string.line_selected),"_unknown.png");
            setKernelData(0, "", "", 0, 0);
            return;
        }

        JSONObject currentObj = JSONObject.parseObject(currentLineStr);
        String id = currentObj.getString("id");

        if(StringUtils.isNotBlank(id)){
            return;
        }
        clearCurrentLine();

    }

    /**
     * Builds the title from the cached "userDataInfo". A leftTime above 0 shows the VIP logo and
     * the expiration. Anything else, including no cached info, shows the normal logo and message.
     */
    private void setActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);

        String userDataInfo = CacheObject.getInstance().getString("userDataInfo", "");
        int leftTime = 0;
        String expiration = "";
        if(StringUtils.isNotBlank(userDataInfo)){
            JSONObject userInfo = JSONObject.parseObject(userDataInfo);
            leftTime = userInfo.getInteger("leftTime");
            expiration = userInfo.getString("expiration");
        }

        if(leftTime>0){
            actionBar.setLogo(R.drawable.link_vip);
            actionBar.setTitle(" " + getString(R.string.user_vip_msg)+": "+expiration);
        }else{
            String userNormMsg = getString(R.string.user_norm_msg);
            actionBar.setLogo(R.drawable.link_norm);
            actionBar.setTitle(" " + userNormMsg);
        }
        actionBar.setDisplayUseLogoEnabled(true);
    }

    /**
     * Must run during onCreate, because launchers have to be registered before the activity
     * starts. initMainPage calls it.
     */
    private void initGoToUserActivity(){

        goToUserDataActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            int route = CacheObject.getInstance().getInt("isChangeRoute", -1);
                            // A route changed in UserActivity is marked by isChangeRoute 1. If the
                            // service runs, the mark is reset to 0 and the service is stopped with
                            // isChangeConLine set, which reconnects it. While the service is
                            // stopped, the mark stays as it is.
                            if (isServiceRunning() && route == 1) {
                                CacheObject.getInstance().putInt("isChangeRoute", 0);
                                isChangeConLine = true;
                                V2RayServiceManager.INSTANCE.stopVService(FstMainActivity.this);
                            }
                        }
                    }
                }
        );
    }
    /**
     * Opens UserActivity through the launcher that initGoToUserActivity set up. Without userData,
     * the user is sent to log in instead.
     */
    private void gotoUserEvent(){
        String userData = CacheObject.getInstance().getString("userData", "");
        if(StringUtils.isBlank(userData)){
            finish();
            targetLoginActivity();
            return;
        }
        goToUserDataActivityResultLauncher.launch(UserActivity.create(this));
    }

    private void setCurrentLang() {
        MultiLanguageUtils.attachBaseContext(this);
    }
    /**
     * The callback is replaced on each call, so it refers to this activity. Its stopProxy stops a
     * running service with isChangeConLine cleared, so the button goes idle after the stop. The
     * task starts only while TempCacheObject.isConnectionedUserValidService is false.
     */
    private void startUserValidService() {
        try{
            VIPValidTasker.getInstance().setCallback(new VIPValidTasker.Callback() {
                @Override
                public void stopProxy() {
                    if (isServiceRunning()) {
                        isChangeConLine = false;
                        V2RayServiceManager.INSTANCE.stopVService(FstMainActivity.this);
                    }
                }
            });

            if(!TempCacheObject.isConnectionedUserValidService){
                VIPValidTasker.getInstance().startTask(this);
            }
        }catch (Exception e){
            AstarUtility.showExMessageDialog(this,getString(R.string.ex_user_vip_mess)+"： "+e.getMessage());

        }
    }
    /**
     * Status 0 selects routeSmart and status 3 selects routeGlobal; any other value selects
     * neither. The status is saved, and a running service reconnects with it through the stop
     * handling in mainMsgReceiver.
     */
    private void changeRouteSelected(int status) {
        routeSmart.setSelected(status == 0);
        routeGlobal.setSelected(status == 3);
         AstarUtility.setRouteStatus(FstMainActivity.this, status);
        if (isServiceRunning()) {
            isChangeConLine = true;
            V2RayServiceManager.INSTANCE.stopVService(FstMainActivity.this);
        }
    }
    /**
     * Finds the views and wires their listeners. The kernel buttons are set from the cached line
     * before the radio group's listener is attached, so this first setup neither writes
     * lineFstKernel nor stops the service. Any exception ends the setup and is shown in a dialog.
     */
    private void initMainPage() {
        try {

            activityConfigImg = findViewById(R.id.activity_config_img);

            radioGroupKernel = findViewById(R.id.kernel_radio);
            currentLineClick = findViewById(R.id.currentLine);
            routeGlobal = findViewById(R.id.demo);
            routeSmart = findViewById(R.id.demo1);

            int status = AstarUtility.getRouteStatus(this);
            routeSmart.setSelected(status == 0);
            routeGlobal.setSelected(status == 3);
            routeSmart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeRouteSelected(0);
                }
            });

            routeGlobal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeRouteSelected(3);
                }
            });

            goToServerListActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Intent data = result.getData();

                            if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                                // LineListActivity returns the chosen line as a LineData extra
                                // under "currentLine". A cancelled result, missing data or a
                                // missing extra changes nothing.
                                LineData lineData = data.getParcelableExtra("currentLine");
                                if (lineData != null) {
                                    setCurrentLineData(lineData.getName(),lineData.getImgStr());

                                    // Kernel buttons are shown for lines with enable_choose 1
                                    // and hidden for any other line. Blank port strings count as
                                    // 0, and non-numeric ones throw.
                                    if (lineData.getEnable_choose() != null && lineData.getEnable_choose() == 1) {
                                        int xhttpRealPort = StringUtils.isNotBlank(lineData.getXhttpRealPort()) ? Integer.valueOf(lineData.getXhttpRealPort()) : 0;
                                        int xhttpTlsPort = StringUtils.isNotBlank(lineData.getXhttpTlsPort()) ? Integer.valueOf(lineData.getXhttpTlsPort()) : 0;
                                        setKernelData(lineData.getEnable_choose(), lineData.getNode_type(), lineData.getDomain(), xhttpRealPort, xhttpTlsPort);
                                    } else {
                                        setKernelData(0, "", "", 0, 0);
                                    }
                                    // A running service is stopped with isChangeConLine set, so
                                    // the new line is connected after the stop.
                                    if (isServiceRunning()) {
                                        isChangeConLine = true;
                                        V2RayServiceManager.INSTANCE.stopVService(FstMainActivity.this);
                                    }
                                }
                            }
                        }
                    }
            );


            currentLineClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToServerListActivityResultLauncher.launch(LineListActivity.create(FstMainActivity.this));
                }
            });
            // Restores the label and kernel buttons from the cached line. A cached line without an
            // id shows the placeholder, and the kernel setup runs only when the line has a "d"
            // key.
            String currentLineStr = CacheObject.getInstance().getString("currentLine", "");
            if (!"".equals(currentLineStr)) {
                JSONObject currentLineObj = JSONObject.parseObject(currentLineStr);
                String name = currentLineObj.getString("name");
                String img = currentLineObj.getString("img");
                String id = currentLineObj.getString("id");
                if (StringUtils.isBlank(id)) {
                    name = getString(R.string.line_selected);
                    img = "_unknown.png";
                }
                setCurrentLineData(name, img);

                if (currentLineObj.containsKey("d")) {
                    int enable_choose = currentLineObj.getIntValue("enable_choose");
                    String node_type = currentLineObj.getString("node_type");
                    String currentDomain = currentLineObj.getString("d");
                    int xhttpRealPort = currentLineObj.getIntValue("xhttpRealPort");
                    int xhttpTlsPort = currentLineObj.getIntValue("xhttpTlsPort");

                    setKernelData(enable_choose, node_type, currentDomain, xhttpRealPort, xhttpTlsPort);
                }
            }
            startStopButton = findViewById(R.id.startStopButton);
            startStopButton.setText(R.string.button_service__start);
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping clears isChangeConLine, so the stop broadcast leaves the button
                    // idle instead of reconnecting.
                    if (isServiceRunning()) {
                        isChangeConLine = false;
                        updateViews(2);
                        V2RayServiceManager.INSTANCE.stopVService(FstMainActivity.this);
                    } else {
                        // The network is checked before the starting state is shown, and the
                        // cached line is checked after. A missing line goes straight back to idle.
                        if (!AstarUtility.isNetworkAvailable(FstMainActivity.this)) {
                            Toast.makeText(FstMainActivity.this, R.string.network_exception, Toast.LENGTH_LONG).show();
                            return;
                        }
                        updateViews(0);
                        startConAnim();

                        if("".equals(CacheObject.getInstance().getString("currentLine", ""))){
                            Toast.makeText(FstMainActivity.this, R.string.invalid_line, Toast.LENGTH_LONG).show();
                            isChangeConLine = false;
                            updateViews(3);
                            return;
                        }
                        // Starts the chain that getList begins, which ends in startOrStopProxy.
                        getList();
                    }
                }
            });
            iv1 = findViewById(R.id.iv_wave_1);
            iv2 = findViewById(R.id.iv_wave_2);
            initGoToUserActivity();
            // Maps the checked button's position among all children to a kernel: 0 is xhttpReal, 1
            // xhttpTls, 2 vless, 3 trojan, and any other position gives an empty kernel.
            // indexOfChild also counts hidden buttons, so positions stay fixed whichever buttons
            // are hidden.
            radioGroupKernel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton wsTls_Btn = radioGroupKernel.findViewById(R.id.radio_vless);
                    RadioButton xhttpReal_Btn = radioGroupKernel.findViewById(R.id.radio_xhttpReal);
                    RadioButton xhttpTls_Btn = radioGroupKernel.findViewById(R.id.radio_xhttpTls);
                    RadioButton trojan_Btn = radioGroupKernel.findViewById(R.id.radio_trojan);

                    RadioButton checked = group.findViewById(checkedId);
                    int position = group.indexOfChild(checked);

                    String node_typeKernel;
                    if (position == 0) {
                        node_typeKernel = "xhttpReal";
                        xhttpReal_Btn.setChecked(true);
                        xhttpTls_Btn.setChecked(false);
                        wsTls_Btn.setChecked(false);
                        trojan_Btn.setChecked(false);
                    } else if (position == 1) {
                        node_typeKernel = "xhttpTls";
                        xhttpReal_Btn.setChecked(false);
                        xhttpTls_Btn.setChecked(true);
                        wsTls_Btn.setChecked(false);
                        trojan_Btn.setChecked(false);
                    } else if (position == 2) {
                        node_typeKernel = "vless";
                        xhttpReal_Btn.setChecked(false);
                        xhttpTls_Btn.setChecked(false);
                        wsTls_Btn.setChecked(true);
                        trojan_Btn.setChecked(false);
                    } else if (position == 3) {
                        node_typeKernel = "trojan";
                        xhttpReal_Btn.setChecked(false);
                        xhttpTls_Btn.setChecked(false);
                        wsTls_Btn.setChecked(false);
                        trojan_Btn.setChecked(true);
                    } else {
                        node_typeKernel = "";
                    }


                    // Stores the choice in lineFstKernel under the current line's domain, for
                    // example {"<domain>":"trojan"}, and creates the map when none is cached. With
                    // no current line, nothing is stored.
                    String currentLineStrSwitch = CacheObject.getInstance().getString("currentLine", "");
                    if (!"".equals(currentLineStrSwitch)) {
                        JSONObject currentLineObjSwitch = JSONObject.parseObject(currentLineStrSwitch);
                        String currentDomainSwitch = currentLineObjSwitch.getString("d");
                        String lineFstKernelSwitch = CacheObject.getInstance().getString("lineFstKernel", "");
                        if (StringUtils.isNotBlank(lineFstKernelSwitch)) {
                            JSONObject kernelObj = JSONObject.parseObject(lineFstKernelSwitch);
                            kernelObj.put(currentDomainSwitch, node_typeKernel);
                            CacheObject.getInstance().putString("lineFstKernel", kernelObj.toString());
                        } else {
                            JSONObject kernelObj = new JSONObject();
                            kernelObj.put(currentDomainSwitch, node_typeKernel);
                            CacheObject.getInstance().putString("lineFstKernel", kernelObj.toString());
                        }
                    }

                    // A running service reconnects with the new kernel through the stop broadcast.
                    if (isServiceRunning()) {
                        isChangeConLine = true;
                        V2RayServiceManager.INSTANCE.stopVService(FstMainActivity.this);
                    }

                }
            });
        } catch (Exception e) {
            AstarUtility.showExMessageDialog(this, getString(R.string.ex_init_main_mess) + "： " + e.getMessage());

        }
    }

    /**
     * Ends in one of three outcomes: a permission request, a rationale dialog that requests on OK,
     * or a dialog that opens the system settings.
     */
    private void requestNotificationPermissionFlow() {
        // Android 13+：先申请运行时通知权限
        if (isNotifPermissionNeeded()) {
            if (!hasNotifPermission()) {
                if (shouldShowRationaleForNotif()) {
                    showRationaleDialog();
                } else {
                    // Also taken on a first request. If the user has already refused for good, the
                    // request comes back denied, and notifPermLauncher then shows the settings
                    // dialog.
                    notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
                return;
            }
            // 已授予权限，但系统通知开关仍可能被关
            if (!areNotificationsEnabled()) {
                showGoToSettingsDialog();
            }
        } else {
            // Android 12 及以下：没有运行时权限，检查系统开关
            if (!areNotificationsEnabled()) {
                showGoToSettingsDialog();
            }
        }
    }

    // ====== 工具方法 ======

    private boolean isNotifPermissionNeeded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Below Android 13 there is no runtime permission, so the permission counts as granted.
     */
    private boolean hasNotifPermission() {
        if (!isNotifPermissionNeeded()) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Below Android 13 there is no rationale to show.
     */
    private boolean shouldShowRationaleForNotif() {
        if (!isNotifPermissionNeeded()) return false;
        return shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    }

    // ====== 对话框 ======

    private void showRationaleDialog() {
        // OK requests the permission again, and the negative button just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice_title))
                .setMessage(getString(R.string.notice_message))
                .setPositiveButton(getString(R.string.notice_ok), (d, w) -> {
                    notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                })
                .setNegativeButton(getString(R.string.notice_no), null)
                .show();
    }

    /**
     * OK opens the notification settings through openNotificationSettings, and the negative button
     * just closes the dialog.
     */
    private void showGoToSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice_switch_title))
                .setMessage(getString(R.string.notice_switch_message))
                .setPositiveButton(getString(R.string.notice_switch_ok), (d, w) -> openNotificationSettings())
                .setNegativeButton(getString(R.string.notice_switch_no), null)
                .show();
    }

    /**
     * Android 8.0 and later open the app's own notification settings. Older versions open the app
     * details page built from the package URI.
     */
    private void openNotificationSettings() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", getPackageName(), null));
        }
        startActivity(intent);
    }

    // ====== 结果回调 ======
    private final ActivityResultLauncher<String> notifPermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // A grant needs nothing more. On a denial, the rationale dialog shows when the
                // system still allows an explanation, and the settings dialog shows otherwise.
                if (granted != null && granted) {
                    return;
                }
                // 被拒绝：能解释时再解释一次，否则引导到设置页
                if (shouldShowRationaleForNotif()) {
                    showRationaleDialog();
                } else {
                    showGoToSettingsDialog();
                }
            });

    /**
     * Order matters here. The login check comes before everything that assumes a signed-in user.
     * The receiver is registered before initMainPage, and that registration sets isRunning before
     * onResume reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initRootUrl();

        setCurrentLang();

        // Problems with notifications are shown in a dialog and do not stop the rest of onCreate.
        try{
            requestNotificationPermissionFlow();
        }catch (Exception e){
            AstarUtility.showExMessageDialog(this,getString(R.string.ex_notify_pre_mess)+"： "+e.getMessage());

        }
        setContentView(R.layout.activity_astar_main);
        AstarUtility.forceDisableEdgeToEdge(getWindow(), this);
        try{

            String userData = CacheObject.getInstance().getString("userData", "");
            // Without userData the activity finishes here, before the receiver is registered, so
            // onDestroy has nothing to unregister.
            if(StringUtils.isBlank(userData)) {
                finish();
                targetLoginActivity();
                return;
            }
            // When a restart needs a new login, it starts here in the background.
            if(AstarUtility.isRestartLogin()){
                autoLogin();

            }
            // ActivityUtils keeps this activity until onDestroy removes it.
            ActivityUtils.addActivity(this);

        }catch (Exception e){
            AstarUtility.showExMessageDialog(this,getString(R.string.ex_user_login_mess)+"： "+e.getMessage());
        }



        startMainMsgReceiver();
        autoRefreshApp();
        startUserValidService();
        initMainPage();
        AstarUtility.getDNSStatus();

    }

    /**
     * The update check runs only when AstarUtility.refreshShowFlag() returns true. Failures show a
     * dialog.
     */
    private void autoRefreshApp(){
        try{
            if(AstarUtility.refreshShowFlag()){
                new AutoUpdater(this).CheckUpdate();
            }
        }catch (Exception e){
            AstarUtility.showExMessageDialog(this,getString(R.string.version_refresh_fail)+"： "+e.getMessage());
        }

    }

    /**
     * Runs on every return to the screen. It checks the login and sets the button from the service
     * state. Then it refreshes the data, unless a re-login is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try{
            String userData = CacheObject.getInstance().getString("userData", "");
            if(StringUtils.isBlank(userData)) {
                finish();
                targetLoginActivity();
                return;
            }
            if (!isServiceRunning()) {
                setStartButton();
            } else {
                setStopButton();
            }

            // After a re-login, initBusiness is not called here; it is left to the login result.
            // While autoLogin's login is still running (its loading dialog shows), its answer
            // is awaited instead of starting a second one.
            if(AstarUtility.isRestartLogin()){
                if(mLoadingDialog == null || !mLoadingDialog.isShowing()){
                    restartLogin();
                }
                return;
            }
            initBusiness();
        }catch (Exception e){
            AstarUtility.showExMessageDialog(this,getString(R.string.ex_user_login_mess)+"： "+e.getMessage());
        }

    }
    /**
     * Refreshes the VIP state, the current line, the promotion banner and the messages. Each
     * answer comes back through asyncInitDataResultListener.
     */
    private void initBusiness(){

        refreshUserData();

        // TempCacheObject.lineClickBack skips the current-line check once and is reset here.
        if(!TempCacheObject.lineClickBack){
            refreshCurrentLine();
        }else{
            TempCacheObject.lineClickBack = false;
        }
        getActivityConfig();
        getUserMessage();

    }

    /**
     * Returns true when either isRunning or V2RayServiceManager says the service runs, and copies
     * a running state from the manager into isRunning. A true isRunning is returned without asking
     * the manager.
     */
    private boolean isServiceRunning() {
        if (!isRunning.getValue()) {
            if (V2RayServiceManager.INSTANCE.isRunning()) {
                isRunning.setValue(true);
                return true;
            }
            return false;
        }
        return true;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The main_user item opens UserActivity, and other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.main_user) {
            gotoUserEvent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Unregisters the receiver only if this activity registered it, and clears the flag first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtils.removeActivity(this);
        if(isReceiverRegistered){
            isReceiverRegistered = false;
            // the receiver was registered on the application context
            getApplication().unregisterReceiver(mainMsgReceiver);
        }

    }

    /**
     * Creates a new LoadingDialog on the base class context each time. It cannot be cancelled, so
     * it stays until dismissLoading runs on a SECOND_EVENT result.
     */
    private void showLoading() {
        mLoadingDialog = new LoadingDialog(mContext, getString(R.string.auto_login));
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    /**
     * Does nothing when no dialog was created or it is already closed.
     */
    private void dismissLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

}
