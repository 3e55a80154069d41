package com.dortera.transo.clientlib;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class FungiSDKTest {

    private static String signedText(Map<String, String> params) {
        return FungiSDK.collectionToDelimitedString(new TreeMap<String, String>(params).entrySet(), "&", "", "");
    }

    @Test
    public void billCreateIsSignedOverTheSortedParameters() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        FungiSDK sdk = new FungiSDK("app1", b64.encodeToString(keys.getPrivate().getEncoded()));
        Map<String, String> params = sdk.billCreate("payer", "payee", 9.5, 1, "o1", "order", null, "r", "x", "src");
        assertEquals("api.bill.create", params.get("method"));
        assertEquals("9.5", params.get("amount"));
        assertEquals("app1", params.get("app_key"));
        String sign = params.remove("sign");
        String publicKey = b64.encodeToString(keys.getPublic().getEncoded());
        FungiSDK.RSADigitalSigner verifier = new FungiSDK.RSADigitalSigner();
        assertTrue(verifier.verify(sign, signedText(params), publicKey));
        params.put("amount", "95.0");
        assertFalse(verifier.verify(sign, signedText(params), publicKey));
    }
}
