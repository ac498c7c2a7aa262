package com.callatix.restful.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DesUtilsTest {
    @Test
    public void encryptGivesTheKnownDesEcbAnswer() throws Exception {
        assertEquals("fb300e9698e7f478", DesUtils.encrypt("稿件", "abcd1234"));
    }

    @Test
    public void decryptReversesEncryptForNonAsciiText() throws Exception {
        String text = "roleIds=[\"管理员\",\"23djd3332ksfi89\"]&名称=稿件";
        assertEquals(text, DesUtils.decrypt(DesUtils.encrypt(text, "abcd1234"), "abcd1234"));
    }
}
