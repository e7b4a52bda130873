// Stand-in for the native library "keyboardGuard" that KbGuardJNILib loads: a Robolectric shadow,
// registered in robolectric.properties, that holds each session in Java and does the library's work.
package com.galtaria.secsuite.keyboardguard;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

@Implements(KbGuardJNILib.class)
public class ShadowKbGuardJNILib {
    public static final long VERSION = 0x010000;
    // Error codes that getLastErrorCode reports; verify returns the number.
    public static final int OK = 0;
    public static final int ERR_TOO_SHORT = 1;
    public static final int ERR_TOO_LONG = 2;
    public static final int ERR_NOT_ACCEPTED = 3;
    public static final int ERR_IN_DICTIONARY = 4;
    public static final int ERR_NO_KEY = 5;
    public static final int ERR_BAD_KEY = 6;
    public static final int ERR_CHECKTYPE = 7;
    public static final int ERR_LICENSE = 8;
    public static final int ERR_FULL = 9;
    private static final String[] CHECKSUMS = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
    private static final Pattern POSIX_CLASS = Pattern.compile("\\[:(\\w+):\\]");
    private static long nextHandle = 1;

    private final StringBuilder password = new StringBuilder();
    private int maxLength = Integer.MAX_VALUE;
    private int minLength;
    private Pattern accepts;
    private String regex = "";
    private String[] dictionary = {};
    private String nonce = "";
    private PublicKey publicKey;
    private int algorithmMode;
    private int lastError = OK;

    @Implementation
    protected static void __staticInitializer__() {
        // Nothing to load: this shadow is the library.
    }

    @Implementation
    protected long initNativeSession(Context context, String name) {
        return nextHandle++;
    }

    @Implementation
    protected void disposeNativeSession(long handle) {
        clearNativeAllChar(handle);
        publicKey = null;
    }

    @Implementation
    protected int putNativeChar(long handle, String asciiArray) {
        if (password.length() + asciiArray.length() > maxLength) {
            lastError = ERR_FULL;
            return -1;
        }
        password.append(asciiArray);
        return password.length();
    }

    @Implementation
    protected int delNativeLastChar(long handle) {
        if (password.length() > 0) {
            password.setLength(password.length() - 1);
        }
        return password.length();
    }

    @Implementation
    protected void clearNativeAllChar(long handle) {
        for (int i = 0; i < password.length(); i++) {
            password.setCharAt(i, '\0');
        }
        password.setLength(0);
    }

    @Implementation
    protected int getNativeLength(long handle) {
        return password.length();
    }

    @Implementation
    protected long getNativeVersion(long handle) {
        return VERSION;
    }

    @Implementation
    protected void setNativeMaxLength(long handle, int maxlen) {
        maxLength = maxlen;
    }

    @Implementation
    protected void setNativeMinLength(long handle, int minlen) {
        minLength = minlen;
    }

