/*
 * Wraps every subclass layout in a shared shell whose title bar and back button can be revealed,
 * and locks the screen to portrait. Activity start and stop, plus remote broadcast callbacks
 * received between onStart and onStop, are turned into Event values queued on an unbounded channel
 * for subclasses to read. HTTP status LiveData from a view model is routed to overridable loading,
 * success and failure hooks. One lazily created loading dialog is reused across showLoading and
 * hideLoading calls, and coroutines in the activity's main scope are cancelled on destroy.
 */
package com.galdalio.clash.base

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.remote.Broadcasts
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

/**
 * 不带title 的通用activity
 */
open class BaseNotTitleActivity : AppCompatActivity(), CoroutineScope by MainScope(), Broadcasts.Observer {
    /**
     * Assigned only in setContentView, so reading it before a layout is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleBar: RelativeLayout
    lateinit var backIv: ImageView
    var baseLoading: RxDialogShapeLoading? = null

    enum class Event {
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed,
    }

    /**
     * Unlimited capacity means trySend from callbacks never fails for lack of room; events pile up
     * until something receives them.
     */
    protected val events = Channel<Event>(Channel.UNLIMITED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this)
            .init()
    }

    override fun setContentView(layoutResID: Int) {
        // The shell is inflated first, then the subclass layout is added to fl_container filling
        // it, and only then is the shell made the content view.
        val inflate = View.inflate(this, R.layout.activity_base_nottitle, null)
        titleBar = inflate.findViewById(R.id.rl_title_bar)
        backIv = inflate.findViewById(R.id.iv_back)
        val fl = inflate.findViewById<FrameLayout>(R.id.fl_container)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val childRootView = View.inflate(this, layoutResID, null)
        fl.addView(childRootView, params)
        super.setContentView(inflate)
    }

    @CallSuper
    override fun onStart() {
        super.onStart()
        // Registration is paired with removal in onStop, so broadcast callbacks only arrive while
        // the activity is started.
        Remote.broadcasts.addObserver(this)
        events.trySend(Event.ActivityStart)
    }

    @CallSuper
    override fun onStop() {
        super.onStop()
        Remote.broadcasts.removeObserver(this)
        events.trySend(Event.ActivityStop)
    }


    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope, ending coroutines launched from this activity.
        cancel()
    }

    /**
     * 显示返回按钮头部
     */
    fun showBack() {
        // Depends on setContentView having run, because titleBar and backIv are set there.
        titleBar.visibility = View.VISIBLE
        backIv.setOnClickListener {
            Log.d("backIV")
            onBackPressed()
        }
    }

    open fun observe(activity: BaseNotTitleActivity, viewMode: BaseViewMode) {
        // The observer is bound to the given activity's lifecycle and calls that activity's hooks,
        // chosen by the HttpStatus subtype.
        viewMode.statusData.observe(activity, Observer<HttpStatus> { httpStatus ->
            when (httpStatus) {
                is HttpStatus.Loading -> {
                    activity.httpLoading(httpStatus)
                }

                is HttpStatus.Success -> {
                    activity.httpSuccess(httpStatus)
                }

                is HttpStatus.Failure -> {
                    activity.httpFailure(httpStatus)
                }
            }
        })
    }

    /**
     * 通用的网络请求状态回调，子类按需重写
     */
    open fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    open fun httpSuccess(httpStatus: HttpStatus.Success) {

    }

    open fun httpFailure(httpStatus: HttpStatus.Failure) {

    }

    /**
     * 点击空白处隐藏键盘,放入baseactivity
     */
    open fun setupUI(view: View) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // Returning false leaves the touch unconsumed, so views keep their normal handling;
            // any touch listener set earlier on the view is replaced.
            view.setOnTouchListener { v, event ->
                hideSoftKeyboard(this@BaseNotTitleActivity)
                false
            }
        }

        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            // Recurses through the whole tree, so every non-EditText descendant hides the keyboard
            // on touch.
            for (i in 0 until view.getChildCount()) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    /**
     * 隐藏键盘
     */
    open fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Nothing is hidden when no view has focus, since the window token comes from the focused
        // view.
        if (activity.currentFocus != null)
            inputMethodManager.hideSoftInputFromWindow(
                activity.currentFocus!!.windowToken,
                0
            )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    /**
     * The uuid and reason are dropped; only the event kind reaches the channel.
     */
    override fun onProfileUpdateCompleted(uuid: UUID) {
        events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(uuid: UUID, reason: String?) {
        events.trySend(Event.ProfileUpdateFailed)
    }

    override fun onProfileLoaded() {
        events.trySend(Event.ProfileLoaded)
    }

    override fun onServiceRecreated() {
        events.trySend(Event.ServiceRecreated)
    }

    override fun onStarted() {
        events.trySend(Event.ClashStart)
    }

    override fun onStopped(cause: String?) {
        events.trySend(Event.ClashStop)
    }



    fun showLoading(str: String, context: Context) {
        var loadStr = str
        // An empty message falls back to the default loading text.
        if (TextUtils.isEmpty(str)) {
            loadStr = "进行中..."
        }
        // Created once with the context of the first call; later calls reuse it even if a
        // different context is passed.
        if (baseLoading == null) {
            baseLoading = RxDialogShapeLoading(context)
        }
        baseLoading?.setMessage(loadStr)
        // Repeated calls while showing only update the message.
        if (baseLoading != null && !baseLoading!!.isShowing) {
            baseLoading?.show()
        }
    }

    fun hideLoading() {
        // The dialog is cancelled but kept, so the next showLoading reuses it.
        if (baseLoading != null && baseLoading!!.isShowing) {
            baseLoading?.cancel()
        }
    }
}
