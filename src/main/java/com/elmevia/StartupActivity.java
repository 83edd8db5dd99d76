/*
 * Drives the launch sequence: shows a cached advert image, requests settings, turns the channel
 * menus into tab arrays in Configs, compares app versions, auto-logs in with saved credentials,
 * asks for privacy consent, and then opens FrameActivity after a delay. Each network step goes
 * through DataLoader with this activity as the TaskListener, so the flow is a chain: taskFinished
 * switches on the task type and starts the next step. Dialogs let the user retry loading settings,
 * update, skip the update or exit.
 */
package com.elmevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.common.crash.CaocConfig;
import com.common.entity.DialogEntity;
import com.common.http.DataLoader;
import com.common.http.TaskListener;
import com.common.http.TaskType;
import com.common.interfaces.OnDialogClickListener;
import com.common.umeng.UMengHelper;
import com.common.util.DialogUtils;
import com.common.util.MD5;
import com.common.util.ToastUtils;
import com.common.util.Utils;
import com.elmevia.model.AdvertiseLoader;
import com.elmevia.model.CacheHandler;
import com.elmevia.model.Configs;
import com.elmevia.model.SharedPreferenceHandler;
import com.elmevia.view.PrivacyDialog;
import com.module.user_module.LoginParamsItem;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.zc.gdej.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupActivity extends FragmentActivity implements TaskListener{
	/**
	 * Account used for a password login, kept so taskFinished can choose the sign value after
	 * TaskOrMethod_TY_Login returns.
	 */
	private String loginAccount;
	/**
	 * Creates a .nomedia marker in the web image cache directory; a failure is only printed and
	 * startup goes on.
	 */
	private void setupAppCnfiguration(){
		//缓存目录初始化
		File file = new File(CacheHandler.getSaveWebImageCacheDir(getApplicationContext()), ".nomedia");
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//被带到前台启动时直接结束该页
		// When an existing task is brought to the front, the startup flow is not run a second
		// time.
		if((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
			finish();
			return;
		}

		// Marks in the shared application state that the startup flow has run.
		PlatformApp.STATUE_ACTIVE = 1;

		setContentView(R.layout.activity_startup);

		//显示广告图
		String adverConfigPath = CacheHandler.getSaveAdverCacheDir(this)+"/advertise.jpg";
		File aderTestFile = new File(adverConfigPath);
		ImageView adView = findViewById(R.id.imageview);
		// The advert image is shown only if a file from an earlier launch exists; it fades in over
		// 800 ms.
		if(aderTestFile.exists()){
			adView.setImageURI(Uri.parse(adverConfigPath));
			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
			alphaAnimation.setDuration(800);
			adView.startAnimation(alphaAnimation);
		}

		//services启动配置
		setupAppCnfiguration();

		//友盟推送发给起始位置注册
		PushAgent.getInstance(StartupActivity.this).onAppStart();

		// Starts the task chain; the settings result comes back in taskFinished as
		// TaskOrMethod_SettingsGet.
		loadSetting();
		initCrashCatch();
	}

	private void initCrashCatch(){
		//bug获取及自动抛出页面
		CaocConfig.Builder configBuilder = CaocConfig.Builder.create().backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
				.enabled(true)
				.showErrorDetails(true)
				.showRestartButton(true)
				.trackActivities(true)
				.minTimeBetweenCrashesMs(2000)
				.errorDrawable(R.drawable.app_ico)
				.restartActivity(StartupActivity.class);

		// Both the restart target and the error screen are this activity, so after a crash the app
		// starts the launch flow again.
		configBuilder.errorActivity(StartupActivity.class);
		configBuilder.apply();
	}

	//载入配置
	private void loadSetting(){
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_SettingsGet, null, this);
	}

	enum DialogType {
		forceUpdate,
		skipUpdate,
		settingError
	}

	/**
	 * Button labels depend on type: forceUpdate gives update/exit, skipUpdate gives update/cancel,
	 * and settingError gives retry/exit. Confirm reloads settings for settingError; otherwise it
	 * opens updateUrl in a viewer if the URL passes the check. Cancel goes on to login only for
	 * skipUpdate; otherwise it exits the app. Tapping outside the dialog does not close it, so one
	 * of the two buttons must be chosen.
	 */
	private void showDialog(final DialogType type, String msg){
		final String exitStr = getString(R.string.version_exit);
		String confirm = getString(R.string.version_update);
		String cancel = type==DialogType.skipUpdate ? getString(R.string.version_cancel) : exitStr;
		confirm = type==DialogType.settingError ? getString(R.string.retry) : confirm;
		DialogUtils.show(new DialogEntity.Builder(StartupActivity.this)
				.message(msg)
				.cancleStr(cancel)
				.confirmStr(confirm)
				.outSideCancelable(false)
				.mOnDialogClickListener(new OnDialogClickListener() {

					@Override
					public void confirm() {
						if(type == DialogType.settingError){//重新载入
							loadSetting();
						}else{//update
							if(Utils.checkStringRealNUll(updateUrl)){

								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
								startActivity(intent);
							}
						}
					}

					@Override
					public void cancel() {
						if(type == DialogType.skipUpdate){
							userCheckLogin();
						}else{
							((PlatformApp)StartupActivity.this.getApplication()).exit();
						}
					}
				}).build());
	}

	/**
	 * Set from the settings' "upgradeUrl" in checkVerion before any update dialog can appear.
	 */
	private String updateUrl;

	/**
	 * Registers push only in the main process, on a new thread so it does not block the UI thread.
	 */
	private void initPushSDK(){
		boolean isStart = UMUtils.isMainProgress(StartupActivity.this);
		if (isStart) {
			new Thread(new Runnable() {
				@Override public void run() {
					//子线程中注册
					UMengHelper.init(getApplicationContext());
				}
			}).start();

		}
	}

	//完成启动动画后跳转的页面
	private void startContent(){
		initPushSDK();

		// "residence" is a delay in milliseconds; if it is missing, empty or not a number, the
		// delay stays at 2000. For example, "3000" waits 3 s.
		String sDelayTime = DataLoader.getInstance().getSettingsKey("residence");
		long delayTime = 2000;
		if(sDelayTime!= null && sDelayTime.length() > 0){
			try{
				delayTime = Long.parseLong(sDelayTime);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		// After the delay, FrameActivity opens and this activity finishes, so Back does not return
		// to the startup screen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(StartupActivity.this, FrameActivity.class);
				startActivity(intent);
				finish();
			}
		}, delayTime); //默认两秒钟后跳转
	}

	/**
	 * Reached after every login outcome, or directly when no login is saved; it hides the spinner
	 * and then runs the privacy check.
	 */
	private void newPageStart(){
		findViewById(R.id.loading).setVisibility(View.GONE);

		nextStep();

	}

	private void nextStep(){
		// The consent flag is persisted, so a user who has already agreed goes straight to
		// startContent.
		boolean hasAgree = SharedPreferenceHandler.getPrivacy(this);
		if (hasAgree) {
			startContent();
		} else {
			showPrivacyPop();
		}
	}

	private void showPrivacyPop(){
		final PrivacyDialog dialog = new PrivacyDialog(this);
		// Confirm saves consent so later launches skip this dialog; disagree shows a second prompt
		// instead of quitting at once.
		dialog.setOnConfirmListener(new PrivacyDialog.OnConfirmListener() {
			@Override
			public void onConfirm(){
				SharedPreferenceHandler.savePrivacy(StartupActivity.this, true);
				startContent();
			}
			@Override
			public void onDisagree(){
				showDisagreePrivacyDialog();
			}
		});
		dialog.show();
	}

	protected void showDisagreePrivacyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("亲，要不要再想想？");
		// The negative button finishes this activity; the positive one only dismisses this prompt.
		builder.setNegativeButton("残忍退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				StartupActivity.this.finish();
			}
		}).setPositiveButton("再次查看",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Downloads a new advert when no title is stored or when the MD5 of the launchImage URL
	 * differs from the stored one, ignoring case; the new image only appears on a later launch.
	 */
	private void checkVerion(JSONObject json){
		if(json.has("launchImage")){//检查是否需要更新广告图
			String url = json.optString("launchImage");
			if(url != null && url.length() > 0){
				String adverTitle = null;
				try {
					adverTitle = SharedPreferenceHandler.getAdvertisePath(this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				String md5Title = null;
				try {
					md5Title = MD5.getStringMD5String(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(adverTitle == null || adverTitle.length() == 0 || !md5Title.equalsIgnoreCase(adverTitle)){
					new AdvertiseLoader(this).execute(url);
				}
			}
		}

		this.updateUrl = json.optString("upgradeUrl");
		int currentVersionNumber = Utils.getVersionNumber(this);
		int forcUpdateLimitVersion = json.optInt("minVersion");
		// Example with installed version 5: a minVersion of 6 forces an update; a minVersion of 4
		// with a currentVersion of 6 offers a skippable update; if both are 5 or lower, the flow
		// goes to login. A missing key reads as 0, which means no dialog.
		if(currentVersionNumber < forcUpdateLimitVersion){//当前版本低于强制更新的版本
			showDialog(DialogType.forceUpdate, json.optString("intro"));
		}
		else{
			int suggestVersionNumber = json.optInt("currentVersion");
			if(currentVersionNumber < suggestVersionNumber){//当前版本低于建议更新版本
				showDialog(DialogType.skipUpdate, json.optString("intro"));
			}
			else{//不需要更新，检查用户默认登录信息
				userCheckLogin();

			}
		}
	}

	/**
	 * A stored unionid means a third-party login check; without one, the saved account and
	 * password are used. A missing login, or one that fails to read, goes straight on.
	 */
	private void userCheckLogin(){
		LoginParamsItem loginParamsItem = null;
		try{
			loginParamsItem = SharedPreferenceHandler.getLoginParamsItem(StartupActivity.this);
		}catch (Exception e1){
			e1.printStackTrace();
		}
		if(loginParamsItem==null){
			newPageStart();
		}else{//用户信息不为null,自动登录
			if(loginParamsItem.unionid!=null){
				HashMap<String,Object> params = new HashMap<>();
				params.put("type",loginParamsItem.thirdType);
				params.put("openId",loginParamsItem.unionid);
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CheckThirdId,params,this);
			}else{
				HashMap<String,Object> params = new HashMap<>();
				loginAccount = loginParamsItem.userAccount;
				params.put("account",loginParamsItem.userAccount);
				params.put("password",loginParamsItem.userPassword);
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_TY_Login,params,this);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the start and end of the analytics session for this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void taskStarted(TaskType type) {
		// The spinner stays visible while any task is running; taskFinished hides it again.
		findViewById(R.id.loading).setVisibility(View.VISIBLE);

	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isRecent) {
		findViewById(R.id.loading).setVisibility(View.GONE);

		// UserLogin, CheckThirdId and AppInit results all go on to newPageStart whatever the
		// outcome, since the result is not checked here.
		if(type == TaskType.TaskOrMethod_UserLogin || type == TaskType.TaskOrMethod_CheckThirdId){
			newPageStart();
		}
		else if(type == TaskType.TaskOrMethod_TY_AppInit){
			newPageStart();

		}
		else if(null != result && !(result instanceof Error)){

			// After a password login succeeds, AppInit is sent with the stored CAS token and sign
			// "3" if the account is a mobile number, "2" otherwise; its completion then leads to
			// newPageStart.
			if(TaskType.TaskOrMethod_TY_Login == type){
				String casToken = SharedPreferenceHandler.getCASToken(getApplicationContext());
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("casToken",casToken);
				String sign = Utils.isMobileNO(loginAccount)?"3":"2";
				params.put("sign",sign);
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_TY_AppInit,params,this);
			}



			else if(type == TaskType.TaskOrMethod_SettingsGet){
				if(result instanceof JSONObject){
					JSONObject json = (JSONObject)result;
					if(json.has("channelMenus")){
						JSONArray  jsonArray= json.optJSONArray("channelMenus");
						if( null != jsonArray && jsonArray.length() > 0){
							// Four parallel arrays of the same length, so index i holds the code,
							// name and both images of the same menu.
							Configs.mTabCode = new String[jsonArray.length()];
							Configs.mTabNames = new String[jsonArray.length()];
							Configs.mTabImgs = new String[jsonArray.length()];
							Configs.mTabImgsSeleted = new String[jsonArray.length()];
							for(int i = 0; i < jsonArray.length(); i++){
								JSONObject sitem = jsonArray.optJSONObject(i);
								Configs.mTabCode[i] = sitem.optString("menuCode");
								Configs.mTabNames[i] = sitem.optString("name");
								Configs.mTabImgs[i] = sitem.optString("imageOne");
								Configs.mTabImgsSeleted[i] = sitem.optString("imageTwo");
							}

							// Without a "settings" object, the version check is skipped and the
							// flow goes straight to login.
							if(json.has("settings")){
								JSONObject settingJson = json.optJSONObject("settings");
								checkVerion(settingJson);
							}
							else{
									userCheckLogin();
							}
						}
						else{//设置列表为空
							// An empty or missing menu list is treated like a failed load and
							// offers a retry.
							showDialog(DialogType.settingError, getString(R.string.load_fail));
						}
					}
					else{
						showDialog(DialogType.settingError, getString(R.string.load_fail));
					}
				}
			}


		}
		else{
			// Reached when the result is null or an Error. A settings failure offers a retry. For
			// other tasks the message is shown, and a failed password login goes on and clears the
			// stored preferences, including the saved login.
			if(type == TaskType.TaskOrMethod_SettingsGet){//设置失败
				showDialog(DialogType.settingError, getString(R.string.load_fail));
			}else{
				ToastUtils.showShort(((Error) result).getMessage());
				if(type ==TaskType.TaskOrMethod_TY_Login){
					newPageStart();
					try{
						SharedPreferenceHandler.removeAllSharedPreference(StartupActivity.this);//清除登录信息
					}catch (Exception e){}
				}
			}
		}
	}

	@Override
	public void taskIsCanceled(TaskType type) {

	}

}
