package com.callatix.restful.client;

import static org.junit.Assert.assertEquals;

import com.callatix.restful.stub.WebsiteRestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResClientUtilsTest {
    private static final String KEY = "abcd1234";
    private static HttpServer server;
    private static String rest;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebsiteRestServer.start(0, Collections.singletonMap("code", KEY));
        rest = "http://localhost:" + server.getAddress().getPort() + "/website-webapp/rest/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("manuscriptId", "6195e8a3a06b4123bc5a9f0336ef97e3");
        params.put("fileName", "稿件 1&2");
        return params;
    }

    private static final String PARAMS_JSON = "\"manuscriptId\":\"6195e8a3a06b4123bc5a9f0336ef97e3\",\"fileName\":\"稿件 1&2\"";

    @Test
    public void sendGetUrlSendsTheQueryEncrypted() {
        String url = rest + "user/getUserIdsByRoleIds?roleIds=[\"ADMINISTRATOR_ROLE\",\"23djd3332ksfi89\"]&page=2";
        assertEquals("{\"status\":true,\"msg\":\"\",\"data\":{\"roleIds\":\"[\\\"ADMINISTRATOR_ROLE\\\",\\\"23djd3332ksfi89\\\"]\",\"page\":\"2\",\"bodyBytes\":0}}",
                ResClientUtils.sendGetUrl(url, "code", KEY));
    }

    @Test
    public void sendPostUrlSendsTheMapInTheQuery() {
        assertEquals("{\"status\":true,\"msg\":\"\",\"data\":{" + PARAMS_JSON + ",\"bodyBytes\":0}}",
                ResClientUtils.sendPostUrl(rest + "manuscript/save", "code", KEY, params()));
    }

    @Test
    public void sendPostManuscriptUrlSendsTheMapAsAForm() {
        assertEquals("{\"status\":true,\"msg\":\"\",\"data\":{" + PARAMS_JSON + "}}",
                ResClientUtils.sendPostManuscriptUrl(rest + "manuscript/save", "code", KEY, params()));
    }

    @Test
    public void sendPostUrlUploadsTheFile() throws Exception {
        File file = File.createTempFile("upload", ".rar");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[10000]);
        out.close();
        assertEquals("{\"status\":true,\"msg\":\"\",\"data\":{" + PARAMS_JSON + ",\"bodyBytes\":10000}}",
                ResClientUtils.sendPostUrl(rest + "manuscript/getManuscriptById", "code", KEY, params(), file));
    }

    @Test
    public void callsCheckTheirInput() {
        Map<String, String> params = params();
        assertEquals("接口地址不能为空！", ResClientUtils.sendGetUrl("", "code", KEY));
        assertEquals("策略编码不能为空！", ResClientUtils.sendPostUrl(rest + "a", null, KEY, params));
        assertEquals("密钥不能为空！", ResClientUtils.sendPostManuscriptUrl(rest + "a", "code", "", params));
        assertEquals("密钥长度为8！", ResClientUtils.sendGetUrl(rest + "a", "code", "abcd123"));
        assertEquals("无法获取到文件！", ResClientUtils.sendPostUrl(rest + "a", "code", KEY, params, new File("no/such/file.rar")));
    }

    @Test
    public void callsReportTheServersRefusals() {
        assertEquals("{\"status\":false,\"msg\":\"请检查策略配置！\",\"data\":\"\"}",
                ResClientUtils.sendPostUrl(rest + "a", "other", KEY, params()));
        assertEquals("{\"status\":false,\"msg\":\"接口访问失败！\",\"data\":\"\"}",
                ResClientUtils.sendGetUrl(rest.replace("/rest/", "/other/") + "a?x=1", "code", KEY));
        assertEquals("{\"status\":false,\"msg\":\"请检查密钥是否正确！\",\"data\":\"\"}",
                ResClientUtils.sendPostManuscriptUrl(rest + "a", "code", "wrongkey", params()));
    }

    @Test
    public void callsCloseTheirConnections() throws Exception {
        ServerSocket listener = new ServerSocket(0);
        final Socket[] accepted = new Socket[1];
        Thread answer = new Thread() {
            public void run() {
                try {
                    accepted[0] = listener.accept();
                    accepted[0].getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 17\r\n\r\nstrategyCodeError".getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        answer.start();
        assertEquals("{\"status\":false,\"msg\":\"请检查策略配置！\",\"data\":\"\"}",
                ResClientUtils.sendGetUrl("http://localhost:" + listener.getLocalPort() + "/a?x=1", "code", KEY));
        answer.join();
        listener.close();
        accepted[0].setSoTimeout(5000);
        InputStream in = accepted[0].getInputStream();
        while (in.read() != -1) {
            // 读完请求后客户端应已关闭连接，否则超时
        }
    }
}
