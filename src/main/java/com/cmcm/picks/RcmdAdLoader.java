/*
 * Decides when to push a recommendation ad through the caller's LoadCallback, driven by screen-on
 * broadcasts and package triggers. Each trigger is stamped with elapsedRealtime and posted to
 * sceneThread. There, checkShowConditions applies config, probability, network and show-history
 * limits, and then tryShowAd either hands over a cached ad from SceneAdManager or starts a network
 * load. If that load succeeds within ten seconds of being started, the show attempt is replayed
 * once. Each load outcome also stores a status, failure count and reload delay in ScenePrefs, and
 * init must run first because it creates the config, the manager and the receiver.
 */
package com.cmcm.picks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cmcm.picks.internal.loader.LoaderPrefs;
import com.cmcm.picks.internal.scene.NotiIntentBuilder;
import com.cmcm.picks.internal.scene.SceneAdConfig;
import com.cmcm.picks.internal.scene.SceneAdManager;
import com.cmcm.picks.internal.scene.SceneLoadTask;
import com.cmcm.picks.internal.scene.ScenePrefs;
import com.cmcm.picks.internal.scene.SceneThread;
import com.cmcm.utils.Commons;
import com.cmcm.utils.LogUtil;
import com.cmcm.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RcmdAdLoader {
    /**
     * Every rejection in this class reports through onError with the trigger type, using codes 1
     * to 7 or a code passed through from a failed load; the boolean returned by onAdReady is
     * ignored.
     */
    public interface LoadCallback {
        /**
         * 
         * 加载完成回调
         * */
        boolean onAdReady(int triggerType, int loadedCount, Intent contentIntent, NotiAd ad);

        /**
         * 加载过程出错回调<br/>
         * @param error error code<br/>
         * @param errorMsg error message<br/>
         */
        void onError(int triggerType, int error, String errorMsg);
    }
    
    /**
     * Both the callback and the ad manager receive these types; onLoaded and onFailed infer which
     * one applied from whether lastLoadTime is set.
     */
    private static final int TRIGGER_TYPE_SCREEN_ON = 1;
    private static final int TRIGGER_TYPE_APP_EXIT = 2;
    
    private Context context = null;
    private String sceneId;
    private LoadCallback callback = null;
    private SceneAdManager adLoader = null;
    private SceneThread sceneThread = new SceneThread("qrcmd_scene_thread");
    /**
     * Only ever set true in this class, so after the first accepted load every later load asks for
     * no forcing.
     */
    private boolean pendingForceLoad = false;//发起过加载后置为true，此后不再强制加载
    private NotiAdManager.NotiConfig config;
    /**
     * onLoaded compares this against elapsedRealtime to decide whether a finished load still falls
     * inside the 10-second replay window.
     */
    private long lastLoadTime;//上次亮屏触发后发起加载的时间戳，否则置为0
    private long triggerLoadTime;//上次trigger pkg触发后发起加载的时间戳，否则置为0
    private String triggerPkg;// 上次trigger pkg触发后发起加载时的trigger pkg，否则置为null
    private boolean initialized = false;
    
    /**
     * The time is sampled before posting, so any wait on sceneThread counts toward the 10-second
     * trigger timeout; nothing is posted until init has set callback.
     */
    private void onScreenOn() {
        if (callback != null){
            final long now = SystemClock.elapsedRealtime();
            sceneThread.post(new Runnable() {
                @Override
                public void run() {
                    if (checkShowConditions(TRIGGER_TYPE_SCREEN_ON, config, context, now))
                        loadAd(true);
                }
            });
        }
    }
    
    private boolean screenReceiverRegistered = false;
    private BroadcastReceiver screenReceiver = null;
    
    /**
     * 配置文件变化时可以调用本方法重新确认是否需要监听screen on事件
     * */
    public void refreshScreenReceiver(){
        // Relies on config, which init sets; the registered flag keeps a second registration from
        // happening.
        if (config.isCurrentAllowRcmdScreenOn()){
            registerScreenReceiver(context);
        }else{
            unregisterScreenReceiver(context);
        }
    }
    
    private void registerScreenReceiver(final Context context) {
        if (context != null && !screenReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);

            // The receiver is reused only while it still exists; unregister clears it, so a fresh
            // one is built on the next registration.
            if (screenReceiver == null) {
                screenReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                                onScreenOn();
                            }
                        }
                    }
                };
            }
            context.registerReceiver(screenReceiver, filter);
            screenReceiverRegistered = true;
        }
    }
    
    private void unregisterScreenReceiver(Context context) {
        // Guarded by screenReceiver rather than the flag, so a second unregister finds null and
        // does nothing.
        if (context != null && screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
            screenReceiverRegistered = false;
        }
    }

    /**
     * 
     * 初始化
     * @param context 上下文
     * @param sceneId 场景id
     * @param callback 回调
     * 
     * */
    public void init(final Context context, String sceneId, LoadCallback callback) {
        // Runs once; later calls, or calls missing context or callback, are ignored, and stop does
        // not clear initialized.
        if (initialized || context == null || callback == null)
            return;
        
        this.context = context;
        this.sceneId = sceneId;
        this.callback = callback;
        // setConfig may replace this default, and the SceneAdConfig below reads the config field
        // on each call, so it follows the replacement.
        this.config = new NotiAdManager.NotiConfig();

        // Must come after the config assignment, because refreshScreenReceiver reads config.
        refreshScreenReceiver();
        
        adLoader = new SceneAdManager(context, this.sceneId, new SceneAdConfig() {
            @Override
            public boolean isCacheEnabled() {
                return true;
            }

            @Override
            public boolean isFilterEnabled() {
                return true;
            }

            @Override
            public long getSameAdShowInterval() {
                // Converts hours to milliseconds; for example, 6 h gives 6 × 3,600,000 =
                // 21,600,000 ms.
                return config.getSameAdShowTimeIntervalH() * 60L * 60L * 1000L; // return ms
            }

            @Override
            public List<Integer> getFilterTypes() {
                List<Integer> excludeIds = new ArrayList<Integer>();
                excludeIds.add(1090);
                return excludeIds;
            }

            @Override
            public long getCacheSeconds() {
                // 28,800 seconds is eight hours.
                return 28800L;
            }
        }, new SceneLoadTask.Listener() {

            @Override
            public void onLoaded() {
                // Posted to sceneThread so that load results update the trigger stamps and load
                // status on the same thread the trigger runnables use.
                sceneThread.post(new Runnable(){
                    @Override
                    public void run() {
                        recordLoadState(true);

                        loadStatus = 1;
                        ScenePrefs.setLoadStatus(sceneId, loadStatus);

                        // Both calls finish before the replay below, which asks the manager for an
                        // ad again.
                        adLoader.resetState();
                        adLoader.refreshCache();
                        
                        // A screen-on replay wins when both stamps are fresh. The replay passes
                        // fromTrigger false, so tryShowAd cannot start another load and the stamp
                        // is left cleared, which allows only one replay per load.
                        if (lastLoadTime > 0 && SystemClock.elapsedRealtime() - lastLoadTime < 10000){
                            //loaded时发现lastloadtime是10s之内更新的，重新展示一次
                            loadAd(false);
                        }else if (triggerLoadTime > 0 && SystemClock.elapsedRealtime() - triggerLoadTime < 10000){
                            //loaded时发现triggerloadtime是10s之内更新的，重新展示一次
                            loadTriggerAd(triggerPkg, false);
                        }else{
                            // Neither stamp is within 10 s, so the ad arrived too late to show;
                            // the error uses the screen-on type while lastLoadTime is still set
                            // and the app-exit type otherwise.
                            if (callback != null)
                                callback.onError(lastLoadTime>0?TRIGGER_TYPE_SCREEN_ON:TRIGGER_TYPE_APP_EXIT, 2, "Load succeed, but timeout");
                        }
                    }
                    
                    private void recordLoadState(boolean succeed) {
                        if (context == null) {
                            return;
                        }

                        // sceneId must parse as a long here, or Long.valueOf throws.
                        long delay = LoaderPrefs.getLoadInterval(Long.valueOf(sceneId));
                        int failCount = 0;
                        if (!succeed) {// 失败次数
                            failCount = ScenePrefs.getFailCount(sceneId) + 1;

                            if (config.isUseDyLoadAdTime()) {
                                // Failures cycle through three caps: failures 1, 4, 7… cap the
                                // delay at 30 minutes, failures 2, 5… at two hours, and failures
                                // 3, 6… keep the full interval. For example, failCount 5 gives 5 %
                                // 3 = 2, so delay = min(2 h, interval).
                                switch (failCount % 3) {
                                case 1:
                                    delay = Math.min(1800000, delay);
                                    break;
                                case 2:
                                    delay = Math.min(TWO_HOUR_TIME, delay);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        // A success writes 0 here, which restarts the cycle.
                        ScenePrefs.setFailCount(sceneId, failCount);

                        ScenePrefs.setLoadDelay(sceneId, delay);
                    }
                });
            }

            @Override
            public void onFailed(final int errorCode) {
                sceneThread.post(new Runnable(){
                    @Override
                    public void run() {
                        recordLoadState(false);
                        // Status 2 marks a failed load; isForceLoadAd forces only when the status
                        // is 1.
                        loadStatus = 2;
                        ScenePrefs.setLoadStatus(sceneId, loadStatus);
                        if (callback != null)
                            callback.onError(lastLoadTime>0?TRIGGER_TYPE_SCREEN_ON:TRIGGER_TYPE_APP_EXIT, errorCode, "Load failed");
                    }
                    
                    // Same bookkeeping as the copy in the success runnable, except that only the
                    // failure branch is taken here.
                    private void recordLoadState(boolean succeed) {
                        if (context == null) {
                            return;
                        }

                        long delay = LoaderPrefs.getLoadInterval(Long.valueOf(sceneId));
                        int failCount = 0;
                        if (!succeed) {// 失败次数
                            failCount = ScenePrefs.getFailCount(sceneId) + 1;

                            if (config.isUseDyLoadAdTime()) {
                                switch (failCount % 3) {
                                case 1:
                                    delay = Math.min(1800000, delay);
                                    break;
                                case 2:
                                    delay = Math.min(TWO_HOUR_TIME, delay);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        ScenePrefs.setFailCount(sceneId, failCount);

                        ScenePrefs.setLoadDelay(sceneId, delay);
                    }
                });
            }
        }, 21600000L);
        this.initialized = true;
    }
    
    public void stop(){
        // Only the screen receiver is released; package triggers still run, and init cannot be
        // repeated.
        unregisterScreenReceiver(context);
    }
    
    /**
     * 
     * 更新配置
     * @param config 配置
     * 
     * */
    public void setConfig(final NotiAdManager.NotiConfig config) {
        // The screen receiver is not re-evaluated here; call refreshScreenReceiver after changing
        // the config.
        this.config = config;
    }
    
    /**
     * 由进程trigger调用，指定包名
     */
    public void onPkgTrigger(final String pkg) {
        // Empty package names are ignored before anything is posted.
        if (callback != null && !TextUtils.isEmpty(pkg)) {
            final long now = SystemClock.elapsedRealtime();
            sceneThread.post(new Runnable() {
                @Override
                public void run() {
                    if (checkShowConditions(TRIGGER_TYPE_APP_EXIT, config, context, now))
                        loadTriggerAd(pkg, true);
                }
            });
        }
    }
    
    /**
     * load并展示trigger pkg广告
     * @param pkg 包名
     */
    private void loadTriggerAd(String pkg, boolean fromTrigger) {
        if (TextUtils.isEmpty(pkg))
            return;
        
        Map<String, String> env = new HashMap<String, String>();
        env.put("trigger_pkg", pkg);

        // The stamps are cleared before the attempt, so only a call that actually starts a load
        // (return 1) leaves them set for onLoaded.
        triggerLoadTime=0;
        triggerPkg=null;

        int ret = tryShowAd(TRIGGER_TYPE_APP_EXIT, env, fromTrigger);
        if (ret==1){
            triggerPkg=pkg;
            triggerLoadTime=SystemClock.elapsedRealtime();
        }
    }
    
    /**
     * 
     * load展示无针对性的广告
     * 
     * */
    private void loadAd(boolean fromTrigger) {
        // Cleared first for the same reason as in loadTriggerAd: only a started load leaves a
        // stamp behind.
        lastLoadTime=0;

        int ret = tryShowAd(TRIGGER_TYPE_SCREEN_ON, null, fromTrigger);
        //发起了加载时，记录执行trigger时间
        if (ret==1){
            lastLoadTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 判断并展示广告
     * @param env 环境变量
     * @param fromTrigger 是否由trigger直接触发
     * @return 0:已展示，1:已发起加载，2:无广告，-1:出错
     */
    private int tryShowAd(int triggerType, Map<String, String> env, boolean fromTrigger) {
        if (callback == null){
            return -1;
        }

        // A missing jump-activity class is handled like a missing manager, with error 1 and no
        // attempt.
        if (adLoader == null || config.getclsNotiJumpActivity()==null) {
            callback.onError(triggerType, 1, "unknown error");
            return -1;
        }

        NotiAd ad = adLoader.getAd(triggerType, env);
        if (ad != null) {
            // showCount comes from the preceding checkShowConditions; for a replay from onLoaded,
            // it is whatever the last check left.
            callback.onAdReady(triggerType, showCount, NotiIntentBuilder.build(context, ad, config.getclsNotiJumpActivity(), triggerType), ad);
            return 0;
        }else{
            //无可用广告时，trigger触发则尝试发起网络加载
            if (fromTrigger){
                // A false return means no load was started and there are no ads, which is reported
                // as error 7.
                if (adLoader.loadAd(triggerType, isForceLoadAd())){
                    pendingForceLoad=true;
                }else{
                    callback.onError(triggerType, 7, "not loaded, and no ads");
                    return 2;
                }
            }else {
                // Replays from onLoaded arrive here with fromTrigger false, meaning the fresh load
                // produced no usable ad.
                callback.onError(triggerType, 6, "load succeed, but no ad");
                return 2;
            }
        }
        // Reached only after a load was started.
        return 1;
    }

    /**
     * -1 means the status has not yet been read from ScenePrefs, whose default is 0; after that it
     * is 1 after a successful load and 2 after a failed one.
     */
    private int loadStatus = -1;
    /*
     * 判断是否需要从网络强制加载广告
     */
    private boolean isForceLoadAd() {
        if (!pendingForceLoad){
            //检查最后加载广告的状态
            if (-1==loadStatus)//未存储
                loadStatus = ScenePrefs.getLoadStatus(sceneId, 0);
    
            long picksDbCacheTime = ScenePrefs.getPicksDbCacheTime(sceneId);
            
            //检查最后的广告点申请包最后返回的广告数量
            int lastRequestAdCount = ScenePrefs.getLastRequestAdCount(sceneId, 0);
    
            if (LogUtil.DEBUG)
                LogUtil.d("QRcmd", "isForceLoadAd, LoadAdStatus:" + loadStatus + ", PicksDbCacheTime:" + picksDbCacheTime
                        +", LastRequestAdCount:" +lastRequestAdCount);
    
            // Forces only when the last load succeeded, a Picks DB cache time is recorded and the
            // last request returned ads; for example, status 1 with a nonzero cache time and a
            // count of 3 gives true, while status 2 gives false.
            return 1 == loadStatus && picksDbCacheTime != 0 && lastRequestAdCount > 0;
        }
        return false;
    }
    
    private int showCount = 0;
    private static final long TWO_HOUR_TIME = (60 * 60 * 1000 * 2L);
    
    /**
     * 各种申请广告之前的检查
     * @return true:检查通过，可以申请广告
     */
    private boolean checkShowConditions(int triggerType, NotiAdManager.NotiConfig config, Context context,
            final long triggerStartTime) {
        // callback is used here without a check because both callers post only when callback is
        // set.
        if (config == null || context == null) {
            callback.onError(triggerType, 1, "unknown error");
            return false;
        }

        // 2.检查trigger是否超时
        if (SystemClock.elapsedRealtime() - triggerStartTime > 10000) {
            callback.onError(triggerType, 2, 
                    "trigger start timeout");
            return false;
        }

        // 3.当前配置是否允许应用退出推广，应用退出时才判断
        if (triggerType == TRIGGER_TYPE_APP_EXIT) {
            if (!config.isCurrentAllowRcmdAppExit()) {
                callback.onError(triggerType, 3, "current deny rcmd App Exit");
                return false;
            }
        }

        // 4.当前配置最大展示次数是否为0
        if (config.getMaxShowCountOfOneDay() == 0) {
            callback.onError(triggerType, 3, "deny rcmd, max_show_count_of_day=0");
            return false;
        }

        /* 5.用户是否命中展示概率 */
        if (!isUserInProbability()) {
            callback.onError(triggerType, 3, "deny rcmd, user probability");
            return false;
        }

        // 6.当前是否有网络,wifi or 3g
        if (!NetworkUtil.isNetworkAvailable(context)) {
            callback.onError(triggerType, 4, "not network");
            return false;
        }

        // 7.当前广告是否达到限制-当天显示次数限制
        this.showCount = 0;
        long lastTime = ScenePrefs.getLastShowTime(this.sceneId); // 上一次展示时间
        if (0 != lastTime) { // 判断上次显示日期是否是在今天之内, 如果在当天内，其实就是判断当前时间跟上次时间的间隔
            boolean lastAtToday = ScenePrefs.isToday(lastTime);
            if (lastAtToday) { // 判断超过最大显示次数,今日不再显示
                int todayShowCount = ScenePrefs.getTodayShowCount(this.sceneId); // 今日显示次数
                if (todayShowCount >= config.getMaxShowCountOfOneDay()) {
                    callback.onError(triggerType, 3, 
                            "Today, more than " + config.getMaxShowCountOfOneDay() + " times show");
                    return false;
                }

                // 如果上次显示时间在两个小时内
                long time = System.currentTimeMillis();
                // Shows on the same day must be at least two hours apart; a show at 09:00 blocks
                // further shows until 11:00.
                if (time - lastTime < TWO_HOUR_TIME) { // 两小时内不在显示
                    callback.onError(triggerType, 5, 
                            "Today, Less than 2 hours from the last show");
                    return false;
                }
                this.showCount = todayShowCount;
            } else { // 如果当天没有显示过 ,判断距离上一次显示的天数是否不超过配置的最小间隔天数
                long nowDay = ScenePrefs.getDayStart(System.currentTimeMillis());
                long lastAdShowDay = ScenePrefs.getDayStart(lastTime);
                if (0 != nowDay && 0 != lastAdShowDay) {
                    // Counts whole days between the two day starts; with a minimum interval of 1,
                    // a difference of exactly one day still fails, so two days must pass.
                    long diff = (nowDay - lastAdShowDay) / 86400000L;
                    if (diff <= config.getMinShowDaysInterval()) {
                        callback.onError(triggerType, 5, "Less than " + config.getMinShowDaysInterval() + " days from the last show.1");
                        return false;
                    }
                } else {
                    // Fallback used when either day start is 0: the raw elapsed milliseconds are
                    // compared with the interval, so an interval of 2 days requires 172,800,000
                    // ms.
                    long time = System.currentTimeMillis();
                    if (time - lastTime < config.getMinShowDaysInterval() * 86400000L) {
                        callback.onError(triggerType, 5, 
                                "Less than " + config.getMinShowDaysInterval() + " days from the last show.2");
                        return false;
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * 用户概率是否命中
     */
    private boolean isUserInProbability(){
        // The probability uses a 0..10000 scale: values of 0 or less never hit, and values of
        // 10000 or more always do.
        int value = config.getUserProbability();
        if (value <= 0)
            return false;

        if (value >= 10000)
            return true;

        // Buckets the device by the last four characters of its Android ID, read as hexadecimal.
        String androidid = Commons.getAndroidId();
        String endAid;
        if (TextUtils.isEmpty(androidid) || androidid.length() <= 0){
            endAid = "0";
        } else if (androidid.length() > 4){
            endAid = androidid.substring(androidid.length()-4);
        } else {
            endAid = androidid;
        }

        // Stripping up to three leading zeros leaves the hex value unchanged; "0000" becomes "0",
        // and the "0" used for an empty ID becomes an empty string.
        if (endAid.startsWith("000"))
            endAid = endAid.substring(3);
        else if (endAid.startsWith("00"))
            endAid = endAid.substring(2);
        else if (endAid.startsWith("0"))
            endAid = endAid.substring(1);
        
        // An empty or non-hex suffix leaves endData at 0, which hits for any positive probability.
        int endData = 0;
        if (!TextUtils.isEmpty(endAid)){
            try {
                endData = Integer.parseInt(endAid, 16);
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Maps 0..0xFFFF onto 0..10000; for example, a suffix of 8000 is 32768, and 32768 × 10000
        // / 65535 = 5000, so it hits when the probability is at least 5000. The largest product,
        // 655,350,000, fits in an int.
        int ctrl = endData*10000/0xFFFF;
        
        boolean hit = (ctrl <= value);
        
        if (LogUtil.DEBUG)
            LogUtil.d("QRcmd", "enableFromProbability return "+hit+", androidid:"+(androidid==null?"":androidid)+", end_aid:"+(endAid==null?"":endAid)
                    +", end_data:"+endData+", ctrl:"+ctrl+", usr_p:"+value);
        
        return hit;            
    }
}
