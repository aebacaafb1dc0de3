package com.lib.smartlib;

import android.app.Application;

import com.lib.smartlib.callback.MsgCallback;
import com.lib.smartlib.tcp.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The README's example: the library used as an app uses it, against a running platform server
 * (the stand-in in stubs/). Robolectric is the Android host; AndroidHost does the host's part.
 * Settings: -Daccount -Dpassword -DmoduleId -Dmessage -Dfile, -Dtcp.port, and the JVM's
 * http.proxyHost/http.proxyPort for the HTTP side. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ServerConfig.Companion.setHost("127.0.0.1");
        ServerConfig.Companion.setPort(Integer.getInteger("tcp.port", 6666));
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.bindTcpService(app);

        HopeSDK.init(app, "demo-cid", "demo-channel", "demo-key");
        HopeSDK.setDebug(false);
        List<Integer> modules = new CopyOnWriteArrayList<>();
        MsgCallback printer = (msgId, moduleId, msgBody) -> {
            System.out.println("message " + msgId + " module " + moduleId + ": " + msgBody);
            modules.add(moduleId);
        };
        HopeSDK.getInstance().addMsgCallback(printer);

        Answer login = new Answer();
        HopeLoginBusiness.getInstance().login(System.getProperty("account", "demo"),
                System.getProperty("password", "demo123"), login);
        AndroidHost.await(login::arrived, 10_000);
        System.out.println("login: " + (login.success != null ? login.success : "failed " + login.failure));
        if (login.success == null) {
            return;
        }

        int moduleId = Integer.getInteger("moduleId", 20);
        AndroidHost.await(() -> modules.contains(0x8001), 10_000); // the platform's answer to the link's login packet
        HopeSDK.getInstance().tcpSend(moduleId, System.getProperty("message", "hello from the example"));
        AndroidHost.await(() -> modules.contains(moduleId), 10_000);

        Answer http = new Answer();
        HopeSDK.getInstance().httpSend("/hopeApi/device/list", "{\"page\":1}", http);
        AndroidHost.await(http::arrived, 10_000);
        System.out.println("httpSend: " + (http.success != null ? http.success : http.failure));

        File file = new File(System.getProperty("file", "pom.xml"));
        Answer upload = new Answer();
        HopeSDK.getInstance().httpSendWithImage("/hopeApi/member/avatar", "{\"note\":\"upload\"}", file,
                "file", file.getName(), upload);
        AndroidHost.await(upload::arrived, 10_000);
        System.out.println("httpSendWithImage: " + (upload.success != null ? upload.success : upload.failure));

        HopeSDK.getInstance().removeMsgCallback(printer);
        Answer logout = new Answer();
        HopeLoginBusiness.getInstance().logout(logout);
        AndroidHost.await(logout::arrived, 10_000);
        System.out.println("logout: " + (logout.success != null ? logout.success : logout.failure)
                + ", token now \"" + HopeLoginBusiness.getInstance().getToken() + "\"");
    }
}
