/*
 * Robolectric tests for VIP recharge: the member recharge screen, the order history list, the
 * recharge fragment hosted by the backup screen, and the payment web view activities. Each test
 * logs in or opens a screen, then drives it with clicks and WebViewClient callbacks. It checks the
 * result against the test backend's orders and user record, against values stored in mmkv, and
 * against toasts, dialogs and started intents. Plans come from the seed data, so expected prices
 * and day counts are read from it rather than written into the tests. Waits use polling helpers
 * that also advance the looper clock, and the static payment hooks are reset after every test so a
 * forced result cannot leak into the next one.
 */
package com.galdalio.clash

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.alipay.sdk.app.PayTask
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.act.MemberRechargeActivity
import com.galdalio.clash.fragment.recharge.BackupRechargeActivity
import com.galdalio.clash.fragment.recharge.RechargeFragment
import com.galdalio.clash.view.adapter.ExpensesRecordAdapter
import com.galdalio.clash.view.dialog.SingSuccessViewDialog
import com.galdalio.clash.webview.BZYWebViewActivity
import com.galdalio.clash.webview.BZYWebViewNormal
import com.galdalio.clash.webview.BZYWebViewOther
import com.galdalio.clash.webview.BZYWebViewOtherBiLai
import com.stripe.android.Stripe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** VIP recharge: MemberRechargeActivity, order history, RechargeFragment and the payment web views. */
class RechargeTest : AppTest() {
    /**
     * The tests assume each screen lists the plans in this seed order, so row i is always checked
     * against plans[i].
     */
    private val plans = seed.getAsJsonArray("plans").map { it.asJsonObject }
    /**
     * Formats a plan amount with exactly two decimals, the way the pay buttons show it; for
     * example "30" becomes "30.00" and "9.9" becomes "9.90".
     */
    private fun price(i: Int) = DecimalFormat("#0.00").format(plans[i]["amount"].asString.toBigDecimal())

    /**
     * PayTask.h5ResultCode and Stripe.answerPaid are static hooks that some tests set to force a
     * payment answer; clearing them here keeps every test starting from the same state.
     */
    @After
    fun resetPayHooks() {
        PayTask.h5ResultCode = null
        Stripe.answerPaid = false
    }

    /** Like waitUntil, but the looper clock moves on too, so delayed posts (status polling) run. */
    private fun await(seconds: Int = 20, done: () -> Boolean) = waitUntil(seconds, 50, done)

