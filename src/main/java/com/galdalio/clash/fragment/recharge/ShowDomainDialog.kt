/*
 * Shows the domain-choice dialog after a successful result, creating it once and storing it on the
 * fragment so later calls reuse it.
 */
package com.galdalio.clash.fragment.recharge

import com.galdalio.clash.view.dialog.DialogDoMainChoose

fun showDomainDialog(fragment: RechargeFragment, success: Boolean) {
    if (success) {
        if (fragment.dialogDoMainChoose == null) {
            fragment.dialogDoMainChoose = DialogDoMainChoose(fragment.activity)
        }

        // Skips a dialog that is already visible; otherwise attaches a new retry listener before
        // showing it.
        if (fragment.dialogDoMainChoose != null && fragment.dialogDoMainChoose?.isShowing == false) {
            fragment.dialogDoMainChoose?.setOnTryButtonListener(
                DomainTryButtonListener(
                    fragment,
                )
            )
            fragment.dialogDoMainChoose?.show()
        }
    }
}
