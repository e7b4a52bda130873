/*
 * Posted to the field's Handler for web-hosted fields: asks the page to clear its input, then
 * resets the count and guard only if characters were entered.
 */
package com.galtaria.lib_safakeyboard;

// 通知页面清空输入，并清空已输入的密码字符
class ClearRunnable implements Runnable {
    final PwdInputEditText editText;

    ClearRunnable(PwdInputEditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        String js = "javascript:clearInput()";
        editText.webView.loadUrl(js);
        if (editText.inputCount > 0) {
            editText.inputCount = 0;
            editText.guard.setPwdEidtextClear();
        }

    }
}
