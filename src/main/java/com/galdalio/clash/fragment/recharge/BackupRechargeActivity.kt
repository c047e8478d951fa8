/*
 * Shows the backup recharge screen: it sets the layout, then makes the navigation bar translucent
 * on the activity window.
 */
package com.galdalio.clash.fragment.recharge

import android.os.Bundle
import android.view.WindowManager
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

class BackupRechargeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_recharge)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }
}
