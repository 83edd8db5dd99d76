/*
 * Exercises HttpTask through run against a MockWebServer. Each case queues scripted bodies, runs a
 * task type and checks the request that arrived, the value handed back, what was saved to
 * preferences and the EventMessages posted on the EventBus. Before each case the two server bases
 * point at the mock server; after it, the subscriber is removed and the server stopped.
 */
package com.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmevia.AppTestBase;
import com.elmevia.model.Configs;
import com.elmevia.model.EventMessage;
import com.elmevia.model.SharedPreferenceHandler;
import com.umeng.message.PushAgent;
import com.zc.gdej.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HttpTask's rules, with the server's answers scripted.
 */
public class HttpTaskTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();
    private final List<EventMessage> events = new ArrayList<>();

    @Before
    public void pointAtScriptedServer() throws Exception {
        server.start();
        // Configs bases are static, so this reset is what undoes the dead address that a previous
        // case may have left.
        Configs.ServerUrl = server.url("/platform/").toString();
        Configs.CASServer = server.url("/cas/").toString();
        // Registering makes onEvent collect every EventMessage posted during the case.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopScriptedServer() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    @Subscribe
    public void onEvent(EventMessage message) {
        events.add(message);
    }

    private Object answer(TaskType type, String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        // Queues one response and runs the task with no params, returning what run hands back.
        return run(type, null);
    }

    @Test
    public void formPostCarriesHeadersAndSavesTheResult() throws Exception {
        SharedPreferenceHandler.saveUserInfo(app, "{\"sfzh\":\"110101199003071234\"}");
        SharedPreferenceHandler.saveXPSToken(app, "token-1");
        server.enqueue(new MockResponse().setBody("{\"result\":1,\"settings\":{\"residence\":\"3000\"}}"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("clientType", "android");
        assertTrue(run(TaskType.TaskOrMethod_SettingsGet, params) instanceof JSONObject);
        RecordedRequest request = server.takeRequest();
        // The path is the base plus the enum name without TaskOrMethod_ plus .do, sent as a form
        // POST.
        assertEquals("POST /platform/SettingsGet.do HTTP/1.1", request.getRequestLine());
        assertEquals("clientType=android", request.getBody().readUtf8());
        assertEquals(Configs.ClientCode, request.getHeader("XPS-ClientCode"));
        assertEquals("110101199003071234", request.getHeader("XPS-SFZH"));
        assertEquals("token-1", request.getHeader("XPS-Token"));
        // No user id was saved, so the header is expected to be absent rather than empty.
        assertNull(request.getHeader("XPS-UserId"));
        // Passing shows that the saved settings string holds a settings object, since
        // getSettingsKey looks inside it.
        assertEquals("3000", DataLoader.getInstance().getSettingsKey("residence"));

        answer(TaskType.TaskOrMethod_TY_Login, "{\"result\":1,\"cas_token\":\"cas-1\"}");
        // Login requests are expected on the CAS base, not the platform base.
        assertEquals("/cas/TY_Login.do", server.takeRequest().getPath());
        assertEquals("cas-1", SharedPreferenceHandler.getCASToken(app));
    }

    @Test
    public void resultCodesBecomeErrors() throws Exception {
        SharedPreferenceHandler.saveXPSToken(app, "token-1");
        // result 99 is expected to yield null, drop the saved token and post event type 24
        // carrying the server's msg.
        assertNull(answer(TaskType.TaskOrMethod_UserGetUser, "{\"result\":99,\"msg\":\"登录已失效\"}"));
        assertNull(SharedPreferenceHandler.getXPSToken(app));
        assertEquals(24, events.get(0).type);
        assertEquals("登录已失效", events.get(0).data);

        // A status of 101 is expected to come back as an HttpError keeping that code and the
        // message.
        HttpError refused = (HttpError) answer(TaskType.TaskOrMethod_TY_Activation, "{\"status\":101,\"msg\":\"已激活\"}");
        assertEquals(101, refused.code);
        assertEquals("已激活", refused.getMessage());
        assertEquals("账号或密码错误", ((Error) answer(TaskType.TaskOrMethod_TY_Login, "{\"result\":0,\"msg\":\"账号或密码错误\"}")).getMessage());
        // A body that is not JSON is expected to give an Error with the app's parse-failure text.
        assertEquals(app.getString(R.string.connection_parse_fail), ((Error) answer(TaskType.TaskOrMethod_SettingsGet, "<html>")).getMessage());

        // Nothing is expected to listen on port 1, so the connection fails and an Error comes
        // back; the next case's setup restores the address.
        Configs.ServerUrl = "http://127.0.0.1:1/";
        assertTrue(run(TaskType.TaskOrMethod_SettingsGet, null) instanceof Error);
    }

    @Test
    public void userInfoIsPostedAndLogoutClearsTheSession() throws Exception {
        answer(TaskType.TaskOrMethod_UserGetUser, "{\"result\":1,\"item\":{\"name\":\"张伟\"}}");
        // A successful user fetch is expected to post event type 1 and save the item as user info.
        assertEquals(1, events.get(0).type);
        assertEquals("张伟", DataLoader.getInstance().getUsetInfoKey("name"));

        PushAgent.getInstance(app).aliases.put("UMENGAlias", "Uzhangwei");
        answer(TaskType.TaskOrMethod_TY_Logout, "{\"result\":1}");
        assertNull(DataLoader.getInstance().getUsetInfoKey("name"));
        // Logout is expected to clear the saved user info and the push alias stored under
        // UMENGAlias.
        assertNull(PushAgent.getInstance(app).aliases.get("UMENGAlias"));
    }
}
