/*
 * Closes the given notice dialog when its read action is clicked.
 */
package com.galdalio.clash.fragment.setting

import com.galdalio.clash.view.dialog.DialogNotice

class DismissOnReadClickListener(private val dialog: DialogNotice) : DialogNotice.OnReadClickListener {
    override fun onReadClick() {
        dialog.dismiss()
    }
}
