package com.lib.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lib.smartlib.callback.MsgCallback;
import com.lib.smartlib.network.HttpClientManager;
import com.lib.smartlib.tcp.MinaTcpService;
import com.lib.smartlib.tcp.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.PlatformServer;

/** Each job of the library, called as an app calls it, against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class HopeSDKJobsTest {
    private static PlatformServer server;
    private Application app;
    private MinaTcpService service;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final MsgCallback receiver = (msgId, moduleId, msgBody) -> received.add(msgId + "/" + moduleId + "/" + msgBody);

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = PlatformServer.start(0, 0, "alice:secret");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServerConfig.Companion.setHost("127.0.0.1");
        ServerConfig.Companion.setPort(server.tcpPort());
        service = AndroidHost.bindTcpService(app);
        HopeSDK.init(app, "cid-1", "channel-1", "key-1");
        HopeSDK.setDebug(false);
    }

    @After
    public void logOut() throws Exception {
        proxyTo(server.httpPort());
        HopeSDK.getInstance().removeMsgCallback(receiver);
        if (HopeLoginBusiness.getInstance().isLogin()) {
            logout();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(AndroidHost.await(condition, 10_000));
    }

    private Answer login(String account, String password) throws InterruptedException {
        Answer answer = new Answer();
        HopeLoginBusiness.getInstance().login(account, password, answer);
        await(answer::arrived);
        return answer;
    }

    private static Answer logout() throws InterruptedException {
        Answer answer = new Answer();
        HopeLoginBusiness.getInstance().logout(answer);
        await(answer::arrived);
        return answer;
    }

    /** Sends the next HTTP requests to the given port instead of the stand-in's. */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyPort", String.valueOf(port));
        HttpClientManager.getInstance().getClient().connectionPool().evictAll();
    }

    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Logs alice in and waits for the stand-in to accept the link's login packet. */
    private String loginAuthenticated() throws InterruptedException {
        int accepted = server.acceptedLogins();
        Answer answer = login("alice", "secret");
        await(() -> server.acceptedLogins() == accepted + 1);
        return answer.success;
    }

    @Test
    public void loginKeepsTokenAndOpensTheLinkAndWrongPasswordFails() throws Exception {
        assertEquals("cid-1", HopeSDK.getInstance().getCID());

        Answer wrong = login("alice", "guess");
        assertTrue(wrong.failure, wrong.failure.contains("\"code\":100001"));
        assertFalse(HopeLoginBusiness.getInstance().isLogin());

        String answer = loginAuthenticated();
        String token = answer.replaceAll(".*\"tokenId\":\"([^\"]+)\".*", "$1");
        assertEquals(Base64.getEncoder().encodeToString(token.getBytes()), HopeLoginBusiness.getInstance().getToken());
        assertTrue(HopeLoginBusiness.getInstance().isLogin());

        // logged in, a logout that can't reach the server fails the new login
        proxyTo(closedPort());
        Answer unreachable = login("alice", "secret");
        assertTrue(unreachable.failure, unreachable.failure.contains("ConnectException"));
        // a gateway's error page is no JSON
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, 0);
            exchange.getResponseBody().write("<html>Bad Gateway</html>".getBytes());
            exchange.close();
        });
        gateway.start();
        proxyTo(gateway.getAddress().getPort());
        Answer page = login("alice", "secret");
        gateway.stop(0);
        assertEquals("Bad Gateway", page.failure);
        assertFalse(HopeLoginBusiness.getInstance().isLogin());
    }

    @Test
    public void openLoginKeepsTokenAndOpensTheLink() throws Exception {
        int accepted = server.acceptedLogins();
        Answer answer = new Answer();
        HopeLoginBusiness.getInstance().openLogin("wx-42", "bob", answer);
        await(answer::arrived);
        assertTrue(answer.success, answer.success.contains("\"code\":100000"));
        assertTrue(HopeLoginBusiness.getInstance().isLogin());
        await(() -> server.acceptedLogins() == accepted + 1);

        proxyTo(closedPort());
        Answer unreachable = new Answer();
        HopeLoginBusiness.getInstance().openLogin("wx-42", "bob", unreachable);
        await(unreachable::arrived);
        assertTrue(unreachable.failure, unreachable.failure.contains("ConnectException"));
    }

    @Test
    public void logoutPostsTheTokenAndClearsIt() throws Exception {
        loginAuthenticated();
        Answer answer = logout();
        // the stand-in answers 100000 only for a token that it gave out
        assertTrue(answer.success, answer.success.contains("\"code\":100000"));
        assertEquals("", HopeLoginBusiness.getInstance().getToken());
        assertFalse(HopeLoginBusiness.getInstance().isLogin());
    }

    @Test
    public void tcpSendIsAnsweredThroughMsgCallbackUntilRemoved() throws Exception {
        String memberId = loginAuthenticated().replaceAll(".*\"memberId\":(\\d+).*", "$1");
        List<String> stays = new CopyOnWriteArrayList<>();
        MsgCallback staying = (msgId, moduleId, msgBody) -> stays.add(moduleId + "/" + msgBody);
        HopeSDK.getInstance().addMsgCallback(receiver);
        HopeSDK.getInstance().addMsgCallback(staying);

        HopeSDK.getInstance().tcpSend(20, "{\"say\":\"~hello}\"}");
        await(() -> received.contains(memberId + "/20/{\"say\":\"~hello}\"}"));
        HopeSDK.getInstance().tcpSend(22, "");
        await(() -> received.contains(memberId + "/22/"));

        HopeSDK.getInstance().removeMsgCallback(receiver);
        HopeSDK.getInstance().tcpSend(21, "again");
        await(() -> stays.contains("21/again"));
        assertFalse(received.toString(), received.toString().contains("/21/"));
        HopeSDK.getInstance().removeMsgCallback(staying);
    }

    @Test
    public void httpSendKeepsThePlatformCookie() throws Exception {
        Answer first = new Answer();
        HopeSDK.getInstance().httpSend("/hopeApi/device/list", "{\"page\":1}", first);
        await(first::arrived);
        Answer second = new Answer();
        HopeSDK.getInstance().httpSend("/hopeApi/device/list", "{\"page\":2}", second);
        await(second::arrived);
        assertTrue(second.success, second.success.contains("\"body\":\"{\\\"page\\\":2}\""));
        assertTrue(second.success, second.success.contains("\"cookie\":true"));
    }

    @Test
    public void httpSendWithImageUploadsTheFile() throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), new byte[1234]);
        Answer answer = new Answer();
        HopeSDK.getInstance().httpSendWithImage("/hopeApi/member/avatar", "{\"id\":7}", file, "avatar", "me.png", answer);
        await(answer::arrived);
        assertTrue(answer.success, answer.success.contains(
                "[{\"name\":\"data\",\"fileName\":null,\"size\":8},{\"name\":\"avatar\",\"fileName\":\"me.png\",\"size\":1234}]"));
    }

    @Test
    public void linkIsAuthenticatedOnEveryConnectAndRestartsWhenWifiReturns() throws Exception {
        loginAuthenticated();
        logout();
        loginAuthenticated();

        int accepted = server.acceptedLogins();
        server.dropLinks();
        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // well before the 30 s retry that a lost session schedules
        await(() -> {
            app.sendBroadcast(wifi);
            return server.acceptedLogins() == accepted + 1;
        });

        service.onDestroy();
        await(() -> server.openLinks() == 0);
    }
}