    // POSIX classes such as [:print:] become Java's \p{Print}; a class standing alone is a bracket.
    @Implementation
    protected void setNativeRegex(long handle, String posix) {
        regex = posix;
        Matcher m = POSIX_CLASS.matcher(posix);
        StringBuffer java = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            name = name.equals("xdigit") ? "XDigit" : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
            m.appendReplacement(java, Matcher.quoteReplacement("[\\p{" + name + "}]"));
        }
        m.appendTail(java);
        accepts = Pattern.compile(java.toString());
    }

    // Words separated by commas or line breaks; a password equal to one, in any case, is refused.
    @Implementation
    protected void setNativeDictFilter(long handle, String dictFilter) {
        dictionary = dictFilter.trim().split("\\s*[,\\n]\\s*");
    }

    @Implementation
    protected void setNativeNonce(long handle, String nonceInfo) {
        nonce = nonceInfo;
    }

    @Implementation
    protected void setNativeAlgorithmMode(long handle, int mode) {
        algorithmMode = mode;
    }

    @Implementation
    protected int getNativeVerify(long handle) {
        String pwd = password.toString();
        lastError = OK;
        if (pwd.length() < minLength) {
            lastError = ERR_TOO_SHORT;
        } else if (pwd.length() > maxLength) {
            lastError = ERR_TOO_LONG;
        } else if (accepts != null && !accepts.matcher(pwd).matches()) {
            lastError = ERR_NOT_ACCEPTED;
        } else {
            for (String word : dictionary) {
                if (!word.isEmpty() && word.equalsIgnoreCase(pwd)) {
                    lastError = ERR_IN_DICTIONARY;
                }
            }
        }
        return lastError;
    }

    // One point for each kind of character used: lower case, upper case, digit, other.
    @Implementation
    protected int getNativeComplexLevel(long handle) {
        String pwd = password.toString();
        int level = 0;
        for (String kind : new String[]{".*\\p{Lower}.*", ".*\\p{Upper}.*", ".*\\p{Digit}.*", ".*[^\\p{Alnum}].*"}) {
            if (pwd.matches(kind)) {
                level++;
            }
        }
        return level;
    }

    @Implementation
    protected String getNativeChecksum(long handle, int type) {
        if (type < 0 || type >= CHECKSUMS.length) {
            lastError = ERR_CHECKTYPE;
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance(CHECKSUMS[type], new BouncyCastleProvider())
                    .digest(password.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            lastError = ERR_CHECKTYPE;
            return null;
        }
    }

    // The public key is X.509 DER in Base64: RSA for the plain result, an SM2 key for the SM path.
    @Implementation
    protected boolean setNativePublicKeyDER(long handle, String pubkeyDER) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(pubkeyDER, Base64.DEFAULT));
            try {
                publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
            } catch (Exception notRsa) {
                publicKey = KeyFactory.getInstance("EC", new BouncyCastleProvider()).generatePublic(spec);
            }
            return true;
        } catch (Exception e) {
            lastError = ERR_BAD_KEY;
            publicKey = null;
            return false;
        }
    }

    // The nonce followed by the password, RSA/PKCS#1 encrypted and Base64 encoded.
    @Implementation
    protected String getNativeEncResult(long handle) {
        if (publicKey == null || !"RSA".equals(publicKey.getAlgorithm())) {
            lastError = ERR_NO_KEY;
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(plainText()), Base64.NO_WRAP);
        } catch (Exception e) {
            lastError = ERR_BAD_KEY;
            return null;
        }
    }

    // The same text SM2 encrypted; mode 1 orders the cipher text C1C3C2, any other C1C2C3.
    @Implementation
    protected String getNativeEncResultSM(long handle, int chain, int mode) {
        if (!(publicKey instanceof ECPublicKey)) {
            lastError = ERR_NO_KEY;
            return null;
        }
        try {
            ECPublicKey key = (ECPublicKey) publicKey;
            ECDomainParameters domain = new ECDomainParameters(key.getParameters().getCurve(),
                    key.getParameters().getG(), key.getParameters().getN());
            SM2Engine engine = new SM2Engine(mode == 1 ? SM2Engine.Mode.C1C3C2 : SM2Engine.Mode.C1C2C3);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(key.getQ(), domain), new SecureRandom()));
            byte[] text = plainText();
            return Base64.encodeToString(engine.processBlock(text, 0, text.length), Base64.NO_WRAP);
        } catch (Exception e) {
            lastError = ERR_BAD_KEY;
            return null;
        }
    }

    private byte[] plainText() {
        return (nonce + password).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected String getNativeLastErrorCode(long handle) {
        return String.valueOf(lastError);
    }

    // No licence server can be reached: every licence is refused.
    @Implementation
    protected boolean setNativeLicense(long handle, String license) {
        lastError = ERR_LICENSE;
        return false;
    }

    // The session's rules, so that another keyboard can take them over with syncKBProtocol.
    @Implementation
    protected String getNativeKBProtocol(long handle) {
        try {
            return new JSONObject().put("max", maxLength).put("min", minLength).put("accepts", regex)
                    .put("dict", String.join(",", dictionary)).put("mode", algorithmMode).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected boolean syncNativeKBProtocol(long handle, String syncKey) {
        try {
            JSONObject protocol = new JSONObject(syncKey);
            setNativeMaxLength(handle, protocol.getInt("max"));
            setNativeMinLength(handle, protocol.getInt("min"));
            setNativeRegex(handle, protocol.getString("accepts"));
            setNativeDictFilter(handle, protocol.getString("dict"));
            setNativeAlgorithmMode(handle, protocol.getInt("mode"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected String getNativeDeviceInfo(long handle) {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT;
    }
}
