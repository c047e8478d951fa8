/*
 * Base activity that wraps each screen's layout in a shared title bar, turns lifecycle and remote
 * broadcast callbacks into values on one event channel, sends HTTP status changes from a view
 * model to overridable hooks, and offers helpers for hiding the keyboard, a loading dialog and
 * switching the API host stored in MMKV. Subclasses must call setContentView(Int) before using the
 * title-bar helpers, because that call assigns the lateinit view fields. Coroutines launched in
 * this scope are cancelled in onDestroy.
 */
package com.galdalio.clash.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.store.ServiceStore
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.remote.Broadcasts
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.util.UiStore
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

/**
 * The CoroutineScope is delegated to MainScope, so coroutines launched here run on the main thread
 * until onDestroy cancels them. The activity is a broadcast observer only between onStart and
 * onStop.
 */
open class BaseActivity : AppCompatActivity() , CoroutineScope by MainScope(), Broadcasts.Observer {
    /**
     * This field and the other three views are assigned only in setContentView(Int); reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var titleBar: RelativeLayout
    lateinit var backIv: ImageView
    // Renamed getter so it does not clash with Activity.getTitle()
    @get:JvmName("getTitle_2")
    lateinit var title: TextView
    lateinit var moreTv: TextView

    /**
     * ActivityStart and ActivityStop come from the lifecycle methods, and every other value comes
     * from one broadcast callback below.
     */
    enum class Event {
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed
    }

    /**
     * Each case carries only the data its request needs: an index for Reload and UrlTest, an index
     * plus a name for Select, and a nullable mode for PatchMode.
     */
    sealed class RequestTunnel {
        data class Reload(val index: Int) : RequestTunnel()
        object ReloadAll : RequestTunnel()
        object ReLaunch : RequestTunnel()
        data class UrlTest(val index: Int) : RequestTunnel()
        data class Select(val index: Int, val name: String) : RequestTunnel()
        data class PatchMode(val mode: TunnelState.Mode?) : RequestTunnel()
    }

    val uiStore by lazy { UiStore(this) }
    val serStore by lazy { ServiceStore(this) }
    /**
     * With UNLIMITED capacity, trySend never fails for lack of space, so the callbacks below never
     * block and never drop events while the channel is open.
     */
    protected val events = Channel<Event>(Channel.UNLIMITED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        StatusBarUtils.with(this).init()
    }

