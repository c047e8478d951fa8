/*
 * Shows a pull-to-refresh, paged list of activities and routes each tapped item to a bind-account
 * dialog, the recharge screen or a dialog that opens its link. Pages are requested through
 * ActivityAtyVM using the shared mPageInfo cursor, and results come back through the httpLoading,
 * httpSuccess and httpFailure overrides, which act only on GetActivity requests. refresh() resets
 * the cursor and calls loadMore(), and a successful non-empty response advances the cursor.
 * Load-more stays disabled from a refresh until a success arrives, so scrolling cannot start a
 * second request on top of the first-page load.
 */
package com.galdalio.clash.act

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.MemberRechargeActivity.PageInfo
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.listener.MyAdapterListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.Activity_
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.GetActivityAdapter
import com.galdalio.clash.view.dialog.ActivityLinkDialog
import com.galdalio.clash.view.dialog.DialogBandChoose

class ActivityActivity : BaseActivity() {
    private lateinit var activityAtyVM: ActivityAtyVM

    private lateinit var activityRv: RecyclerView
    private lateinit var getActivityAdapter: GetActivityAdapter
    private lateinit var aiBack: AppCompatImageView
    private lateinit var swipeLayout: SwipeRefreshLayout
    /**
     * Paging cursor shared by refresh, loadMore and the response handlers; isFirstPage() is read
     * before nextPage() is called, so a response is judged against the page it requested.
     */
    private val mPageInfo = PageInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_activity)
        activityAtyVM = ViewModelProvider(this)[ActivityAtyVM::class.java]
        // The steps run in this order because initAdapter uses activityRv from initView, and
        // initLoadMore uses the adapter that initAdapter creates; otherwise the lateinit fields
        // would throw.
        observe(this, activityAtyVM)
        initView()
        initAdapter()
        initRefreshLayout()
        initLoadMore()
    }

    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener {
            finish()
        }
        swipeLayout = findViewById(R.id.swipeLayout)
        activityRv = findViewById(R.id.rv_expenses_record)

        //创建默认的线性LayoutManager
        activityRv.layoutManager = LinearLayoutManager(this)
    }

    private fun initAdapter() {
        getActivityAdapter = GetActivityAdapter(R.layout.get_activity_item_layout, object : MyAdapterListener {
            override fun onMyItemChildClickListener(itemBean: Activity_) {
                // Branches are tested in order, so a link containing both "BindAccount" and
                // "weekcharge" opens the bind dialog.
                when {
                    itemBean.redirectLink.contains("BindAccount") -> {
                        showBindAccDialog(itemBean)
                    }
                    itemBean.redirectLink.contains("weekcharge")-> {
                        val intent = Intent(CommonUtils.getApp(), MemberRechargeActivity::class.java)
                        startActivity(intent)
                    }
                    else -> {
                        showActDialog(itemBean)
                    }
                }
            }

        })

        getActivityAdapter.animationEnable = true
        activityRv.adapter = getActivityAdapter
    }

    private fun showActDialog(bean: Activity_){
        val kv = MMKV.defaultMMKV()
        // A missing key gives an empty command, and the dialog then shows only the LeadMembers
        // prefix.
        val userCommand = kv.decodeString("userCommand", "")!!
        val commandString = resources.getString(R.string.LeadMembers) + userCommand
        // The command is copied, with a toast, as soon as the dialog is requested, before the user
        // presses either button.
        copyToClipboard(commandString)
        val materialDialog = MaterialDialog(this).apply {
            // Not cancelable, so only the two buttons close the dialog.
            cancelable(false)
            cornerRadius(res = R.dimen.dp_10)
            // layout, no view, not scrollable, no vertical padding, no horizontal padding
            customView(R.layout.act_dialog_layout, null, false, true, false)
            getCustomView().let {
                it.findViewById<TextView>(R.id.tv_pay_finish)
                    .setOnClickListener  {
                        // Opens the link first, then dismisses the dialog; goLink reports failure
                        // itself, so the dialog closes either way.
                        goLink(bean.redirectLink)
                        this.dismiss()
                    }
                it.findViewById<TextView>(R.id.tv_pay_cancle)
                    .setOnClickListener {
                        this.dismiss()
                    }
                it.findViewById<TextView>(R.id.act_dia_title).text = bean.title
                it.findViewById<TextView>(R.id.tv_act_info).text = bean.content
                it.findViewById<TextView>(R.id.tv_act_tz).text = resources.getString(R.string.JumpLink) +  bean.redirectLink
                val tv_act_com = it.findViewById<TextView>(R.id.tv_act_com)
                val title = resources.getString(R.string.command)
                val action = resources.getString(R.string.copySend)
                // Shown text is title + (LeadMembers + userCommand) + action, the same command
                // string that was copied.
                tv_act_com.text = "$title$commandString$action"
            }

        }
        materialDialog.show()
    }

    private fun showBindAccDialog(bean: Activity_){
        val kv = MMKV.defaultMMKV()
        val account = kv.decodeString("remember_username", "")!!
        // The bind dialog appears only when the remembered username is neither an email nor a
        // phone number; otherwise only a toast is shown.
        if (!Utils.isEmail(account) && !Utils.isPhoneNumber(account)) {
            val dialog = ActivityLinkDialog(this)
            dialog.showDialog(bean, "",2)
            dialog.setOnDialogClickListener(object :
                ActivityLinkDialog.ActivityLinkListener{
                override fun onGORechargeClickListener() {
                    val intent = Intent(CommonUtils.getApp(), MemberRechargeActivity::class.java)
                    startActivity(intent)
                    dialog.dismiss()
                }

                override fun onBingClickListener() {
                    showBingDialogChoose()
                }

                override fun onCancelClickListener() {
                    dialog.dismiss()
                }

                override fun onFinishClickListener(bean: Activity_) {
                }

            })
        }else{
            RxToast.info(resources.getString(R.string.bindingAgi))
        }
    }


    private fun goLink(url: String){
        // Uri.parse does not validate the URL; an unusable link shows up as
        // ActivityNotFoundException when no app accepts the VIEW intent.
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            RxToast.error(resources.getString(R.string.getActivityError))
        }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
        RxToast.info(resources.getString(R.string.commandCopySend))
    }

    private fun initRefreshLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(0x2f, 0xdf, 0xbd))
        swipeLayout.setOnRefreshListener { refresh() }
    }

    private fun initLoadMore() {
        getActivityAdapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        // With isEnableLoadMoreIfNotFullPage false, a first page that does not fill the screen
        // triggers no automatic load-more.
        getActivityAdapter.loadMoreModule.isAutoLoadMore = true //自动加载
        getActivityAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from the recharge or bind screens reloads the list
        // from the first page.
        refresh()
    }

    private fun refresh() {
        // Disabled until httpSuccess re-enables it, so a scroll during the refresh cannot request
        // a later page with the cursor just reset.
        getActivityAdapter.loadMoreModule.isEnableLoadMore = false
        mPageInfo.reset()
        loadMore()
    }

    private fun loadMore() {
        activityAtyVM.getActivity(mPageInfo)
    }

    private fun showBingDialogChoose(){
        val dialogBandChoose = DialogBandChoose(this)
        dialogBandChoose.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener{
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
            }

        })
        dialogBandChoose.show()
    }



    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        if (httpStatus.reqType === HttpReqType.GetActivity) {
            // The swipe spinner is tied to first-page loads only; later pages rely on the
            // adapter's load-more footer.
            if (mPageInfo.isFirstPage()) {
                swipeLayout.isRefreshing = true
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType === HttpReqType.GetActivity) {
            if (mPageInfo.isFirstPage()) {
                swipeLayout.isRefreshing = false
            }
            // Re-enabled for every GetActivity success, including non-200 codes, ending the lock
            // set by refresh().
            getActivityAdapter.loadMoreModule.isEnableLoadMore = true
            val rsp = httpStatus.rsp
            if (rsp is GetActivityRsp) {
                if (rsp.code == 200) {
                    if (rsp.data != null) {
                        val listBeans = rsp.data.data?.list
                        if (listBeans != null && listBeans.isNotEmpty()) {
                            // This branch is read before nextPage(), so the first page replaces
                            // the list and later pages append.
                            if (mPageInfo.isFirstPage()) {
                                getActivityAdapter.setList(listBeans)
                            } else {
                                getActivityAdapter.addData(listBeans)
                            }
                            mPageInfo.nextPage()
                            // A page with fewer than five items counts as the last: 3 items calls
                            // loadMoreEnd, while 5 calls loadMoreComplete and allows another
                            // request.
                            if (listBeans.size < 5) {
                                getActivityAdapter.loadMoreModule.loadMoreEnd(false)
                            } else {
                                getActivityAdapter.loadMoreModule.loadMoreComplete()
                            }
                        } else {
                            // An empty first page clears any old rows. An empty later page keeps
                            // them, and both cases stop further loading.
                            if (mPageInfo.isFirstPage()) getActivityAdapter.setList(null)
                            getActivityAdapter.loadMoreModule.loadMoreEnd(false)
                        }
                    } else {
                        // The cursor is not advanced here, so the next load-more requests the same
                        // page again.
                        getActivityAdapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // Server-side errors show the code and message joined without a separator, and
                    // mark the footer as failed so the user can retry.
                    RxToast.error("${rsp.code}${rsp.message}")
                    getActivityAdapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType === HttpReqType.GetActivity) {
            if (mPageInfo.isFirstPage()) {
                // Network failures leave the cursor unchanged, so a retry repeats the same page.
                swipeLayout.isRefreshing = false
            }
            RxToast.error(resources.getString(R.string.getActivityError))
            getActivityAdapter.loadMoreModule.loadMoreFail()
        }
    }

    companion object
}
