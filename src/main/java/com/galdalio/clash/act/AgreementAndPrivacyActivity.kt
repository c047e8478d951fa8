package com.galdalio.clash.act

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseNotTitleActivity

/** Shows the privacy policy (extra agreement = "privacy_agreement") or the user agreement. */
class AgreementAndPrivacyActivity : BaseNotTitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_and_privacy)
        val privacy = intent.getStringExtra("agreement") == "privacy_agreement"
        findViewById<View>(R.id.aiBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text =
            getString(if (privacy) R.string.PrivacyPolicy else R.string.ServiceTerms)
        findViewById<TextView>(R.id.tv_content).text =
            getString(if (privacy) R.string.PrivacyPolicyContent else R.string.UserAgreementContent)
    }
}
