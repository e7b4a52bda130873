/*
 * Wraps a native keyboard-guard session that holds the password being typed and returns it in
 * encrypted form. The constructor opens the session and keeps its handle, and nearly every
 * instance method passes that handle to a matching native method. Callers configure the session
 * with the length, regex, nonce, key, license and algorithm setters, feed characters one at a
 * time, then read the encrypted result or checksum, and finally call dispose. A static method
 * separately probes for root access by running su.
 */
package com.galtaria.secsuite.keyboardguard;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

public class KbGuardJNILib {
	static {
		// Runs once during class initialisation, so the library is bound before any native method
		// below can be called.
		System.loadLibrary("keyboardGuard");
	}

	/**
	 * Stays -1 only if the constructor does not assign it; it is passed unchanged to every native
	 * call.
	 */
	private long sessionHandle = -1;
	private String kbName = null;

	public String getName() {
		return kbName;
	}

	public KbGuardJNILib(Context context, String name) {
		// The handle returned here identifies this session in all later native calls on this
		// instance.
		sessionHandle = initNativeSession(context, name);
		kbName = name;
	}

	public void dispose() {
		// Releases the native session, but the field still holds the old handle afterwards.
		disposeNativeSession(sessionHandle);
	}

	public long getVersion() {
		return getNativeVersion(sessionHandle);
	}

	public int verify() {
		return getNativeVerify(sessionHandle);
	}

	// 如果手机ROOT则返回TRUE,反之则为FALSE
	public static boolean isRoot() {
		return checkRootViaSu();
	}

	/**
	 * Synchronized on the class, so only one su probe runs at a time. Exit code 0 from su gives
	 * true; any exception, such as su not being found, gives false.
	 */
	private static synchronized boolean checkRootViaSu() {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();
			int exitValue = process.waitFor();
			return (exitValue == 0);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getLastErrorCode() {
		return getNativeLastErrorCode(sessionHandle);
	}

	public String getEncResult() throws UnsupportedEncodingException {
		// algorithmMode is 0 until setAlgorithmMode is called, so the plain path is the default;
		// mode 2 switches to the SM call with both arguments set to 0.
		if (algorithmMode == 2) {
			return getSmEncResult(0, 0);
		}
		return getNativeEncResult(sessionHandle);
	}

	/**
	 * keyMode is passed as the native chain argument and smFlag as the native mode argument.
	 */
	private String getSmEncResult(int keyMode, int smFlag)
			throws UnsupportedEncodingException {
		// 加密模式为国密时
		return getNativeEncResultSM(sessionHandle, keyMode, smFlag);
	}

	public String getChecksum(int mode) {
		return getNativeChecksum(sessionHandle, mode);
	}

	public void setDictFilter(String dictFilterStr) {
		setNativeDictFilter(sessionHandle, dictFilterStr);
	}

	public void setNonce(String nonceInfo) {
		setNativeNonce(sessionHandle, nonceInfo);
	}

	public void setMaxLength(int len) {
		setNativeMaxLength(sessionHandle, len);
	}

	public void setMinLength(int len) {
		setNativeMinLength(sessionHandle, len);
	}

	public void setRegex(String regex) {
		setNativeRegex(sessionHandle, regex);
	}

	public boolean setpublicKeyDER(String pubKeyDER) {
		return setNativePublicKeyDER(sessionHandle, pubKeyDER);
	}

	public int getComplexLevel() {
		return getNativeComplexLevel(sessionHandle);
	}

	public boolean setLicense(String licenseStr) {
		return setNativeLicense(sessionHandle, licenseStr);
	}

	/**
	 * A Java-side copy of the mode set in setAlgorithmMode; only getEncResult reads it.
	 */
	private int algorithmMode;

	public void setAlgorithmMode(int mode) {
		algorithmMode = mode;
		// The cached field is updated before the native call, so getEncResult uses the new mode
		// even if the native side rejects it.
		setNativeAlgorithmMode(sessionHandle, mode);
	}

	public String getKbProtocol() {
		return getNativeKBProtocol(sessionHandle);
	}

	public boolean syncKBProtocol(String syncStr) {
		return syncNativeKBProtocol(sessionHandle, syncStr);
	}

	// 获取当前密码长度
	public int getLength() {
		return getNativeLength(sessionHandle);
	}

	// 向当前密码中添加一个字符
	public void pushPwdChar(String asciiChar) {
		// The character goes straight to the native buffer; the password is not kept in any Java
		// field.
		putNativeChar(sessionHandle, asciiChar);
	}

	// 删除当前密码中的最后一个字符
	public void popPwdChar() {
		delNativeLastChar(sessionHandle);
	}

	// 清空当前密码中的所有字符
	public void setPwdEidtextClear() {
		clearNativeAllChar(sessionHandle);
	}

	// 获取设备信息
	public String getDeviceInfo() {
		return getNativeDeviceInfo(sessionHandle);
	}

	private native String getNativeDeviceInfo(long handle);
	
	private native String getNativeKBProtocol(long handle);

	private native boolean syncNativeKBProtocol(long handle, String syncKey);

	private native long initNativeSession(Context context, String name);

	private native void clearNativeAllChar(long handle);

	private native int delNativeLastChar(long handle);

	private native int putNativeChar(long handle, String asciiArray);

	private native void disposeNativeSession(long handle);

	private native long getNativeVersion(long handle);

	private native int getNativeVerify(long handle);

	private native String getNativeLastErrorCode(long handle);

	private native String getNativeEncResult(long handle);

	private native String getNativeEncResultSM(long handle, int chain, int mode);

	private native String getNativeChecksum(long handle, int type);

	private native void setNativeDictFilter(long handle, String dictFilter);

	private native void setNativeNonce(long handle, String nonce);

	private native void setNativeMaxLength(long handle, int maxlen);

	private native void setNativeMinLength(long handle, int minlen);

	private native void setNativeRegex(long handle, String regex);

	private native boolean setNativePublicKeyDER(long handle, String pubkeyDER);

	private native int getNativeComplexLevel(long handle);

	private native boolean setNativeLicense(long handle, String license);

	private native void setNativeAlgorithmMode(long handle, int mode);

	private native int getNativeLength(long handle);	
}
