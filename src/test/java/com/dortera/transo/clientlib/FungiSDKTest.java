/*
 * Checks the SDK's bill-create signing and its date formatting when called from several threads.
 * The signature must verify with the matching public key over the text of the parameters sorted by
 * name and joined with "&". It must fail once a value changes. The date test has four threads
 * format one date each 20000 times and compare against a SimpleDateFormat result made on the test
 * thread.
 */
package com.dortera.transo.clientlib;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class FungiSDKTest {

    private static String signedText(Map<String, String> params) {
        // A TreeMap sorts the entries by key, which gives the order the signed text is built in;
        // "sign" must be removed first.
        return FungiSDK.collectionToDelimitedString(new TreeMap<String, String>(params).entrySet(), "&", "", "");
    }

    @Test
    public void billCreateIsSignedOverTheSortedParameters() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Fresh 1024-bit RSA keys; getEncoded gives the PKCS#8 private and X.509 public forms,
        // base64-encoded as the SDK takes them.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        FungiSDK sdk = new FungiSDK("app1", b64.encodeToString(keys.getPrivate().getEncoded()));
        Map<String, String> params = sdk.billCreate("payer", "payee", 9.5, 1, "o1", "order", null, "r", "x", "src");
        assertEquals("api.bill.create", params.get("method"));
        // The amount 9.5 must appear as the text "9.5".
        assertEquals("9.5", params.get("amount"));
        assertEquals("app1", params.get("app_key"));
        String sign = params.remove("sign");
        String publicKey = b64.encodeToString(keys.getPublic().getEncoded());
        FungiSDK.RSADigitalSigner verifier = new FungiSDK.RSADigitalSigner();
        assertTrue(verifier.verify(sign, signedText(params), publicKey));
        // With a different amount the same signature must no longer verify.
        params.put("amount", "95.0");
        assertFalse(verifier.verify(sign, signedText(params), publicKey));
    }

    @Test
    public void timestampsFormattedOnSeveralThreadsStayIntact() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>();
        for (int t = 0; t < 4; t++) {
            // Each thread gets a date some years and 1 h 2 min 3 s (3723000 ms) per step apart.
            // Results mixed up between threads would then produce a wrong string.
            final Date date = new Date(t * 400000000000L + t * 3723000L);
            final String expected = format.format(date);
            tasks.add(() -> {
                for (int i = 0; i < 20000; i++)
                    if (!expected.equals(FungiSDK.DateUtil.toString(date)))
                        return false;
                return true;
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (Future<Boolean> done : pool.invokeAll(tasks))
            assertTrue(done.get());
        pool.shutdown();
    }
}
