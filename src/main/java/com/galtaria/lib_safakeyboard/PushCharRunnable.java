/*
 * Posted to the field's Handler for web-hosted fields: hands the character to guard only while the
 * count is below maxLength, yet calls the page's setInput even when the character is dropped.
 */
package com.galtaria.lib_safakeyboard;

// 未达到最大长度时追加一个密码字符，并通知页面
class PushCharRunnable implements Runnable {
    final String pwdChar;
    final PwdInputEditText editText;

    PushCharRunnable(PwdInputEditText editText, String pwdChar) {
        this.editText = editText;
        this.pwdChar = pwdChar;
    }

    @Override
    public void run() {
        if (editText.inputCount < editText.maxLength) {
            editText.inputCount++;
            editText.guard.pushPwdChar(this.pwdChar);
        }

        String js = "javascript:setInput()";
        editText.webView.loadUrl(js);
    }
}
