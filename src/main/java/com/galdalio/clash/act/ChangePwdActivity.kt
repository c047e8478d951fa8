/*
 * Lets the user change their password. Each resume wires up the two password fields, their
 * show/hide checkboxes and the submit button. A press checks the inputs locally, then asks
 * ChangePwdViewModel to send the change with the username stored in MMKV. It observes the view
 * model's statusData to drive a loading dialog and the toasts. When the server returns code 1000,
 * the remembered password is removed from MMKV.
 */
package com.galdalio.clash.act

import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseNotTitleActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalRspChangePsw
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class ChangePwdActivity : BaseNotTitleActivity() {
    /**
     * Created on the first Loading status and reused by later presses; cancelled on Failure or
     * Success.
     */
    var rxDialogShapeLoading: RxDialogShapeLoading?=null
    private var aiBack: AppCompatImageView?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        val content = findViewById<ViewGroup>(android.R.id.content)
        // setupUI receives the root of the inflated layout, which is the first child of the
        // android.R.id.content frame.
        setupUI(content.getChildAt(0))

        initView()
    }

    private fun initView() {

        aiBack=findViewById(R.id.aiBack)
        aiBack!!.setOnClickListener { finish() }
    }

    /**
     * Views and listeners are looked up and set again on every resume, so returning to the
     * activity replaces the earlier listeners.
     */
    override fun onResume() {
        super.onResume()
        var etOriginalPassword :EditText = findViewById(R.id.et_original_password)
        var tvOriginalPasswordError :TextView = findViewById(R.id.tv_original_password_error)
        var etNewPassword :EditText =  findViewById(R.id.et_new_password)
        var tvNewPasswordError : TextView = findViewById(R.id.tv_new_password_error)
        var tvChange:TextView= findViewById(R.id.tv_change)


        val cbOriginalPasswordHide:CheckBox = findViewById(R.id.cb_original_password_hide)
        cbOriginalPasswordHide.setOnCheckedChangeListener(PasswordVisibilityListener(etOriginalPassword))

        val cbNewPasswordHide:CheckBox = findViewById(R.id.cb_new_password_hide)
        cbNewPasswordHide.setOnCheckedChangeListener(PasswordVisibilityListener(etNewPassword))

        // ViewModelProvider returns the same ChangePwdViewModel for this activity on every resume,
        // so all presses share one statusData.
        val viewModel=ViewModelProvider(this).get(ChangePwdViewModel::class.java)

        tvChange.setOnClickListener { submitPasswordChange(etOriginalPassword, tvOriginalPasswordError, this,etNewPassword,
            tvNewPasswordError,viewModel,it) }
    }

    /**
     * 验证密码 发起修改密码请求过程
     */
    private fun submitPasswordChange(
        etOriginalPassword: EditText,
        tvOriginalPasswordError: TextView,
        activity: ChangePwdActivity,
        etNewPassword: EditText,
        tvNewPasswordError: TextView,
        viewModel: ChangePwdViewModel,
        it: View?
    ) {
        // Both fields are trimmed before the checks, so a field holding only spaces counts as
        // blank.
        var password = etOriginalPassword.text.toString().trim()

        if (password.isBlank()) {
            //设置错误提示
            tvOriginalPasswordError.visibility = View.VISIBLE
            tvOriginalPasswordError.text = getString(R.string.please_input_original_password)
            //设置焦点
            getFocusAndShowSoftInput(etOriginalPassword)
        } else {

            var newPassword = etNewPassword.text.toString().trim()
            if (newPassword.isBlank()) {
                //设置错误提示
                tvNewPasswordError.visibility = View.VISIBLE
                tvNewPasswordError.text = getString(R.string.please_input_new_password)
                //设置焦点
                getFocusAndShowSoftInput(etNewPassword)
            } else {
                // Checks run in this order: original blank, new blank, same as original, shorter
                // than 6. For example, original "abc123" with new " abc12 " trims to "abc12",
                // which is 5 characters and gets the length error.
                if (newPassword==password){
                    RxToast.error(resources.getString(R.string.PasswordSame))
                }else{
                    if (newPassword.length<6){
                        RxToast.error(resources.getString(R.string.PasswordLength))
                    }else{
                        // A missing username key falls back to an empty string, which is then sent
                        // as the username.
                        var username = MMKV.defaultMMKV().let { mmkv ->
                            mmkv.decodeString("remember_username", "")
                        }


                        // The observer of an earlier press is removed before this request starts,
                        // so each status is handled once.
                        viewModel.statusData.removeObservers(activity)
                        // Arguments go in the order username, new password, original password.
                        viewModel.changePwd(username!!,newPassword,password)
                        viewModel.statusData.observe(activity){ httpStatus ->
                            if (httpStatus is HttpStatus.Loading) {
                                //显示提交中

                                if (rxDialogShapeLoading == null) {
                                    rxDialogShapeLoading = RxDialogShapeLoading(activity)
                                }

                                // The text is set again on each Loading status, including when the
                                // dialog is being reused.
                                rxDialogShapeLoading!!.setLoadingText(activity.resources.getString(R.string.submitIng))

                                // Checking isShowing keeps repeated Loading statuses from calling
                                // show on a dialog that is already visible.
                                if (!rxDialogShapeLoading!!.isShowing) {
                                    rxDialogShapeLoading!!.show()
                                }
                            } else if (httpStatus is HttpStatus.Failure) {
                                //修改密码失败
                                rxDialogShapeLoading?.cancel()


                                Logger.d("修改密码异常:" + httpStatus.msg )

                                RxToast.error(resources.getString(R.string.AbnormalPasswordModification))
                            }  else if (httpStatus is HttpStatus.Success ) {
                                //请求成功，检查返回结果
                                rxDialogShapeLoading?.cancel()
                                // Only CHANGE_PWD successes are examined. A success of any other
                                // request type only closes the dialog.
                                if (httpStatus.reqType==HttpReqType.CHANGE_PWD) {
                                    val rsp = httpStatus.rsp as NormalRspChangePsw
                                    // A code of 1000 means success. A null code or any other value
                                    // shows the failure toast with the server's message appended.
                                    if (rsp.code != null && rsp.code ==1000) {
                                        RxToast.success(resources.getString(R.string.PasswordChangedSuccessfully))
                                        //把本地记住密码 清除掉
                                        MMKV.defaultMMKV().removeValueForKey("remember_password")

                                    }else{
                                        RxToast.error(resources.getString(R.string.PasswordModificationFailed) + rsp.message)


                                    }
                                }

                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 获取焦点 并显示输入法
     * @param editText EditText
     * @return Unit
     */
    private fun getFocusAndShowSoftInput(editText: EditText) {
        // Focus is moved to the field first so the keyboard that appears types into it.
        editText.requestFocus()
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }


    /**
     * 密码明文/密文 切换
     * @property mEditText EditText
     * @constructor
     */
    private inner class PasswordVisibilityListener(editText: EditText) : CompoundButton.OnCheckedChangeListener {
        val mEditText: EditText = editText

        /**
         * Nothing is applied until the first change, so the starting look of the field comes from
         * the layout.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            //EditText带小圆点的密码，显示出明文
            if (isChecked) {
                mEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                mEditText.transformationMethod = PasswordTransformationMethodBigDot()
            }
        }
    }
}