    /**
     * Waits out a fixed wall-clock span while the looper keeps running, so delayed posts in that
     * span get their chance. Tests use it before asserting that something did not happen. The
     * condition only looks at the time, so with the default 1500 ms it always ends well inside
     * await's 20-second limit.
     */
    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        await { System.currentTimeMillis() > end }
    }

    /**
     * Returns null until the holder at that position is laid out and bound, which is why callers
     * wait on it before clicking.
     */
    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView

    private fun memberRecharge(): ActivityController<MemberRechargeActivity> {
        val c = Robolectric.buildActivity(MemberRechargeActivity::class.java).setup()
        val list = c.get().findViewById<RecyclerView>(R.id.rvRechargeList)
        // Waiting until the last row is bound, not just until the item count matches, means a test
        // can click any plan row right after this returns.
        await { list.adapter?.itemCount == plans.size && row(list, plans.size - 1) != null }
        return c
    }

    /**
     * The three waits run in order: the plan count, then a bound second row for tests that click
     * row 1, then the points label, which only gets its "RemainingPoints" prefix once the balance
     * has loaded.
     */
    private fun backupRecharge(): Pair<BackupRechargeActivity, View> {
        val act = show(BackupRechargeActivity::class.java)
        val root = act.supportFragmentManager.findFragmentById(R.id.backupRecharge)!!.requireView()
        val list = root.findViewById<RecyclerView>(R.id.rv_recharge_list)
        await { list.adapter?.itemCount == plans.size }
        await { row(list, 1) != null }
        await { root.findViewById<TextView>(R.id.tv_point).text.startsWith(str(R.string.RemainingPoints)) }
        return act to root
    }

    /** Taps pay now and waits for the new order's channel chooser; returns the order number and chooser. */
    private fun payNow(user: String, pay: View): Pair<String, Dialog> {
        // The order count and the current dialog are captured before the click. The wait then
        // needs both a new order and a MaterialDialog other than the earlier one; in a loop, an
        // old chooser would otherwise satisfy it. The returned order is the backend's last one for
        // the user.
        val before = backend.orders(user).size
        val prev = ShadowDialog.getLatestDialog()
        pay.performClick()
        await { backend.orders(user).size > before && ShadowDialog.getLatestDialog().let { it is MaterialDialog && it !== prev } }
        return backend.orders(user).last().orderNo to ShadowDialog.getLatestDialog()
    }

    /** Logs in and orders on the member recharge screen, leaving the order unpaid; returns its number. */
    private fun unpaidOrder(): String {
        logIn()
        val (orderNo, chooser) = payNow(user, memberRecharge().get().findViewById(R.id.tvPay))
        // Dismissing the chooser without picking a channel leaves the order created but unpaid.
        chooser.dismiss()
        return orderNo
    }

    private fun web(a: Activity) = a.findViewById<WebView>(R.id.webView)
    private fun client(a: Activity) = shadowOf(web(a)).webViewClient
    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(app, cls)
        // Boolean extras keep their type. Any other value is stored as its string form, so
        // "pay_type" arrives as the string "2".
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return show(cls, intent)
    }

    // ---- MemberRechargeActivity ----

    @Test
    fun memberRechargeShowsTheAccountItsExpiryAndTheBackendPlans() {
        logIn()
        val act = memberRecharge().get()
        // A fresh login is expected to show the account as expired until an order is paid.
        assertEquals("ID: $user", text(act, R.id.userAccount))
        assertEquals(str(R.string.AccountExpired), text(act, R.id.exitTime))
        // the first plan is selected when shown, its price on the pay button
        await { text(act, R.id.tvPay) == "${str(R.string.PayNow)}（${price(0)}）" }
        // Tapping the account copies only the bare user name, without the "ID: " prefix shown on
        // screen.
        act.findViewById<View>(R.id.userAccount).performClick()
        assertEquals(user, clip())
    }

    @Test
    fun payNowOrdersTheChosenPlanOffersTheOrdersChannelsAndOpensTheWebPayUrl() {
        logIn()
        val act = memberRecharge().get()
        // Selecting row 1 first makes the order use plans[1] instead of the preselected first
        // plan.
        row(act.findViewById(R.id.rvRechargeList), 1)!!.findViewById<View>(R.id.rl_recharge_item).performClick()
        val (orderNo, chooser) = payNow(user, act.findViewById(R.id.tvPay))
        val order = backend.orders(user).single()
        assertEquals(plans[1]["days"].asInt, order.days)
        // compareTo is used because BigDecimal.equals also compares scale, so "30" and "30.00"
        // would not be equal.
        assertEquals(0, order.amount.compareTo(plans[1]["amount"].asString.toBigDecimal()))
        val models = seed.getAsJsonArray("payChannels").map { it.asJsonObject["payModel"].asInt }.toSet()
        // Each chooser section must be visible exactly when the seeded channels include its
        // payModel, and gone otherwise.
        for ((model, section) in listOf(10 to R.id.llAggregatePayment, 11 to R.id.llQuickPayment, 7 to R.id.llStripe)) {
            assertEquals(if (model in models) View.VISIBLE else View.GONE, chooser.findViewById<View>(section).visibility)
        }
        // Choosing this channel is expected to hand the backend's pay URL for this order to the
        // system as an ACTION_VIEW intent.
        chooser.findViewById<View>(R.id.ivAlipay).performClick()
        await { started(act)?.action == Intent.ACTION_VIEW }
        assertEquals("${backend.baseUrl}pay/$orderNo", started(act)!!.dataString)
        assertEquals(10, order.payModel)
        assertFalse(order.paid)
    }

    @Test
    fun stripeAlipayNeedsAlipayInstalledAndEndsUnpaid() {
        logIn()
        val act = memberRecharge().get()
        val (_, chooser) = payNow(user, act.findViewById(R.id.tvPay))
        val stripe = chooser.findViewById<View>(R.id.ivStripeAlipay)
        // On the first tap no Alipay package is installed, so the tap only toasts, and the count
        // stays at the one order from payNow.
        stripe.performClick()
        assertEquals(str(R.string.AlipayNotInstalled), toast())
        assertEquals(1, backend.orders(user).size)
        // Registers the package with the shadow package manager so the installed-app check passes
        // on the second tap.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.eg.android.AlipayGphone"
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        })
        stripe.performClick()
        // Stripe.answerPaid is false here, so the Stripe flow ends with the cancellation toast.
        await { toast() == str(R.string.PaymentCancellation) }
        // The Stripe tap created a second order, which is the last one and carries payModel 7.
        val stripeOrder = backend.orders(user).last()
        assertEquals(7, stripeOrder.payModel)
        assertFalse(stripeOrder.paid)
    }

    @Test
    fun returningAfterPayingShowsTheNewExpiryAndFirstRechargeDialogOnlyOnceTheOrderIsPaid() {
        logIn()
        val c = memberRecharge()
        val act = c.get()
        val (orderNo, chooser) = payNow(user, act.findViewById(R.id.tvPay))
        chooser.dismiss()
        // Stopping and restarting the screen triggers its refresh on return. With the order still
        // unpaid, the expiry must stay unchanged and no success dialog may appear; settle gives
        // any late refresh time to show up first.
        c.pause().stop()
        c.restart().resume()
        settle()
        assertEquals(str(R.string.AccountExpired), text(act, R.id.exitTime))
        assertFalse(ShadowDialog.getLatestDialog() is SingSuccessViewDialog)

        assertTrue(backend.markPaid(orderNo))
        c.pause().stop()
        c.restart().resume()
        // Builds the expected on-screen expiry from the backend user's vipExpire in an
        // English-locale MM/dd/yyyy HH:mm pattern.
        val expiry = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(backend.user(user)!!.vipExpire)
        await { text(act, R.id.exitTime) == expiry && ShadowDialog.getLatestDialog() is SingSuccessViewDialog }
        val dialog = ShadowDialog.getLatestDialog()
        // Confirming the first-recharge dialog must close it and store FirstTimeRecharge. The
        // decode default is false, so reading true proves the flag was written.
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(mmkv.decodeBool("FirstTimeRecharge", false))
    }

    @Test
    fun payNowIsRefusedWithNoPlanSelectedAndAListErrorIsShown() {
        logIn()
        // With the session expired, the plan list request fails and its error is toasted as
        // digits, a colon and a message. No plan gets selected, so pay is refused and no order is
        // created.
        backend.expireSession(user)
        val act = show(MemberRechargeActivity::class.java)
        await { toast()?.matches(Regex("\\d+:.+")) == true }
        act.findViewById<View>(R.id.tvPay).performClick()
        assertEquals(str(R.string.selectRechargeAmount), toast())
        assertTrue(backend.orders(user).isEmpty())
    }

    @Test
    fun anOrderRequestLostOnTheNetworkHidesTheLoadingAndSaysSoOnce() {
        logIn()
        val act = memberRecharge().get()
        // Pointing current_host at a dead host makes the order request fail on the network.
        mmkv.encode("current_host", deadHost())
        act.findViewById<View>(R.id.tvPay).performClick()
        await { toasted(str(R.string.DataPayNumber)) }
        // The short settle lets any second toast or late dialog appear before the test checks for
        // exactly one toast and a hidden loading dialog.
        settle(300)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(1, toasts(str(R.string.DataPayNumber)))
        assertTrue(backend.orders(user).isEmpty())
    }

    @Test
    fun rechargeRecordOpensOrderHistoryAndBackAnswers1000() {
        logIn()
        val act = memberRecharge().get()
        act.findViewById<View>(R.id.tvRechargeRecord).performClick()
        opened(act, ExpensesRecordActivity::class.java)
        act.findViewById<View>(R.id.aiBack).performClick()
        // The back button is expected to finish the screen with result code 1000.
        assertEquals(1000, shadowOf(act).resultCode)
        assertTrue(act.isFinishing)
    }

    // ---- ExpensesRecordActivity ----

    @Test
    fun orderHistoryListsOnlyPaidOrdersFivePerPage() {
        logIn()
        val act = memberRecharge().get()
        // Makes seven orders and pays all but the first. Six paid orders fill a five-item first
        // page, and the sixth must arrive through load-more. The unpaid one must not appear.
        val orders = (0..6).map { i ->
            val (no, chooser) = payNow(user, act.findViewById(R.id.tvPay))
            chooser.dismiss()
            if (i > 0) assertTrue(backend.markPaid(no))
            no
        }
        val paid = orders.drop(1)
        act.findViewById<View>(R.id.tvRechargeRecord).performClick()
        // Builds the history screen from the intent the recharge screen started, so any extras it
        // set are kept.
        val screen = Robolectric.buildActivity(ExpensesRecordActivity::class.java, opened(act, ExpensesRecordActivity::class.java)).setup()
        val records = screen.get()
        val adapter = records.findViewById<RecyclerView>(R.id.rv_expenses_record).adapter as ExpensesRecordAdapter
        await { adapter.data.size == 5 }
        // Requests the next page, which holds only the sixth paid order, bringing the list to six.
        adapter.loadMoreModule.loadMoreToLoading()
        await { adapter.data.size == paid.size }
        assertEquals(paid.toSet(), adapter.data.map { it.orderNumber }.toSet())
        // back on the screen, the list is loaded again from its first page, which now starts with the newest paid order
        assertTrue(backend.markPaid(orders[0]))
        screen.pause().stop().restart().start().resume()
        await { orders[0] in adapter.data.map { it.orderNumber } }
        records.findViewById<View>(R.id.aiBack).performClick()
        assertTrue(records.isFinishing)
    }

    // ---- RechargeFragment in BackupRechargeActivity ----

    @Test
    fun backupRechargeListsThePlansPicksOneAndLinksTheRecord() {
        logIn()
        val (act, root) = backupRecharge()
        val second = row(root.findViewById(R.id.rv_recharge_list), 1)!!
        // The row title is the day count followed by the literal "天VIP" suffix.
        assertEquals("${plans[1]["days"].asInt}天VIP", second.findViewById<TextView>(R.id.tv_total_time).text.toString())
        second.performClick()
        // This screen formats the pay button with ASCII parentheses and a ¥ sign, unlike the
        // full-width parentheses on the member recharge screen.
        assertEquals("${str(R.string.PayNow)}(¥${price(1)})", root.findViewById<TextView>(R.id.tv_pay).text.toString())
        root.findViewById<View>(R.id.iv_more).performClick()
        opened(act, ExpensesRecordActivity::class.java)
        root.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun pointBalanceSwitchNeedsAPlanAndEnoughPoints() {
        logIn()
        val (_, root) = backupRecharge()
        val switch = root.findViewById<Switch>(R.id.switch_balance)
        // Setting isChecked runs the switch listener, which is expected to toast and turn the
        // switch back off. It does this first because no plan is picked, then because a fresh
        // user's points do not cover the plan.
        switch.isChecked = true
        assertEquals(str(R.string.PleaseChoosePackage), toast())
        assertFalse(switch.isChecked)
        row(root.findViewById(R.id.rv_recharge_list), 0)!!.performClick()
        switch.isChecked = true
        assertEquals(str(R.string.InsufficientPoints), toast())
        assertFalse(switch.isChecked)
        // The refused switch must leave the full price on the button and create no order.
        assertEquals("${str(R.string.PayNow)}(¥${price(0)})", root.findViewById<TextView>(R.id.tv_pay).text.toString())
        assertTrue(backend.orders(user).isEmpty())
    }

    @Test
    fun theBalanceLoadsWithTheScreenAndPaysAPlanWithPoints() {
        logIn()
        val before = backend.user(user)!!.vipExpire
        // Gives the user five points more than plan 0 costs; for a 30 plan the balance becomes 35.
        backend.user(user)!!.points = plans[0]["amount"].asString.toBigDecimal() + java.math.BigDecimal(5)
        val (_, root) = backupRecharge()
        // toInt drops any fraction, matching the whole number the label shows.
        val points = backend.user(user)!!.points.toInt()
        assertEquals("${str(R.string.RemainingPoints)}: $points", root.findViewById<TextView>(R.id.tv_point).text.toString())
        row(root.findViewById(R.id.rv_recharge_list), 0)!!.performClick()
        root.findViewById<Switch>(R.id.switch_balance).isChecked = true
        // The balance covers the whole price, so nothing is left to pay.
        assertEquals("${str(R.string.PayNow)}(¥0.00)", root.findViewById<TextView>(R.id.tv_pay).text.toString())
        root.findViewById<View>(R.id.tv_pay).performClick()
        // Waits until the stored vpn_valid_period moves past the expiry from before the purchase.
        await { mmkv.decodeLong("vpn_valid_period") > before }
        assertEquals(str(R.string.PointCardSuccessful), toast())
        // Points drop by the plan amount, for example 35 − 30 = 5, and the single order records
        // payType 3.
        assertEquals(points - plans[0]["amount"].asString.toBigDecimal().toInt(), backend.user(user)!!.points.toInt())
        assertEquals(3, backend.orders(user).single().payType)
    }

    @Test
    fun backupPayNowOrdersThePlanAndOpensTheWebPayUrl() {
        logIn()
        val (act, root) = backupRecharge()
        row(root.findViewById(R.id.rv_recharge_list), 1)!!.performClick()
        val (orderNo, chooser) = payNow(user, root.findViewById(R.id.tv_pay))
        chooser.findViewById<View>(R.id.ivWechatPay).performClick()
        await { started(act)?.action == Intent.ACTION_VIEW }
        assertEquals("${backend.baseUrl}pay/$orderNo", started(act)!!.dataString)
        val order = backend.orders(user).single()
        assertEquals(plans[1]["days"].asInt, order.days)
        // Choosing WeChat pay is expected to record payType 2 on the order.
        assertEquals(2, order.payType)
        assertFalse(order.paid)
    }

    @Test
    fun webPayReturnStoresTheNewExpiryOnceTheOrderIsPaid() {
        logIn()
        val (act, root) = backupRecharge()
        val fragment = act.supportFragmentManager.findFragmentById(R.id.backupRecharge) as RechargeFragment
        row(root.findViewById(R.id.rv_recharge_list), 0)!!.performClick()
        val (orderNo, chooser) = payNow(user, root.findViewById(R.id.tv_pay))
        chooser.dismiss()
        // Calls goWebPay directly, then checks that it started BZYWebViewNormal for a result.
        fragment.goWebPay(act, "${backend.baseUrl}pay/$orderNo")
        val page = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(BZYWebViewNormal::class.java.name, page.component!!.className)
        assertTrue(backend.markPaid(orderNo))
        // Result code 2 from the web page is expected to make the fragment reload the user. The
        // stored vpn_valid_period must match the backend's vipExpire, and expired must be written
        // false, since its decode default is true.
        shadowOf(act).receiveResult(page, 2, null)
        await { toast() == str(R.string.upUser) && mmkv.decodeLong("vpn_valid_period") == backend.user(user)!!.vipExpire }
        assertFalse(mmkv.decodeBool("expired", true))
    }

    // ---- payment web views ----

    @Test
    fun webPayPageLoadsAndHandsPayAppLinksToTheSystem() {
        // These URL-handling checks never read the order, so order 1 does not need to exist.
        val url = "${backend.baseUrl}pay/1"
        val act = open(BZYWebViewNormal::class.java, "pay_type" to "2", "url" to url)
        val web = web(act)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Each app-scheme link must be consumed and passed on as an intent; take removes the
        // started intent so the next check sees a fresh one.
        for (link in listOf("weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp?id=2", "openapp.jdmobile://virtual?x=3")) {
            assertTrue(client(act).shouldOverrideUrlLoading(web, link))
            assertEquals(link, take(act)!!.dataString)
        }
        // The market link is consumed, but no activity is started for it.
        assertTrue(client(act).shouldOverrideUrlLoading(web, "market://details?id=x"))
        assertNull(take(act))
        val tenpay = "https://wx.tenpay.com/cgi-bin/pay?id=4"
        // The tenpay https page is loaded inside the view with a Referer header added, not handed
        // to the system.
        assertTrue(client(act).shouldOverrideUrlLoading(web, tenpay))
        assertEquals(tenpay, shadowOf(web).lastLoadedUrl)
        assertEquals("http://www.baidu.com", shadowOf(web).lastAdditionalHttpHeaders["Referer"])
        // Returning false lets the WebView load an ordinary backend page itself.
        assertFalse(client(act).shouldOverrideUrlLoading(web, "${backend.baseUrl}pay/5"))
    }

    @Test
    fun aLoadErrorSwitchesOnceToTheBackupHostsRechargePage() {
        logIn()
        // The same server under two spellings, with and without the trailing slash, gives
        // router_host two distinct entries, so a second host is available to switch to.
        val backup = backend.baseUrl.trimEnd('/')
        mmkv.encode("router_host", setOf(backend.baseUrl, backup))
        val url = "${backend.baseUrl}pay/1"
        val act = open(BZYWebViewNormal::class.java, "pay_type" to "2", "url" to url)
        // an image of the page failing to load keeps the page
        val image = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$url/logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // An error for a sub-resource with no error object must not change the loaded page.
        client(act).onReceivedError(web(act), image, null)
        assertEquals(url, shadowOf(web(act)).lastLoadedUrl)
        val error = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, url)
        // An SSL error on the main page is expected to switch the view to the backup host.
        client(act).onReceivedSslError(web(act), object : SslErrorHandler() {}, error)
        val page = shadowOf(web(act)).lastLoadedUrl
        assertTrue(page.startsWith("$backup/"))
        // the backup host serves this user's recharge page for the parameters the app put in
        assertTrue(URL(page).readText().contains(user))
        // A second SSL error must not switch again; the last loaded URL stays the same.
        client(act).onReceivedSslError(web(act), object : SslErrorHandler() {}, error)
        assertEquals(page, shadowOf(web(act)).lastLoadedUrl)
    }

    @Test
    fun webPayRecordLinkAndBack() {
        val act = open(BZYWebViewNormal::class.java, "pay_type" to "2", "url" to "${backend.baseUrl}pay/1")
        act.findViewById<View>(R.id.tvRechargeRecord).performClick()
        opened(act, ExpensesRecordActivity::class.java)
        act.findViewById<View>(R.id.aiBack).performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun wechatH5PayPollsTheOrderUntilItIsPaid() {
        val orderNo = unpaidOrder()
        val payUrl = "${backend.baseUrl}pay/$orderNo"
        // With pay_type "2", the activity is expected to load wx_pay_url directly.
        val act = open(BZYWebViewActivity::class.java, "pay_type" to "2", "wx_pay_url" to payUrl, "wx_pay_outTradeNo" to orderNo)
        assertEquals(payUrl, shadowOf(web(act)).lastLoadedUrl)
        val wx = "weixin://wap/pay?prepayid=$orderNo"
        assertTrue(client(act).shouldOverrideUrlLoading(web(act), wx))
        assertEquals(wx, started(act)!!.dataString)
        // While the order is unpaid, polling must keep the screen open. After markPaid, await
        // advances the looper clock so the next poll sees the paid order and finishes with
        // ALI_PAY_SUCCESS.
        settle(3000)
        assertFalse(act.isFinishing)
        assertTrue(backend.markPaid(orderNo))
        await { act.isFinishing }
        assertEquals(BZYWebViewActivity.ALI_PAY_SUCCESS, shadowOf(act).resultCode)
    }

    @Test
    fun forwardedWechatPayEndsUnpaidAfterItsRetriesOnceEvenIfItsLinkComesTwice() {
        val orderNo = unpaidOrder()
        // pay_type "10" selects the forwarded WeChat path on the same activity.
        val intent = Intent(app, BZYWebViewActivity::class.java).putExtra("pay_type", "10")
            .putExtra("wx_pay_url", "${backend.baseUrl}pay/$orderNo").putExtra("wx_pay_outTradeNo", orderNo)
        val page = Robolectric.buildActivity(BZYWebViewActivity::class.java, intent).setup()
        val act = page.get()
        val wx = "weixin://wap/pay?prepayid=$orderNo"
        // The same link comes twice, yet the failure must be reported only once.
        repeat(2) { assertTrue(client(act).shouldOverrideUrlLoading(web(act), wx)) }
        // back from WeChat without paying
        page.pause().resume()
        await { act.isFinishing }
        settle(500)
        assertEquals(1, toasts("支付失败！"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun alipayH5PageStaysInTheViewUnlessAlipayTakesItAndAnswers() {
        val page = "${backend.baseUrl}pay/1"
        val act = open(BZYWebViewActivity::class.java, "pay_type" to "1")
        assertTrue(shadowOf(web(act)).lastLoadedUrl.let { it.startsWith("file://") && it.endsWith("/alipay.html") })
        // An ordinary http page is consumed and loaded inside the view, and the activity stays
        // open.
        assertTrue(client(act).shouldOverrideUrlLoading(web(act), page))
        assertEquals(page, shadowOf(web(act)).lastLoadedUrl)
        assertFalse(act.isFinishing)

        // With the PayTask hook set to "6001", the h5 URL is expected to end the activity with
        // RESULT_CANCELED; with "9000", it ends with ALI_PAY_SUCCESS.
        PayTask.h5ResultCode = "6001"
        client(act).shouldOverrideUrlLoading(web(act), "$page?h5")
        await { act.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).resultCode)

        PayTask.h5ResultCode = "9000"
        // A fresh activity is needed because the first one has already finished.
        val paid = open(BZYWebViewActivity::class.java, "pay_type" to "1")
        client(paid).shouldOverrideUrlLoading(web(paid), "$page?h5")
        await { paid.isFinishing }
        assertEquals(BZYWebViewActivity.ALI_PAY_SUCCESS, shadowOf(paid).resultCode)
    }

    @Test
    fun otherWebPayCopiesTheAccountAndAnswers1001WhenAlipayPays() {
        logIn()
        val url = "${backend.baseUrl}pay/1"
        val act = open(BZYWebViewOther::class.java, "payUrl" to url)
        assertEquals(url, shadowOf(web(act)).lastLoadedUrl)
        // The account is copied as the user name plus the "@account.example" suffix, and the tip
        // text must contain the same value.
        assertEquals("$user@account.example", clip())
        assertTrue(text(act, R.id.tv_username_tip).contains("$user@account.example"))
        // The alipays link is consumed, but the view keeps the pay page loaded.
        assertTrue(client(act).shouldOverrideUrlLoading(web(act), "alipays://platformapi/startapp"))
        assertEquals(url, shadowOf(web(act)).lastLoadedUrl)
        PayTask.h5ResultCode = "9000"
        client(act).shouldOverrideUrlLoading(web(act), "$url?h5")
        await { act.isFinishing }
        // An answered Alipay payment finishes this activity with result code 1001.
        assertEquals(1001, shadowOf(act).resultCode)
    }

    @Test
    fun biLaiWebPayHandsJdLinksToTheSystemAndAnswers996() {
        logIn()
        // Passing needShowTip as a Boolean false hides the tip card.
        val act = open(BZYWebViewOtherBiLai::class.java, "payUrl" to "${backend.baseUrl}pay/1", "needShowTip" to false)
        assertEquals(View.GONE, act.findViewById<View>(R.id.card_tip).visibility)
        val jd = "openapp.jdmobile://virtual?params=1"
        assertTrue(client(act).shouldOverrideUrlLoading(web(act), jd))
        assertEquals(jd, started(act)!!.dataString)
        PayTask.h5ResultCode = "9000"
        client(act).shouldOverrideUrlLoading(web(act), "${backend.baseUrl}pay/1?h5")
        await { act.isFinishing }
        // A forced "9000" Alipay answer finishes this activity with result code 996.
        assertEquals(996, shadowOf(act).resultCode)
    }
}
