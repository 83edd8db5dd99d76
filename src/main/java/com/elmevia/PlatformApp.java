/*
 * Sets up process-wide state at launch: onCreate runs initUniApp, which configures the uni
 * mini-program runtime and its capsule menu, unpacks the mini-program package from the external
 * cache if it is not yet installed, and hands the application context to shared helpers. A process
 * whose app name contains "io.dcloud.unimp" stops there. The main process goes on to analytics, a
 * 72-hour image cache cleanup, activity tracking and X5 WebView setup. The tracked activity list,
 * kept up to date by lifecycle callbacks, backs the finish and exit helpers that screens call.
 */
package com.elmevia;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.common.http.DataLoader;
import com.common.umeng.UMengHelper;
import com.common.util.Utils;
import com.common.widget.emoji.EmojiUtils;
import com.common.widget.photo.ImageLoaderConfigs;
import com.elmevia.model.CacheHandler;
import com.elmevia.model.CrashHandler;
import com.elmevia.model.SharedPreferenceHandler;
import com.tencent.smtt.sdk.QbSdk;
import com.zc.uniappmodule.UniAppCenter;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.MenuActionSheetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class PlatformApp extends Application{
	/**
	 * Filled only by the lifecycle callbacks registered in registerActivityListener, which the
	 * mini-program process never reaches, so there it stays empty.
	 */
	private List<Activity> activitys = Collections.synchronizedList(new LinkedList<Activity>());
	/**
	 * Generated once when the class loads, so every process start gets a new random value;
	 * getImeiUuid returns it unchanged.
	 */
	private static String IMEI_UUID = UUID.randomUUID().toString();

	public int tybsImgSize = 0;

	/**
	 * Set to 1 by StartupActivity once its startup flow begins.
	 */
	public static int STATUE_ACTIVE = 0;

	public static final String uniAppId = "__UNI__095A990";
	/**
	 * Mini-program instances keyed by app id; the capsule "close" handler can only close instances
	 * that something has put here.
	 */
	public static HashMap<String,IUniMP> uniMapCaches = new HashMap<>();

	private static final String TAG = "PlatformApp";
	@Override
	public void onCreate(){
		super.onCreate();
		Log.e(TAG, "创建了=====onCreate=======");
		initUniApp();

	}

	private void initUniApp(){
		// The second argument of each item is the id passed to the menu click callback; only
		// "close" is acted on below.
		MenuActionSheetItem itemGy = new MenuActionSheetItem("关于", "gy");
		MenuActionSheetItem itemCloseProgram = new MenuActionSheetItem("关闭小程序", "close");
		List<MenuActionSheetItem> menuActionSheetItems = new ArrayList<>();
		menuActionSheetItems.add(itemGy);
		menuActionSheetItems.add(itemCloseProgram);

		DCSDKInitConfig config = new DCSDKInitConfig.Builder()
				.setCapsule(true)//支持胶囊按钮
				.setMenuDefFontSize("16px")
				.setMenuDefFontColor("#000000")//胶囊或顶部title默认字体颜色
				.setMenuDefFontWeight("normal")//胶囊或顶部title默认字体粗细
				.setMenuActionSheetItems(menuActionSheetItems)//配置胶囊菜单中要显示的item
				.setUniMPFromRecents(false)
				.setEnableBackground(false)

				.build();

		UniAppCenter.getInstance().initialize(this, config, isSuccess -> Log.i("unimp","onInitFinished----"+isSuccess));
		// A "close" click closes the instance cached under that app id, but only if one exists and
		// is running; any other id or an uncached app id does nothing.
		UniAppCenter.getInstance().setDefMenuButtonClickCallBack((appid, id) -> {
			if("close".equals(id)){
				if(uniMapCaches.containsKey(appid)){
					IUniMP iUniMP = uniMapCaches.get(appid);
					if(iUniMP!=null && iUniMP.isRuning()){
						iUniMP.closeUniMP();
						Log.d(TAG, "onClick: 关闭小程序");
					}

				}

			}
		});

		//小程序未安装时，将应用缓存目录下的wgt资源包释放到uni运行目录
		if (UniAppCenter.getInstance().isExistsApp(uniAppId) == false){
			// The package is read from <external cache dir>/<appId>.wgt; the callback logs only on
			// code 1 and ignores every other code.
			UniAppCenter.getInstance().releaseWgtToRunPathFromPath(uniAppId, uniAppId+".wgt", getExternalCacheDir().getPath() + "/"+uniAppId+".wgt", new ICallBack() {
				@Override
				public Object onCallBack(int pCode, Object pArgs) {
					if(pCode == 1){
						Log.d(TAG, "onCallBack: 释放uniapp成功");
					}
					return null;
				}
			});
		}

		//services补充配置
		setupAppCnfiguration();

		//如果是Uni进程，则不执行以下SDK初始化代码
		if(RuningAcitvityUtil.getAppName(getBaseContext()).contains("io.dcloud.unimp")){
			// Everything above runs in every process, including the mini-program one; everything
			// below runs only in the main process.
			return;
		}

		UMengHelper.initUMeng(this);
		isNeedAutoCleanCache();
		registerActivityListener();
		initX5WebView();
	}

	/**
	 * Called before the process check, so these helpers get the application context in the
	 * mini-program process as well.
	 */
	private void setupAppCnfiguration(){
		//数据加载模块初始化
		DataLoader.getInstance().setContext(this);

		//imageloader初始化
		ImageLoaderConfigs.initImageLoader(this);

		//emoji初始化
		EmojiUtils.setContext(this);

		//获取Uncaught Exception
		CrashHandler.getInstance().init(this);

		Utils.init(this);
	}

	/**
	 * Does not empty the list itself; each finished activity drops out later, when
	 * onActivityDestroyed calls removeActivity.
	 */
	public void finishActivityList(){//清除所有活动的activity并结束
		if(activitys != null){
			for(Activity a : activitys){
				a.finish();
			}
		}
	}

	/**
	 * Skips FrameActivity instances, then clears the whole list, so a surviving FrameActivity is
	 * no longer tracked afterwards.
	 */
	public void finishActivityListSinglePoint(){//清除所有活动的activity并结束，除去单入口
		if(activitys != null && activitys.size() > 0){
			for(Activity a : activitys){
				if(!(a instanceof FrameActivity)){
					a.finish();
				}
			}
			activitys.clear();
		}
	}

	/**
	 * Finishes the tracked activities, then ends the process with status 0; StartupActivity's
	 * dialogs call this to quit the app.
	 */
	public void exit(){
		this.finishActivityList();
		System.exit(0);
	}

	/**
	 * Matches the full class name from the component name, finishes only the first match, and
	 * stops scanning at a null entry.
	 */
	public void removeActivityByName(String name){//删除指定类名的activity
		for(int i = 0; i < activitys.size(); i++){
			Activity a = activitys.get(i);
			if(a == null){
				return;
			}
			if(TextUtils.equals(name, a.getComponentName().getClassName())){
				a.finish();
				break;
			}
		}
	}

	/**
	 * The contains check keeps an activity from being listed twice.
	 */
	private void addActivity(Activity activity){
		if(activitys != null){
			if(!activitys.contains(activity)){
				activitys.add(activity);
			}
		}
	}

	private void removeActivity(Activity activity){
		if(activitys != null){
			activitys.remove(activity);
		}
	}

	/**
	 * Only the created and destroyed callbacks act, so the list holds the activities created and
	 * not yet destroyed.
	 */
	private void registerActivityListener(){
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			/**
			 * Activity创建执行
			 */
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				addActivity(activity);
			}

			/**
			 * Activity 可见执行
			 */
			@Override
			public void onActivityStarted(Activity activity) {


			}

			/**
			 * Activity 可见并且在前台运行执行
			 */
			@Override
			public void onActivityResumed(Activity activity) {


			}

			/**
			 * Activity 暂停执行
			 */
			@Override
			public void onActivityPaused(Activity activity) {

			}

			/**
			 * Activity 不可见执行
			 */
			@Override
			public void onActivityStopped(Activity activity) {

			}

			/**
			 * Activity 存储状态执行
			 */

			@Override
			public void onActivitySaveInstanceState(Activity activity,
													Bundle outState) {
			}

			/**
			 * Activity 结束
			 */
			@Override
			public void onActivityDestroyed(Activity activity) {
				removeActivity(activity);
			}

		});
	}


	/**
	 * 72小时清理网络图片缓存
	 * 获取清理的时间
	 */
	private void isNeedAutoCleanCache(){
		// A value of -1 means no timestamp has been saved yet; the first launch only records the
		// time and clears nothing.
		long lastTime = SharedPreferenceHandler.getAutoCleanCache(getApplicationContext());
		if(lastTime == -1L){//从未设置过就把当前时间保存
			SharedPreferenceHandler.saveAutoCleanCache(getApplicationContext(), new Date().getTime());
		}else{
			long currentTime = new Date().getTime();
			// 72 h is 259,200,000 ms. For example, a launch 73 h after the saved time gives
			// 262,800,000 ms, which is larger, so the cache is cleared.
			if((currentTime - lastTime) > 1000 * 60 * 60 * 72L){//大于72小时就清空网络图片缓存
				// The new time is saved before the deletion starts, so the next 72-hour window
				// counts from this launch.
				SharedPreferenceHandler.saveAutoCleanCache(getApplicationContext(), currentTime);
				AsyncTask<Object, Void, Object> async = new AsyncTask<Object, Void, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						//清空网络图片缓存
						CacheHandler.deleteDirAndFile(CacheHandler.getSaveWebImageCacheDir(getApplicationContext()).getAbsolutePath());

						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
					}
				};
				// From Honeycomb on, the task runs on the shared thread pool; on older versions it
				// falls back to plain execute().
				if (Utils.getAndroidSDKVersion()>=Build.VERSION_CODES.HONEYCOMB){
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else{
					async.execute();
				}
			}
		}

	}

	/**
	 * 初始化X5 webview
	 */
	private void  initX5WebView(){
		// Lets the X5 core download over mobile data, not only over Wi-Fi.
		QbSdk.setDownloadWithoutWifi(true);
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

			@Override
			public void onViewInitFinished(boolean isX5Core) {

				Log.d("app", " onViewInitFinished is " + isX5Core);

			}
			@Override
			public void onCoreInitFinished() {

			}

		};
		// Initialisation runs asynchronously; cb reports later whether the X5 core or the system
		// WebView is in use.
		QbSdk.initX5Environment(getApplicationContext(), cb);
	}

	public static String getImeiUuid(){
		return IMEI_UUID;
	}
}
