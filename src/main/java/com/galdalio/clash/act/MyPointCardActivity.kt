/*
 * Shows the user's point-card balance and lets them redeem a card code. onCreate sets up the
 * views, passes the view model to observe, then asks for the balance. The recharge button checks
 * the typed code before the view model sends it. The three http callbacks branch on the request
 * type. Loading shows a single shared dialog with a message for each type, while success and
 * failure close it. A successful recharge clears the input and asks for the balance again, so the
 * shown figure updates.
 */
package com.galdalio.clash.act

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.orhanobut.logger.Logger
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalMessageRsp
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class MyPointCardActivity : BaseActivity() {
    private lateinit var pointCardVM: MyPointCardVM
    /**
     * Created on first use and then reused for both request types; only its message changes
     * between them.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private lateinit var pointCardIdEt: EditText
    private lateinit var pointCardRechargeTv: TextView
    private lateinit var pointCardBalanceTv: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_activity_pointcard)
        showTitleBar("我的点卡")
        pointCardVM = ViewModelProvider(this).get(MyPointCardVM::class.java)
        observe(this, pointCardVM)

        initView()
        // The balance is queried each time the activity is created; the answer arrives in
        // httpSuccess under GET_POINTCARD_SURPLUS.
        pointCardVM.getPointCardSurplus()
    }

    private fun initView(){
        pointCardIdEt = findViewById(R.id.et_point_card_id)
        pointCardRechargeTv = findViewById(R.id.tv_point_card_recharge)
        pointCardBalanceTv = findViewById(R.id.tv_point_card_balance)

        pointCardRechargeTv.setOnClickListener { rechargePointCard() }
    }

    private fun rechargePointCard(){
        // Clicks are only possible after initView has assigned this field, so the guard passes
        // whenever the button is tapped.
        if (this::pointCardIdEt.isInitialized) {
            //16位数字和字母组合
            val pointCardId=pointCardIdEt.text.toString().trim()
            if (pointCardId.isEmpty()){
                RxToast.warning("请输入点卡卡号")
                return
            }
            // Exactly 16 ASCII letters or digits. For example, "AB12cd34EF56gh78" passes, but a
            // 15-character code or one with a hyphen is rejected; surrounding spaces were already
            // trimmed.
            val pattern="^[a-z0-9A-Z]{16}\$"
            val regex= Regex(pattern)
            if (!regex.matches(pointCardId)){
                RxToast.warning("您输入点卡卡号有误，请查证后输入！")
                return
            }
            pointCardVM.rechargePointCard(pointCardId)
        }

    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        // Only these two request types get a dialog; loading events of any other type are ignored.
        if (httpStatus.reqType==HttpReqType.POINT_CARD_RECHARGE){
            if ( rxDialogShapeLoading == null) {
                rxDialogShapeLoading = RxDialogShapeLoading(this)
                rxDialogShapeLoading?.setMessage("正在充值，请稍后...")
            } else {
                rxDialogShapeLoading!!.setMessage("正在充值，请稍后...")
            }
            // A second loading event while the dialog is open only updates its text instead of
            // showing it again.
            if (!rxDialogShapeLoading!!.isShowing) {
                rxDialogShapeLoading?.show()
            }
        }else if (httpStatus.reqType==HttpReqType.GET_POINTCARD_SURPLUS){
            if ( rxDialogShapeLoading == null) {
                rxDialogShapeLoading = RxDialogShapeLoading(this)
                rxDialogShapeLoading?.setMessage("正在查询点卡余额，请稍后...")
            } else {
                rxDialogShapeLoading!!.setMessage("正在查询点卡余额，请稍后...")
            }
            if (!rxDialogShapeLoading!!.isShowing) {
                rxDialogShapeLoading?.show()
            }
        }

    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType==HttpReqType.POINT_CARD_RECHARGE){
            rxDialogShapeLoading?.cancel()
            val rsp=httpStatus.rsp
            if (rsp is NormalMessageRsp){
                // Only code "1000" counts as success; any other code is shown to the user followed
                // by the server's message.
                if (rsp.code =="1000"){
                    RxToast.info("点卡充值成功！")
                    pointCardIdEt.text.clear()
                    // The balance is fetched again so the label reflects the recharge.
                    pointCardVM.getPointCardSurplus()
                }else{
                    RxToast.error(rsp.code+rsp.message)
                }
            }
        }else if (httpStatus.reqType==HttpReqType.GET_POINTCARD_SURPLUS){
            rxDialogShapeLoading?.cancel()
            val rsp=httpStatus.rsp
            // A response of any other type is dropped silently after the dialog has already been
            // closed.
            if (rsp is NormalRsp){
                if (rsp.code =="1000"){
                    // From API 24, fromHtml needs a mode flag; older versions use the one-argument
                    // form. Any markup in rsp.data is rendered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        pointCardBalanceTv.text=Html.fromHtml("剩余点数：${rsp.data}",Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        pointCardBalanceTv.text=Html.fromHtml("剩余点数：${rsp.data}")
                    }
                }else{
                    RxToast.error(rsp.code+rsp.message)
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType==HttpReqType.POINT_CARD_RECHARGE){
            // The detailed message is only logged; the user sees a generic error.
            rxDialogShapeLoading?.cancel()
            Logger.d("点卡充值异常:${httpStatus.msg}")
            RxToast.error("点卡充值异常")
        }else if (httpStatus.reqType==HttpReqType.GET_POINTCARD_SURPLUS){
            rxDialogShapeLoading?.cancel()
            Logger.d("查询点卡余额异常:${httpStatus.msg}")
            RxToast.error("查询点卡余额异常")
        }
    }
}
