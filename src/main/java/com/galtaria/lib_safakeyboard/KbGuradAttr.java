/*
 * Holds one keyboard's settings with their defaults, plus constants for those settings. exec fills
 * the public non-static fields from JSON keys of the same name, so renaming a field renames its
 * JSON key. The keyboards' initialize reads name, accepts, minLength, maxLength and kbdRandom.
 */
package com.galtaria.lib_safakeyboard;

/**
 * exec makes a new instance and then overwrites it field by field, so each default here is what a
 * JSON call gets when it leaves the key out.
 */
public class KbGuradAttr {

    /**
     * initialize passes this to the KbGuardJNILib constructor.
     */
    public String name = "bestpay keyboard guard";
    // 键盘类型
    public short softkbdType = SOFT_KBD_QWERTY_ALPHA_LOWER;
    // 键盘类型细分：默认为0
    public short softkbdStype = SOFT_KBD_QWERTY_ALPHA_LOWER;
    // 键盘触摸模式，默认为：0：触摸移动时更改面值， 1：按键时不改变面值
    public short softkbdMode = SOFT_KBD_MODE_KDOWN_CHANGE;
    // 键盘密码输入框掩码:* 或者 •
    public String maskChar = "*";
    //  accepts指定密码可输入字符， 支持regex + 扩展表达式， 各标准可参考以下
    /*标准Posix正则表达式格式如下：

	[:alnum:]  阿拉伯数字和英文字母组成，等于a-zA-Z0-9(说明alphabet+numeric)
	[:alpha:]  任何英文字母，等于a-zA-Z(说明alphabet)
	[:cntrl:]  命令行能够识别的控制按键(说明control)
	[:digit:]  数字0-9(说明digital)
	[:graph:]  除了空格字符外的所有字符
	[:lower:]  小写字符a-z(说明lowcase)
	[:print:]  除了控制按键以外的全部按键
	[:punct:]  标点符号( . , "" ' ? ! ; : # $...)
	[:upper:]  大写字符A-Z(说明upcase)
	[:space:]  按下空格键产生的空白字符
	[:xdigit:] 允许使用十六进制的数字类型*/
    public String accepts = "[:print:]+";
    //  密码最大长度:固定长度的密码请设置minLength和maxLength相同
    public short maxLength = 20;
    //  密码最小长度
    public short minLength = 6;
    //  false：有序键盘， true：随机键盘（默认）
    public boolean kbdRandom = true;


    //  键盘类型常量
    public static final short SOFT_KBD_QWERTY_ALPHA_LOWER = 0;
    /**
     * Keyboard types run from 0 to 4, and softkbdType and softkbdStype both default to 0.
     */
    public static final short SOFT_KBD_QWERTY_ALPHA_UPPER = 1;
    public static final short SOFT_KBD_QWERTY_SYMBOL_1 = 2;
    public static final short SOFT_KBD_QWERTY_SYMBOL_2 = 3;
    public static final short SOFT_KBD_NUMBER = 4;
    //  键盘触摸状态常量
    public static final short SOFT_KBD_MODE_KDOWN_CHANGE = 0;
    /**
     * Value 1 keeps the key face unchanged while touching; softkbdMode defaults to 0.
     */
    public static final short SOFT_KBD_MODE_KDOWN_NOCHANGE = 1;
    //  键盘完成关闭
    public static final short SOFT_KBD_FINISH_MODE_CLOSE = 0;
    public static final short SOFT_KBD_FINISH_MODE_NOT_CLOSE = 1;
    //  密钥校验常量定义
    public static final int CHECKTYPE_MD5 = 0;
    /**
     * Check types are numbered 0 to 5 in the order listed.
     */
    public static final int CHECKTYPE_SHA1 = 1;
    public static final int CHECKTYPE_SHA224 = 2;
    public static final int CHECKTYPE_SHA256 = 3;
    public static final int CHECKTYPE_SHA384 = 4;
    public static final int CHECKTYPE_SHA512 = 5;

    // 密码算法模式常量
    public static final int AlgorithmMode_WT_0 = 0;
    /**
     * Algorithm modes are grouped by tens (0 to 2, 10, 20 to 22), so test against these constants
     * rather than a single range.
     */
    public static final int AlgorithmMode_WT_1 = 1;
    public static final int AlgorithmMode_WT_2 = 2;
    public static final int AlgorithmMode_SIMPLE_0 = 10;
    public static final int AlgorithmMode_DOUBLE_0 = 20;
    public static final int AlgorithmMode_DOUBLE_1 = 21;
    public static final int AlgorithmMode_DOUBLE_2 = 22;
}
