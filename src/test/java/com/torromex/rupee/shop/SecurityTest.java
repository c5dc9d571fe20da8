/*
 * Signs a JSON purchase string with SHA1withRSA under a new RSA key pair, then gives
 * verifyPurchase the Base64 public key, the data and the Base64 signature. The untouched data must
 * verify. Changed data, another pair's signature, and bad signature or key strings must each give
 * false.
 */
package com.torromex.rupee.shop;

import com.torromex.rupee.model.shop.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store's signature on purchase data, checked against a key pair of the test's own making. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; each call makes a new pair, which the other-signature case relies on.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void signedDataPassesAndChangedDataOrAnotherSignatureOrBadInputFails() throws Exception {
        KeyPair keys = newKeyPair();
        // The public key's X.509 encoding, Base64-encoded like the signature.
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = "{\"productId\":\"stars_pack_1\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";
        String signature = sign(keys, data);

        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        // The same signature over different bytes, so verification must fail.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("stars_pack_1", "stars_pack_5"), signature));
        assertFalse(Security.verifyPurchase(publicKey, data, sign(newKeyPair(), data)));
        // Bad strings must give false, not throw: an exception out of verifyPurchase would fail
        // the test.
        assertFalse(Security.verifyPurchase(publicKey, data, ""));
        assertFalse(Security.verifyPurchase(publicKey, data, "not base64 !"));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
    }
}
