/*
 * Runs one typed request over OkHttp and reports its start and outcome to a listener on the main
 * thread. call posts taskStarted, resolves the endpoint in getMethodUrl, builds a form body from
 * params and identity headers in formHeader, then enqueues the call. OkHttp's worker thread then
 * reaches callError on a transport failure or handResult on any reply. handResult parses the JSON,
 * picks a status code and, on success, writes login, settings and other data to shared preferences
 * by task type; failures become Error or HttpError objects. The result field carries the outcome
 * from the worker thread to the main-thread callback.
 */
package com.common.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.common.util.Utils;
import com.elmevia.PlatformApp;
import com.elmevia.model.Configs;
import com.elmevia.model.EventManager;
import com.elmevia.model.EventMessage;
import com.elmevia.model.SharedPreferenceHandler;
import com.module.user_module.LoginParamsItem;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.zc.gdej.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class HttpTask {
    /**
     * Base address used only for TaskOrMethod_GetWay in getMethodUrl, joined to the method name
     * with no ".do" suffix.
     */
    private static final String PAY_URL = "https://pay.example/PayPortal/";

    private TaskType type;
    private HashMap<String, Object> params;
    private Context context;
    private TaskListener listener;
    private Handler mainHandler;
    /**
     * Written on the OkHttp callback thread by callError or handResult and read later inside a
     * Runnable on the main thread. It holds a JSONObject on success, an Error or HttpError on
     * failure, or null after a code 99 reply.
     */
    private Object result;
    private String TAG = "httpTask";

    public TaskType getType() {
        return type;
    }

    public HttpTask(Context context, TaskType type, TaskListener listener, HashMap<String, Object> params) {
        super();
        this.context = context;
        this.type = type;
        this.params = params;
        this.listener = listener;
        // Bound to the context's main looper so that listener callbacks run on the UI thread, even
        // though OkHttp calls back on its own worker thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    public void cancel() {

    }

    public void call(final OkHttpClient okHttpClient) {
        if (listener != null) {
            // Posted rather than called directly so it runs on the main thread. Because it is only
            // queued, it may run after the request below has already been enqueued.
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.taskStarted(type);
                }
            });
        }

        final String url = getMethodUrl(type);
        Request.Builder builder;
        Request request;

        Log.d(TAG, "\n");
        Log.d(TAG, "----------Start----------------");
        Log.d(TAG, "| " + url);

        // Stays null when params is null or empty; post() is then never set, so OkHttp sends a
        // GET.
        FormBody requestBody =null;
        StringBuilder body = new StringBuilder();
        if (params != null && params.size() > 0) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // Each value is turned into text by string concatenation, so a null value is sent
                // as the text "null" and a number such as 1 is sent as "1".
                formBuilder.add(key, "" + entry.getValue());
                // password values are masked in the log
                body.append(key + "=" + ("password".equals(key) ? "***" : entry.getValue()) + ",");
            }
            requestBody = formBuilder.build();
            // Removes the trailing comma. The map is non-empty here, so at least one comma exists;
            // for example "account=a,sign=1," becomes "account=a,sign=1".
            body.delete(body.length() - 1, body.length());
            Log.d(TAG, "| RequestParams:{" + body.toString() + "}");
        }

        builder = new Request.Builder();
        builder.url(url);
        if (requestBody != null) {
            builder.post(requestBody);
        }
        // Headers are read from stored preferences on every call, so a token saved by an earlier
        // login reply is sent on the next request.
        formHeader(builder);
        request = builder.build();
        // enqueue returns at once. onFailure covers transport errors only, while onResponse
        // receives every HTTP reply, including error statuses, and handResult does not check the
        // HTTP code.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callError(e);
            }

            public void onResponse(Call call, Response response) throws IOException {
                handResult(call, response);
            }
        });
    }

    /**
     * User-Agent, DevicesId and XPS-ClientCode are always set. The user headers are added only
     * when a stored value exists; if reading them throws, the remaining optional headers are
     * dropped, but the request still goes out.
     */
    private void formHeader(Request.Builder builder) {
        builder.header("User-Agent", Utils.getUserAgent(context));
        // Device model and device id joined by a slash, for example model "Pixel 5" with id "abc"
        // gives "Pixel 5/abc".
        builder.header("DevicesId", Build.MODEL + "/" + PlatformApp.getImeiUuid());
        builder.header("XPS-ClientCode", Configs.ClientCode);

        try {
            String sfzh = DataLoader.getInstance().getUsetInfoKey("sfzh");
            if (sfzh != null) {
                builder.header("XPS-SFZH", sfzh);
            }
            String XPSUserId = SharedPreferenceHandler.getXPSUserId(context);
            String XPSToken = SharedPreferenceHandler.getXPSToken(context);
            String umengRegistrar = SharedPreferenceHandler.getUmengRegistrar(context);
            // Empty stored values are skipped so that no header is sent with an empty value.
            if (!Utils.isTextEmpty(XPSUserId)) {
                builder.header("XPS-UserId", XPSUserId);
            }
            if (!Utils.isTextEmpty(XPSToken)) {
                builder.header("XPS-Token", XPSToken);
            }
            if (!Utils.isTextEmpty(umengRegistrar)) {
                builder.header("XPS-PUSHID", umengRegistrar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // only header names are logged, values may hold tokens
        Log.d(TAG, "| header:{" + builder.build().headers().names() + "}");
    }

    private void callError(IOException e) {
        // The IOException message becomes the failure text passed to the listener as a failed
        // result.
        result = new Error(e.getMessage());
        if (listener != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.taskFinished(type, result, false);
                }
            });
        }
    }

    private void handResult(Call call, Response response) {
        try {
            // The body can be read only once. If reading it fails or it is not valid JSON, the
            // exception is printed and result stays null, which leads to the parse-failure branch
            // below.
            String rest = response.body().string();
            Log.d(TAG, "| Response:" + rest);
            Log.d(TAG, "----------End:----------------");
            result = new JSONObject(rest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null && result instanceof JSONObject) {
            // optInt returns 0 when a key is missing or not numeric, and "status" overrides
            // "result" when both are present. For example, {"result":1,"status":101} gives 101 and
            // so an HttpError; a reply with neither key gives 0 and takes the default branch.
            int retCode = ((JSONObject) result).optInt("result");
            if (((JSONObject) result).has("status")) {
                retCode = ((JSONObject) result).optInt("status");
            }
            switch (retCode) {
                // Code 1 is success: result stays the parsed JSONObject unless a persistence step
                // below throws.
                case 1: {
                    try {
                        switch (type) {
                            case TaskOrMethod_BingThirdId:
                            case TaskOrMethod_UserLogin:
                            case TaskOrMethod_CheckThirdId:
                            case TaskOrMethod_TY_AppInit: {
                                // For login-like types, the whole reply and its "item" user object
                                // are stored, and the privacy notice is marked as read.
                                SharedPreferenceHandler.saveReadPrivacy(context, true);
                                SharedPreferenceHandler.saveLoginResult(context, result.toString());
                                if (((JSONObject) result).has("item")) {
                                    SharedPreferenceHandler.saveUserInfo(context, ((JSONObject) result)
                                            .optJSONObject("item").toString());
                                }

                                // The user id and token come from response headers, not from the
                                // body. When a header is absent, header() returns null and that
                                // null is passed to the save calls.
                                String userId = response.header("XPS-UserId");
                                SharedPreferenceHandler.saveXPSUserId(context, userId);
                                String token = response.header("XPS-UserToken");
                                SharedPreferenceHandler.saveXPSToken(context, token);
                                // Binds the push alias to the returned user id. The callback
                                // ignores whether binding succeeded.
                                PushAgent.getInstance(context).addAlias(userId, "UMENGAlias", new UTrack.ICallBack() {
                                    @Override
                                    public void onMessage(boolean b, String s) {
                                    }
                                });
                                // Third-party types keep openId and type from the request params.
                                // The others keep account, password and sign; a missing sign
                                // becomes the text "null", Integer.valueOf throws
                                // NumberFormatException, and the catch below turns result into an
                                // Error.
                                LoginParamsItem item = new LoginParamsItem();
                                if (type == TaskType.TaskOrMethod_CheckThirdId
                                        || type == TaskType.TaskOrMethod_BingThirdId) {
                                    item.unionid = (String) params.get("openId");
                                    item.thirdType = (String) params.get("type");
                                } else {
                                    item.userAccount = (String) params.get("account");
                                    item.userPassword = (String) params.get("password");
                                    item.userType = Integer.valueOf(String.valueOf(params.get("sign")));
                                }
                                // App init still fills the item but does not save it as login
                                // parameters.
                                if (type != TaskType.TaskOrMethod_TY_AppInit) {
                                    SharedPreferenceHandler.saveLoginParams(context, item);
                                }

                            }
                            break;
                            // optString gives an empty string when cas_token is absent, and that
                            // empty value is stored. The saved login item has account and password
                            // but no user type.
                            case TaskOrMethod_TY_Login: {
                                SharedPreferenceHandler.saveCASToken(context,
                                        ((JSONObject) result).optString("cas_token"));
                                LoginParamsItem item = new LoginParamsItem();
                                item.userAccount = (String) params.get("account");
                                item.userPassword = (String) params.get("password");
                                SharedPreferenceHandler.saveLoginParams(context, item);
                            }
                            break;
                            case TaskOrMethod_TY_Logout:
                            case TaskOrMethod_UserLogout: {
                                // Logout clears every stored preference, including the user id and
                                // token, so later requests carry no user headers. It also asks the
                                // push agent to delete the alias.
                                SharedPreferenceHandler.removeAllSharedPreference(context);
                                PushAgent.getInstance(context).deleteAlias(null, "UMENGAlias",
                                        new UTrack.ICallBack() {
                                            @Override
                                            public void onMessage(boolean b, String s) {
                                            }
                                        });

                            }
                            break;
                            case TaskOrMethod_UserGetUser: {
                                // Runs only when the current user's own profile is fetched,
                                // meaning no otherUserId param. If "item" is missing,
                                // optJSONObject returns null, toString throws, and the catch turns
                                // result into an Error.
                                if (params == null || params.containsKey("otherUserId") == false) {
                                    EventBus.getDefault().post(new EventMessage(null, 1, null));
                                    SharedPreferenceHandler.saveUserInfo(context,
                                            ((JSONObject) result).optJSONObject("item").toString());
                                }
                            }
                            break;
                            // The raw reply text is cached as a whole for this and the next three
                            // cases.
                            case TaskOrMethod_SettingsGet:{
                                //获取系统参数
                                SharedPreferenceHandler.saveSetting(context, result.toString());
                            }break;
                            case TaskOrMethod_SettingGetDictionary:{
                                //获取字典参数
                                SharedPreferenceHandler.saveDictionary(context, result.toString());
                            }break;
                            case TaskOrMethod_UserUntreated: {
                                //获取待处理数量
                                SharedPreferenceHandler.saveMsgNotify(context, result.toString());
                            }break;
                            case TaskOrMethod_UserOrdersCount: {
                                //获取未读订单数量
                                SharedPreferenceHandler.saveMallUnread(context, result.toString());
                            }break;
                            // The menu reply is stored together with its updateTime value, which
                            // is empty when that key is absent.
                            case TaskOrMethod_AppmenubarGetAppMenuBar:{
                                //获取APP菜单消息
                                SharedPreferenceHandler.saveAppMenuBarMsg(context,
                                        ((JSONObject) result).optString("updateTime"), result.toString());
                            }break;
                            default:
                                break;
                        }

                    } catch (Exception e) {
                        // A message that contains the server URL is replaced by the localized
                        // connection-failure text; any other message, null included, is passed on
                        // unchanged.
                        String message = e.getMessage();
                        if (message != null && message.length() > 0 && message.contains(Configs.ServerUrl)) {
                            result = new Error(context.getResources().getString(R.string.connection_fail));
                        } else {
                            result = new Error(e.getMessage());
                        }
                    }
                }
                break;
                // Code 99 clears all stored preferences, sends event 24 with the server's msg,
                // closes the task and sets result to null, so the listener receives null. An
                // exception here is ignored, and result may then remain the JSONObject.
                case 99:
                    try {
                        SharedPreferenceHandler.removeAllSharedPreference(context);
                        EventManager.getInstance().sendMessage(24,
                                ((JSONObject) result).optString("msg"));
                        DataLoader.getInstance().closeTaskWithType(type);
                        result = null;
                    }catch (Exception e){}
                    break;
                // These codes become an HttpError carrying the numeric code, so callers can branch
                // on it; the other failures only carry a message.
                case 102:
                case 101:
                case -16: {
                    result = new HttpError(retCode, ((JSONObject) result).optString("msg"));
                }
                break;
                // Any other code, 0 included, becomes a plain Error with the server's msg, which
                // is empty when msg is absent.
                default:
                    result = new Error(((JSONObject) result).optString("msg"));
                    break;
            }
        } else {
            // result is null here when the body could not be read or parsed.
            result = new Error(context.getResources().getString(R.string.connection_parse_fail));
        }
        // The listener is notified before DataLoader closes the task, both on the main thread.
        // With no listener, this path does not call closeTaskWithType.
        if (listener != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.taskFinished(type, result, false);
                    DataLoader.getInstance().closeTaskWithType(type);
                }
            });
        }
    }

    /**
     * Prefixes the method name from InterfaceNameHandler with a base address chosen by type,
     * testing the groups in order and using the first match. The pay, dorm and enrol, and mall
     * types get no suffix. The teaching and exam types use NewServerUrl, the TY_ types use
     * CASServer, and every other type uses ServerUrl, all three with ".do" appended. For example,
     * a name "user/get" falling through to the last branch becomes ServerUrl + "user/get.do". The
     * outer "%s" format leaves the chosen string unchanged.
     */
    private static String getMethodUrl(TaskType type) {
        String url = InterfaceNameHandler.getMethodName(type);
        url = String.format("%s", type == TaskType.TaskOrMethod_GetWay ?
                String.format("%s%s", PAY_URL, url) :
                type == TaskType.TaskOrMethod_EnrolDormList || type == TaskType.TaskOrMethod_EnrolDormSave
                        || type == TaskType.TaskOrMethod_ApiEnrollist || type == TaskType.TaskOrMethod_ApiGetEnrol
                        || type == TaskType.TaskOrMethod_ApiSaveStudentInfo || type == TaskType.TaskOrMethod_ApiGetStudentInfo
                        || type == TaskType.TaskOrMethod_ApiCheckRealName ?
                        String.format("%s%s", Configs.DormUrl, url) :
                        type == TaskType.TaskOrMethod_MallHomeHome || type == TaskType.TaskOrMethod_GoodsTypeListGoodsType
                                || type == TaskType.TaskOrMethod_Shop_ListShopType
                                || type == TaskType.TaskOrMethod_ShopListShop
                                || type == TaskType.TaskOrMethod_ShopShopData
                                || type == TaskType.TaskOrMethod_GoodsListGoods
                                || type == TaskType.TaskOrMethod_GoodsGoodsData
                                || type == TaskType.TaskOrMethod_Goods_GoodsEvaluate
                                || type == TaskType.TaskOrMethod_ShoppingCarCheckGoods
                                || type == TaskType.TaskOrMethod_ShoppingCarSaveShoppingCar
                                || type == TaskType.TaskOrMethod_ShoppingCarDelShoppingCar
                                || type == TaskType.TaskOrMethod_ShoppingCarListShoppingCar
                                || type == TaskType.TaskOrMethod_OrdersSaveOrders
                                || type == TaskType.TaskOrMethod_OrdersSaveNewOrders
                                || type == TaskType.TaskOrMethod_OrdersListOrders
                                || type == TaskType.TaskOrMethod_OrdersUpdateOrderStatus
                                || type == TaskType.TaskOrMethod_UpdataOrderGoods
                                || type == TaskType.TaskOrMethod_CancelUpdateOrderGoods
                                || type == TaskType.TaskOrMethod_OrdersEvaluateOrders
                                || type == TaskType.TaskOrMethod_GetPayTypeParams
                                || type == TaskType.TaskOrMethod_UserAddressListUserAddress
                                || type == TaskType.TaskOrMethod_UserAddressSaveUserAddress
                                || type == TaskType.TaskOrMethod_UserAddressUpdateUserAddress
                                || type == TaskType.TaskOrMethod_UserAddressDelUserAddress
                                || type == TaskType.TaskOrMethod_HotRecommendlistGoods
                                || type == TaskType.TaskOrMethod_CustomGoodsList
                                || type == TaskType.TaskOrMethod_GroupBuyingGetActivityList
                                || type == TaskType.TaskOrMethod_GroupBuyingGetGoodsInfo
                                || type == TaskType.TaskOrMethod_GroupBuyingSaveNewOrder
                                || type == TaskType.TaskOrMethod_GroupBuyingGetPayTypeParams
                                || type == TaskType.TaskOrMethod_GroupBuyingGetBuyingCode
                                || type == TaskType.TaskOrMethod_GroupBuyingOrderIsExist
                                || type == TaskType.TaskOrMethod_GroupBuyingGetOrderInfo
                                || type == TaskType.TaskOrMethod_GroupBuyingListOrder
                                || type == TaskType.TaskOrMethod_GroupBuyingEvaluateOrders
                                || type == TaskType.TaskOrMethod_GroupBuyingGoodsEvaluate
                                || type == TaskType.TaskOrMethod_GroupBuyingConfirmOrder
                                || type == TaskType.TaskOrMethod_CancelOrders
                                || type == TaskType.TaskOrMethod_DeleteOrders
                                || type == TaskType.TaskOrMethod_ShopAndOrdersRemindOrders
                                || type == TaskType.TaskOrMethod_GetHotShopTypeList
                                || type == TaskType.TaskOrMethod_FavoriteMallApply
                                ||type == TaskType.TaskOrMethod_FavoriteMallList
                                ||type == TaskType.TaskOrMethod_UserOrdersCount ?
                                String.format("%s%s", Configs.MallUrl, url) :
                                (type == TaskType.TaskOrMethod_Teachingcenter_OnlineExamList||
                                        type == TaskType.TaskOrMethod_Courseware_List||
                                        type == TaskType.TaskOrMethod_Courseware_Detail ||
                                        type == TaskType.TaskOrMethod_OnlineTechList ||
                                        type == TaskType.TaskOrMethod_OnlineTechInfo ||
                                        type == TaskType.TaskOrMethod_OnlineTeach_ChangeLikes ||
                                        type == TaskType.TaskOrMethod_OnlineExam_OnlineExamInfos ||
                                        type == TaskType.TaskOrMethod_OnlineExam_OnlineExamSubmit) ?
                                        String.format("%s%s.do", Configs.NewServerUrl, url) :
                                        ((type == TaskType.TaskOrMethod_TY_Login ||
                                                type == TaskType.TaskOrMethod_TY_Logout ||
                                                type == TaskType.TaskOrMethod_TY_GetImgVerifyCode ||
                                                type == TaskType.TaskOrMethod_TY_SendPhoneVerifyCode ||
                                                type == TaskType.TaskOrMethod_TY_ChangePassword ||
                                                type == TaskType.TaskOrMethod_TY_ResetPassword ||
                                                type == TaskType.TaskOrMethod_TY_RealityVerify ||
                                                type == TaskType.TaskOrMethod_TY_Activation) ?
                                                String.format("%s%s.do", Configs.CASServer, url) :
                                                String.format("%s%s.do", Configs.ServerUrl, url)));
        return url;
    }
}
