/*
 * RSA signing and verification using SHA1WithRSA over the UTF-8 bytes of a string, with keys and
 * signatures passed as base64. Trade uses sign on outgoing requests, and ResultChecker uses
 * doCheck on returned results.
 */
package com.obvivik.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class Rsa {

	public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	/**
	 * 用PKCS8私钥（base64）签名，返回base64签名；失败返回null
	 */
	public static String sign(String content, String privateKey) {
		try {
			// The private key must be base64 of a PKCS#8 encoding; Base64.DEFAULT also accepts
			// line breaks in it.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(priKey);
			signature.update(content.getBytes("utf-8"));
			// NO_WRAP keeps the signature on one line with no line breaks.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, such as a bad key or encoding, is printed and reported as null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 用公钥（base64 X.509）验证签名
	 */
	public static boolean doCheck(String content, String sign, String publicKey) {
		try {
			// The public key must be base64 of an X.509 SubjectPublicKeyInfo encoding.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT));
			PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initVerify(pubKey);
			signature.update(content.getBytes("utf-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			// A key or signature that cannot be parsed counts as not verified.
			e.printStackTrace();
		}
		return false;
	}
}
