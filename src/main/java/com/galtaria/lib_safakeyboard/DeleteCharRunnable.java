/*
 * Posted to the field's Handler for web-hosted fields: removes one character from the count and
 * guard when any exist, and always tells the page to delete one.
 */
package com.galtaria.lib_safakeyboard;

// 删除一个已输入的密码字符，并通知页面
class DeleteCharRunnable implements Runnable {
    final PwdInputEditText editText;

    DeleteCharRunnable(PwdInputEditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        if (editText.inputCount > 0) {
            editText.inputCount--;
            editText.guard.popPwdChar();
        }

        final String js = "javascript:deleteInput()";
        editText.webView.loadUrl(js);
    }
}