    override fun setContentView(layoutResID: Int) {
        // Inflates the shared activity_base layout and caches its title-bar views, then inflates
        // the caller's layout into fl_container so it fills the container. Only this overload does
        // the wrapping; setContentView(View) leaves the fields unassigned.
        val contentView = View.inflate(this , R.layout.activity_base , null)
        titleBar = contentView.findViewById(R.id.rl_title_bar)
        backIv = contentView.findViewById(R.id.iv_back)
        title = contentView.findViewById(R.id.tv_title)
        moreTv = contentView.findViewById(R.id.tv_more)
        val layout = contentView.findViewById<FrameLayout>(R.id.fl_container)
        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )
        layout.addView(View.inflate(this , layoutResID , null) , layoutParams)
        super.setContentView(contentView)

    }

    override fun onStart() {
        super.onStart()
        // Adding the observer here and removing it in onStop keeps the calls paired, so broadcast
        // events arrive only while the activity is started.
        Remote.broadcasts.addObserver(this)
        events.trySend(Event.ActivityStart)
    }

    override fun onStop() {
        super.onStop()
        Remote.broadcasts.removeObserver(this)
        events.trySend(Event.ActivityStop)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope job, which stops every coroutine still running in this activity's
        // scope.
        cancel()
    }

    fun showTitleBar(titleText:String ){
        titleBar.visibility = View.VISIBLE
        title.text = titleText
        //左侧图标可以自己定义
        backIv.setOnClickListener { onBackPressed() }
    }
    fun showTitleBar(titleText:String, intent: Intent){
        titleBar.visibility = View.VISIBLE
        title.text =  titleText
        backIv.setOnClickListener {onBackPressed() }
    }

    /**
     * Shows the right-hand text and sets its click listener; updateMoreBar below changes only the
     * text and keeps the existing listener.
     */
    fun setMoreBar(moreInfo: String, listener: View.OnClickListener){
        moreTv.visibility= View.VISIBLE
        moreTv.text= moreInfo
        moreTv.setOnClickListener(listener)
    }

    fun updateMoreBar( moreInfo: String){
        moreTv.text= moreInfo
    }


    /**
     * These hooks are empty by default; subclasses override the ones they need, and observe calls
     * them.
     */
    open fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    open fun httpSuccess(httpStatus: HttpStatus.Success) {

    }

    open fun httpFailure(httpStatus: HttpStatus.Failure) {

    }
    /**
     * Passes the activity as the lifecycle owner. Each status is sent to the hook for its subtype,
     * and any other status value is ignored.
     */
    open fun observe(activity: BaseActivity, viewMode: BaseViewMode) {
        viewMode.statusData.observe(activity) { status ->
            if (status is HttpStatus.Loading)
                activity.httpLoading(status)
            else if (status is HttpStatus.Success) {
                activity.httpSuccess(status)
            } else if (status is HttpStatus.Failure) {
                activity.httpFailure(status)
            }
        }
    }

    /**
     * Set up the UI for hiding the keyboard if the user touches anywhere else.
     *
     *
     * 如果用户点击了其他地方，设置UI以隐藏键盘。
     */
    open fun setupUI(view: View) {
        // EditTexts get no listener, so tapping a field can still open the keyboard. The listener
        // returns false, so the touch is not consumed and normal click handling still runs.
        if (view !is EditText) {
            view.setOnTouchListener { v, event ->
                hideSoftKeyboard(this@BaseActivity)
                false
            }
        }
        //If a layout container, iterate over children
        if (view is ViewGroup) {
            // Walks the tree depth-first, so every descendant of the root view gets the listener.
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                //Recursively attach listeners to all  views in a container.
                //递归地将侦听器附加到容器中的所有视图。
                setupUI(innerView)
            }
        }
    }

    /**
     * Hide the soft keyboard. 隐藏软键盘
     */
    open fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager =
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        //Only the currently focused view can give the correct window token.
        //只有当前聚焦的视图才能提供正确的窗口令牌。
        if (activity.currentFocus != null) {
            val view = activity.currentFocus!!
            inputMethodManager.hideSoftInputFromWindow(
                    view.windowToken,
                    0
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Each broadcast callback sends exactly one Event, and the uuid, reason and cause arguments
     * are dropped.
     */
    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    override fun onProfileUpdateCompleted(uuid: UUID?) {
        events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {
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

    var baseLoading: RxDialogShapeLoading? = null
    /**
     * Keeps one dialog for reuse, created with the given context on the first call. An empty
     * string is replaced with the default message. The message is updated even if the dialog is
     * already showing, and show is called only when it is not.
     */
    public fun showLoading(str: String, context: Context) {
        var message: String? = str
        if (TextUtils.isEmpty(message)) {
            message = "进行中..."
        }
        if (baseLoading == null) {
            baseLoading = RxDialogShapeLoading(context)
        }
        baseLoading?.setMessage(message)
        if (baseLoading != null && !baseLoading?.isShowing()!!) {
            baseLoading?.show()
        }
    }

    public fun hideLoading() {
        // Cancels the dialog only if it is showing; the instance is kept for the next showLoading.
        if (baseLoading != null && baseLoading?.isShowing()!!) {
            baseLoading?.cancel()
        }
    }

    public fun selectServer(){
        val mmkv = MMKV.defaultMMKV()
        val routerHosts: MutableSet<String>? = mmkv.decodeStringSet("router_host", HashSet())

    }


    // 切换域名
    @Synchronized
    public fun switchServer(): Boolean {
        // Synchronized on the activity, so concurrent calls do not interleave. Entries equal to
        // the current host are skipped, and the first different entry becomes the new host, with
        // the previous host saved under old_current_host. Example: current A, set {A, B}: A is
        // skipped, B is chosen, current_host becomes B, old_current_host becomes A, and the method
        // returns true. With the set {A}, the loop ends, A is written back and it returns false.
        val mmkv = MMKV.defaultMMKV()
        var currentHost: String? = mmkv.decodeString("current_host", "https://api.host.example/")
        val routerHosts: MutableSet<String>? = mmkv.decodeStringSet("router_host", HashSet())
        var switched = false
        if (routerHosts != null) {
            if (routerHosts.isEmpty()) {
                Log.d(Conf.TAG, "routerHost isEmpty")
                // An empty set returns false before anything is written.
                return false
            } else {
                Log.d(Conf.TAG, "routerHost not empty")
                val iterator = routerHosts.iterator()
                while (iterator.hasNext()) {
                    val url: String = iterator.next()
                    Log.e("Data", "遍历备用的url:" + url)
                    if (url.equals(currentHost)) {
                        iterator.remove()
                    } else {
                        Log.e("Retry", "切换到新url:" + url)
                        mmkv.encode("old_current_host", currentHost)
                        currentHost = url
                        iterator.remove()
                        switched = true
                        break
                    }
                }
                // Written even when no switch happened; in that case the value is unchanged.
                mmkv.encode("current_host", currentHost)
                return switched
            }
        } else {
            return false
        }
    }
}
