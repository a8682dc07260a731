package com.lc.ibps.base.core.encrypt;

import cn.hutool.core.util.HexUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS#5 padding) with the hex key of the property db.encrypt-key; the text is Base64, as
 * "openssl enc -aes-128-ecb -K KEY -base64" writes it.
 */
public class EncryptUtil {

	private EncryptUtil() {}

	public static String decrypt(String text) {
		String key = AppUtil.getProperty("db.encrypt-key", null);
		if (StringUtil.isBlank(key)) {
			throw new IllegalStateException("db.encrypt-key is not set");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexUtil.decodeHex(key.trim()), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot decrypt: " + e.getMessage(), e);
		}
	}
}
