/*
 * Client helpers that send a request to a REST endpoint with two parameters, strategyCode and
 * data, where data is the caller's parameters serialized as a query string and packed by initData
 * into an MD5 hex digest, the separator "@@@", and the output of DesUtils.encrypt with the
 * caller's key. The senders validate url, strategy code and key (which must be exactly 8
 * characters) and return a plain error text instead of sending when one fails. A 200 body is read
 * by convertStreamToString and passed to initReturnData for DesUtils.decrypt, while a non-200
 * status or the body "strategyCodeError" yields a fixed JSON failure string. Each call builds its
 * own MultiThreadedHttpConnectionManager and shuts it down in finally, so no connection state is
 * shared between calls.
 */
package com.callatix.restful.client;

import com.callatix.restful.util.DesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * RESTful客户端工具类
 */
public class ResClientUtils {
    /**
     * 发送URl请求
     *
     * @param url          资源地址
     * @param strategyCode 策略编码
     * @param key          密钥
     * @return
     */
    public static String sendGetUrl(String url, String strategyCode, String key) {
        // respmsg stays empty if an exception is caught below, so an I/O failure returns "" rather
        // than a JSON failure string.
        String respmsg = "";
        String data = "";
        if (null == url || "".equals(url)) {
            return "接口地址不能为空！";
        }
        if (null == strategyCode || "".equals(strategyCode)) {
            return "策略编码不能为空！";
        }
        if (null == key || "".equals(key)) {
            return "密钥不能为空！";
        }
        // The checks run in order, so only the first failing one is reported, as plain text rather
        // than JSON.
        if (key.length() != 8) {
            return "密钥长度为8！";
        }
        // Only the text between the first and second '?' becomes the payload; for "base?x=1&y=2"
        // data is "x=1&y=2", and with no '?' it stays "", which initData turns into an empty data
        // value.
        if (url.split("\\?").length > 1) {
            data = url.split("\\?")[1];
        }
        String finalData = initData(key, data);
        // The original query string is replaced, not appended to: "base?x=1" becomes
        // "base?strategyCode=<code>&data=<packed x=1>".
        url = url.split("\\?")[0] + "?strategyCode=" + strategyCode + "&data=" + finalData;

        GetMethod methodGet = new GetMethod(url);

        // buildHttpClient gives this call its own connection manager, which the finally block
        // shuts down.
        HttpClient httpClient = buildHttpClient();

        try {
            int respCode = httpClient.executeMethod(methodGet);

            if (respCode == HttpStatus.SC_OK) {
                respmsg = convertStreamToString(methodGet.getResponseBodyAsStream());
                // trim is needed because convertStreamToString adds a "\n" after every line, so
                // the body "strategyCodeError" arrives as "strategyCodeError\n".
                if ("strategyCodeError".equals(respmsg.trim())) {
                    respmsg = "{\"status\":false,\"msg\":\"请检查策略配置！\",\"data\":\"\"}";
                } else {
                    respmsg = initReturnData(key, respmsg);
                }
            } else {
                respmsg = "{\"status\":false,\"msg\":\"接口访问失败！\",\"data\":\"\"}";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released before the manager that owns it is shut down; the cast
            // holds because buildHttpClient always creates a MultiThreadedHttpConnectionManager.
            methodGet.releaseConnection();
            ((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown();
        }
        return respmsg;
    }

    /**
     * 发送URl请求
     *
     * @param url          资源地址
     * @param strategyCode 策略编码
     * @param key          密钥
     * @param params       参数
     * @return
     */
    public static String sendPostUrl(String url, String strategyCode, String key, Map<String, String> params) {
        String respmsg = "";
        if (null == url || "".equals(url)) {
            return "接口地址不能为空！";
        }
        if (null == strategyCode || "".equals(strategyCode)) {
            return "策略编码不能为空！";
        }
        if (null == key || "".equals(key)) {
            return "密钥不能为空！";
        }
        if (key.length() != 8) {
            return "密钥长度为8！";
        }

        // Unlike sendGetUrl, the payload comes from the map, serialized by the map overload of
        // initData.
        String finalData = initData(key, params);

        PostMethod methodPost = new PostMethod(url);
        NameValuePair[] nameValuePairs = new NameValuePair[2];
        nameValuePairs[0] = new NameValuePair("strategyCode", strategyCode);
        nameValuePairs[1] = new NameValuePair("data", finalData);
        // Both pairs go in the URL query string; this POST sets no request body.
        methodPost.setQueryString(nameValuePairs);

        HttpClient httpClient = buildHttpClient();

        try {
            int respCode = httpClient.executeMethod(methodPost);

            if (respCode == HttpStatus.SC_OK) {
                respmsg = convertStreamToString(methodPost.getResponseBodyAsStream());
                if ("strategyCodeError".equals(respmsg.trim())) {
                    respmsg = "{\"status\":false,\"msg\":\"请检查策略配置！\",\"data\":\"\"}";
                } else {
                    respmsg = initReturnData(key, respmsg);
                }
            } else {
                respmsg = "{\"status\":false,\"msg\":\"接口访问失败！\",\"data\":\"\"}";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            methodPost.releaseConnection();
            ((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown();
        }
        return respmsg;
    }

    /**
     * 发送URl请求
     *
     * @param url          资源地址
     * @param strategyCode 策略编码
     * @param key          密钥
     * @param params       参数
     * @return
     */
    public static String sendPostManuscriptUrl(String url, String strategyCode, String key, Map<String, String> params) {
        String respmsg = "";
        if (null == url || "".equals(url)) {
            return "接口地址不能为空！";
        }
        if (null == strategyCode || "".equals(strategyCode)) {
            return "策略编码不能为空！";
        }
        if (null == key || "".equals(key)) {
            return "密钥不能为空！";
        }
        if (key.length() != 8) {
            return "密钥长度为8！";
        }

        String finalData = initData(key, params);

        PostMethod methodPost = new PostMethod(url);
        NameValuePair[] nameValuePairs = new NameValuePair[2];
        nameValuePairs[0] = new NameValuePair("strategyCode", strategyCode);
        nameValuePairs[1] = new NameValuePair("data", finalData);
        // Here the two pairs go in the request body as form fields rather than in the query
        // string, which, with the timeout below, is what sets this method apart from sendPostUrl
        // with a map.
        methodPost.setRequestBody(nameValuePairs);

        HttpClient httpClient = buildHttpClient();
        // 3000 is a connection timeout in milliseconds, that is 3 seconds.
        httpClient.setConnectionTimeout(3000);
        try {
            int respCode = httpClient.executeMethod(methodPost);

            if (respCode == HttpStatus.SC_OK) {
                respmsg = convertStreamToString(methodPost.getResponseBodyAsStream());
                if ("strategyCodeError".equals(respmsg.trim())) {
                    respmsg = "{\"status\":false,\"msg\":\"请检查策略配置！\",\"data\":\"\"}";
                } else {
                    respmsg = initReturnData(key, respmsg);
                }
            } else {
                respmsg = "{\"status\":false,\"msg\":\"接口访问失败！\",\"data\":\"\"}";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            methodPost.releaseConnection();
            ((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown();
        }
        return respmsg;
    }

    /***
     * 发送URl请求
     *
     * @param url          资源地址
     * @param strategyCode 策略编码
     * @param key          密钥
     * @param params       参数
     * @param file         文件
     * @return
     */
    public static String sendPostUrl(String url, String strategyCode, String key, Map<String, String> params, File file) {
        String msg = "";
        InputStream inputStream = null;
        try {
            // The file is opened before any argument is validated, so a missing file is reported
            // even when url or key is also invalid.
            inputStream = new FileInputStream(file);
            msg = sendPostUrl(url, strategyCode, key, params, inputStream);
        } catch (FileNotFoundException e) {
            msg = "无法获取到文件！";
        } finally {
            if (inputStream != null) {
                try {
                    // This overload owns the stream it opened and closes it after the delegate
                    // returns, whatever the outcome.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return msg;
    }

    /***
     * 发送URl请求
     *
     * @param url          资源地址
     * @param strategyCode 策略编码
     * @param key          密钥
     * @param params       参数
     * @param inputStream  文件流
     * @return
     */
    public static String sendPostUrl(String url, String strategyCode, String key, Map<String, String> params, InputStream inputStream) {
        String respmsg = "";
        if (null == url || "".equals(url)) {
            return "接口地址不能为空！";
        }
        if (null == strategyCode || "".equals(strategyCode)) {
            return "策略编码不能为空！";
        }
        if (null == key || "".equals(key)) {
            return "密钥不能为空！";
        }
        if (key.length() != 8) {
            return "密钥长度为8！";
        }

        String finalData = initData(key, params);
        PostMethod methodPost = new PostMethod(url);
        NameValuePair[] nameValuePairs = new NameValuePair[2];
        nameValuePairs[0] = new NameValuePair("strategyCode", strategyCode);
        nameValuePairs[1] = new NameValuePair("data", finalData);
        // Parameters travel in the query string because the body is taken by the stream.
        methodPost.setQueryString(nameValuePairs);
        // The stream is read during executeMethod and is not closed by this method; the caller
        // keeps ownership of it.
        methodPost.setRequestEntity(new InputStreamRequestEntity(inputStream));

        HttpClient httpClient = buildHttpClient();
        // 5 * 10000 is 50000 milliseconds, that is 50 seconds, set on the connection manager's
        // parameters.
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5 * 10000);

        try {
            int respCode = httpClient.executeMethod(methodPost);

            if (respCode == HttpStatus.SC_OK) {
                respmsg = convertStreamToString(methodPost.getResponseBodyAsStream());
                if ("strategyCodeError".equals(respmsg.trim())) {
                    respmsg = "{\"status\":false,\"msg\":\"请检查策略配置！\",\"data\":\"\"}";
                } else {
                    respmsg = initReturnData(key, respmsg);
                }
            } else {
                respmsg = "{\"status\":false,\"msg\":\"接口访问失败！\",\"data\":\"\"}";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            methodPost.releaseConnection();
            ((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown();
        }
        return respmsg;
    }

    /**
     * 加密参数
     *
     * @param key
     * @param map
     * @return
     */
    private static String initData(String key, Map<String, String> map) {
        String params = "";
        String data = "";
        // Entries are taken in the map's iteration order, so for a HashMap the serialized order,
        // and with it the digest, need not follow insertion order.
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String keyChild = it.next();
            try {
                // Keys are encoded with the platform default charset and values with UTF-8; each
                // pair is followed by '&', so {a=1, b=x y} gives "a=1&b=x+y&" before trimming, in
                // whatever order the map yields.
                data += URLEncoder.encode(keyChild) + "=" + URLEncoder.encode(map.get(keyChild), "UTF-8") + "&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        try {
            // An empty map leaves data empty, and the method returns "" without hashing or
            // encrypting.
            if (!data.equals("")) {
                // Removes the trailing '&' left by the loop.
                data = data.substring(0, data.length() - 1);
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data.getBytes("UTF-8"));
                byte[] digestByte = md.digest();
                // The digest is taken over the plaintext query string, giving "<md5
                // hex>@@@<encrypted text>"; any exception from hashing or encryption is printed
                // and "" is returned.
                params = DesUtils.byteArr2HexStr(digestByte) + "@@@" + DesUtils.encrypt(data, key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 加密参数
     *
     * @param key
     * @param data
     * @return
     */
    private static String initData(String key, String data) {
        String params = "";
        try {
            // Same packing as the map overload, but the string is used as already serialized; an
            // empty string yields "".
            if (!data.equals("")) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data.getBytes("UTF-8"));
                byte[] digestByte = md.digest();
                params = DesUtils.byteArr2HexStr(digestByte) + "@@@" + DesUtils.encrypt(data, key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 解密返回数据
     *
     * @param key
     * @param data
     * @return
     */
    private static String initReturnData(String key, String data) {
        String str = "";
        try {
            if (!data.equals("")) {
                // replaceBlank strips the "\n" that convertStreamToString appended to each line,
                // plus any tabs or carriage returns, before decryption.
                str = DesUtils.decrypt(replaceBlank(data), key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during decryption becomes this fixed JSON failure string instead of
            // propagating to the sender.
            str = "{\"status\":false,\"msg\":\"请检查密钥是否正确！\",\"data\":\"\"}";
        }
        return str;
    }

    /**
     * 生成Http访问客户端
     *
     * @return
     */
    private static HttpClient buildHttpClient() {
        // A fresh manager per call is what lets each sender shut it down in finally without
        // affecting other calls.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpClient httpClient = new HttpClient(connectionManager);
        return httpClient;
    }

    /**
     * 去除回车,制表符,换行
     *
     * @param str
     * @return
     */
    private static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // Removes every tab, CR and LF anywhere in the string, not only at the ends; a null
            // input yields "".
            Pattern p = Pattern.compile("\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /***
     * 输入流转字符串
     *
     * @param is
     * @return
     */
    private static String convertStreamToString(InputStream is) {
        // Bytes are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops the line terminator, so every line, including the last, gets
                // exactly one "\n" here; "a\r\nb" becomes "a\nb\n".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here, so callers cannot read it again.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Demonstration entry point: sends a file upload through the File overload with map
     * parameters, then a GET whose query string is packed as the payload, printing each result.
     */
    public static void main(String[] args) {
        String url = "http://localhost:8888/website-webapp/rest/manuscript/getManuscriptById";
        String strategyCode = "code";
        String key = "abcd1234";
        Map<String, String> params = new HashMap<String, String>();
        params.put("manuscriptId", "6195e8a3a06b4123bc5a9f0336ef97e3");
        String fileName = "1112";
        String fileType = "rar";

        params.put("fileName", fileName);
        params.put("fileType", fileType);
        File file = new File("D:/" + fileName + "." + fileType);
        String msg = sendPostUrl(url, strategyCode, key, params, file);
        System.out.println(msg);

        url = "http://localhost:8888/website-webapp/rest/user/getUserIdsByRoleIds?roleIds=[\"ADMINISTRATOR_ROLE\",\"23djd3332ksfi89\"]";
        msg = sendGetUrl(url, strategyCode, key);
        System.out.println(msg);
    }
}
