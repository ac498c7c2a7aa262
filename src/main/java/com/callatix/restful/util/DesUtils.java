package com.callatix.restful.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加解密工具类
 */
public class DesUtils {
    /**
     * 字节数组转十六进制字符串(小写,每字节两位)
     *
     * @param arr
     * @return
     */
    public static String byteArr2HexStr(byte[] arr) {
        StringBuilder sb = new StringBuilder();
        for (byte b : arr) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 加密
     *
     * @param data 明文
     * @param key  8位密钥
     * @return 十六进制密文
     * @throws Exception
     */
    public static String encrypt(String data, String key) throws Exception {
        return byteArr2HexStr(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8")));
    }

    /**
     * 解密
     *
     * @param data 十六进制密文
     * @param key  8位密钥
     * @return 明文
     * @throws Exception 密钥错误或密文不正确
     */
    public static String decrypt(String data, String key) throws Exception {
        return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(hexStr2ByteArr(data)), "UTF-8");
    }

    /**
     * 生成DES加解密器
     *
     * @param mode
     * @param key
     * @return
     * @throws Exception
     */
    private static Cipher getCipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "DES"));
        return cipher;
    }

    /**
     * 十六进制字符串转字节数组
     *
     * @param str
     * @return
     */
    private static byte[] hexStr2ByteArr(String str) {
        byte[] arr = new byte[str.length() / 2];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return arr;
    }
}
