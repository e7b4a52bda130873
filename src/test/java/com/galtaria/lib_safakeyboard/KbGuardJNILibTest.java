/*
 * Checks KbGuardJNILib, the object that holds the typed password, both on its own and behind a
 * full keyboard. The tests cover what encResult holds under an RSA or an SM2 public key, decrypted
 * with the private key kept in the test, and the error codes that verify() returns.
 */
package com.galtaria.lib_safakeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.galtaria.secsuite.keyboardguard.KbGuardJNILib;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class KbGuardJNILibTest {

    /**
     * Builds a guard with a 20-character limit and pushes the password one character at a time, as
     * key taps would.
     */
    private static KbGuardJNILib session(String password) {
        KbGuardJNILib guard = new KbGuardJNILib(null, "test");
        guard.setMaxLength(20);
        for (char c : password.toCharArray()) {
            guard.pushPwdChar(String.valueOf(c));
        }
        return guard;
    }

    @Test
    public void encResultIsNonceAndPasswordUnderTheKey() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PwdInputEditText field = new PwdInputEditText(activity);
        KbGuradAttr attr = new KbGuradAttr();
        attr.kbdRandom = false;
        field.initialize(attr);
        field.showWindow();
        View keyboard = SafeFullKeyboardTest.popup();
        String typed = "";
        for (int id : new int[]{R.id.key_a, R.id.key_b, R.id.key_c}) {
            typed += ((android.widget.TextView) keyboard.findViewById(id)).getText();
            // Each label is read before its click, since that label is what the key enters.
            keyboard.findViewById(id).performClick();
        }
        // No public key has been set yet, so there is no encResult.
        assertNull(field.getEncResult());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // A string that does not decode to a public key is refused with false.
        assertFalse(field.setpublicKeyDER("not a key"));
        assertTrue(field.setpublicKeyDER(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)));
        field.setNonce("n1");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // The plaintext is the nonce followed directly by the typed characters, under RSA with
        // PKCS#1 padding and then Base64; if the keys showed a, b and c it would be n1abc.
        assertEquals("n1" + typed, new String(cipher.doFinal(Base64.decode(field.getEncResult(), Base64.DEFAULT)), "UTF-8"));
    }

    @Test
    public void algorithmModeTwoTakesTheSmPath() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        // sm2p256v1 is the SM2 curve, and the key pair comes from the Bouncy Castle provider.
        generator.initialize(new ECNamedCurveGenParameterSpec("sm2p256v1"));
        KeyPair pair = generator.generateKeyPair();
        KbGuardJNILib guard = session("123456");
        guard.setNonce("n2");
        assertTrue(guard.setpublicKeyDER(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)));
        // Under the default mode an SM2 key gives no encResult; the SM path is taken only after
        // setAlgorithmMode.
        assertNull(guard.getEncResult());
        guard.setAlgorithmMode(KbGuradAttr.AlgorithmMode_WT_2);
        byte[] sealed = Base64.decode(guard.getEncResult(), Base64.DEFAULT);
        ECPrivateKey key = (ECPrivateKey) pair.getPrivate();
        // The ciphertext is in C1C2C3 order, so the engine must be set to that mode to decrypt it.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(false, new ECPrivateKeyParameters(key.getD(), new ECDomainParameters(key.getParameters().getCurve(),
                key.getParameters().getG(), key.getParameters().getN())));
        // Nonce n2 and password 123456 come back joined as n2123456.
        assertEquals("n2123456", new String(engine.processBlock(sealed, 0, sealed.length), "UTF-8"));
    }

    @Test
    public void verifyJudgesLengthAcceptsAndDictionary() {
        KbGuardJNILib guard = session("abc12");
        guard.setMinLength(6);
        guard.setRegex("[:alnum:]+");
        // abc12 has five characters, under minLength 6, so verify gives 1.
        assertEquals(1, guard.verify());
        guard.pushPwdChar("3");
        assertEquals(0, guard.verify());
        // Letters mixed with digits give complexity level 2.
        assertEquals(2, guard.getComplexLevel());
        guard.setDictFilter("ABC123, password");
        // abc123 matches the dictionary entry ABC123 apart from case, so verify gives 4.
        assertEquals(4, guard.verify());
        guard.popPwdChar();
        guard.pushPwdChar("!");
        // ! is outside the [:alnum:] class, so verify gives 3, and getLastErrorCode reports it as
        // the string 3.
        assertEquals(3, guard.verify());
        assertEquals("3", guard.getLastErrorCode());
        KbGuardJNILib copy = session("abc12!");
        // The copy takes minLength, the pattern and the dictionary from the protocol string, so
        // the same text fails the same way; a malformed string is refused.
        assertTrue(copy.syncKBProtocol(guard.getKbProtocol()));
        assertEquals(3, copy.verify());
        assertFalse(copy.syncKBProtocol("{"));
        // An unknown checksum type gives null.
        assertNull(guard.getChecksum(9));
    }
}
