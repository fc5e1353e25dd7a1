/*
 * Hosts a Kuikly render page inside an Android activity. onCreate inflates the layout, finds the
 * container, loading and error views, and attaches the delegator to the container with the page
 * name and params read from the launching intent. The later lifecycle callbacks are forwarded to
 * the delegator, and activity and permission results go to static entry points on the native
 * modules. The delegate overrides map string names to factory functions in the companion, and
 * onPageLoadComplete toggles the error view. The companion's init installs the global render
 * adapters before any instance exists.
 */
package cn.calviria.app.avc

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.jalderel.render.ColorParseAdapter
import app.jalderel.render.FontAdapter
import app.jalderel.render.ImageAdapter
import app.jalderel.render.JalderelLogAdapter
import app.jalderel.render.JalderelRouterAdapter
import app.jalderel.render.ThreadAdapter
import app.jalderel.render.UncaughtExceptionAdapter
import app.jalderel.render.VideoViewAdapter
import app.media.AkCoreModule
import app.media.ApkUpdateModule
import app.media.HRBridgeModule
import app.media.HRShareModule
import app.media.MediaBridgeModule
import app.media.AlipayPayModule
import app.media.NativeDeviceModule
import app.media.NativeFFmpegModule
import app.media.NativeFileModule
import app.media.NativeMediaModule
import app.media.NativeModelModule
import app.media.NativeTorrentModule
import app.media.PRootEnvModule
import app.media.PermissionModule
import app.media.RewardVideoAdModule
import ad.express.AdVideoPatchView
import ad.express.BannerAdView
import ad.express.ExpressAdView
import ad.express.WebPageView
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.css.ktx.toMap
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderModuleExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import org.json.JSONObject

class JalderelRenderActivity : AppCompatActivity(), KuiklyRenderViewBaseDelegatorDelegate {
    lateinit var hrContainerView: ViewGroup
    lateinit var hrLoadingView: View
    lateinit var hrErrorView: View

    /**
     * Built during construction, before onCreate, with this activity as its delegate, so its
     * callbacks land in the overrides below.
     */
    private val delegator = KuiklyRenderViewBaseDelegator(this)
    /**
     * Epoch millis of the last back press on the main page that did not exit; 0 means none yet.
     */
    private var lastBackPressTime = 0L
    /**
     * On a non-main page this steps aside and lets the dispatcher handle back normally. On the
     * main page two presses within 2000 ms exit. Example: a press at t=10000 stores the time and
     * shows a toast. A press at 11500 gives 1500 < 2000 and finishes. A press at 12500 would give
     * 2500 instead and restart the window.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (pageName != "main") {
                // Disabling first is required, otherwise the dispatcher would pick this same
                // callback again and recurse.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
                return
            }
            val now = System.currentTimeMillis()
            if (now - lastBackPressTime < 2000) {
                finish()
            } else {
                lastBackPressTime = now
                Toast.makeText(this@JalderelRenderActivity, "再按一次退出", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Assigns the whole flag set rather than OR-ing, so any other visibility flag on the decor
     * view is cleared. Both branches keep the layout fullscreen and stable, so content stays drawn
     * under the status bar; only the light-icon flag differs.
     */
    fun setLightStatusBar(isLightBg: Boolean) {
        window?.decorView?.systemUiVisibility =
            if (isLightBg) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
    }

    /**
     * Makes the status bar transparent with the window drawing its background, and sets the same
     * flags as the dark branch of setLightStatusBar, which drops any light-icon flag.
     */
    fun setEdgeToEdgeStatusBar() {
        window?.let {
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window?.statusBarColor = Color.TRANSPARENT
            val visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window?.decorView?.systemUiVisibility = visibility
        }
    }

    /**
     * Both modules receive every result, since no filtering by requestCode happens here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        NativeFFmpegModule.onActivityResult(requestCode, resultCode, data)
        NativeMediaModule.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * setContentView must come before findViewById, and the delegator is attached last because it
     * needs the container view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hr)
        // Resizes the window when the soft keyboard opens, so the render content shrinks instead
        // of being covered.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setEdgeToEdgeStatusBar()
        hrContainerView = findViewById(R.id.hr_container)
        hrLoadingView = findViewById(R.id.hr_loading)
        hrErrorView = findViewById(R.id.hr_error)
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
        delegator.onAttach(hrContainerView, "", pageName, pageParams)
    }

    override fun onDestroy() {
        super.onDestroy()
        delegator.onDetach()
    }

    override fun onPause() {
        super.onPause()
        delegator.onPause()
    }

    /**
     * Only the request code and grant results are forwarded; the permission names are dropped.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionModule.dispatchPermissionResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        delegator.onResume()
    }

    override fun onPageLoadComplete(isSucceed: Boolean, errorReason: String?) {
        // Only isSucceed decides visibility; the loading view is not touched here.
        hrErrorView.visibility = if (isSucceed) View.GONE else View.VISIBLE
    }

    /**
     * Each page-side name maps to a lambda that creates a new module instance when invoked.
     * Several names differ from their backing classes: "NativeEnvModule" is ApkUpdateModule,
     * "NativeSQLiteModule" is MediaBridgeModule and "NativeChromeModule" is PRootEnvModule.
     * Renaming a string breaks the lookup from the page.
     */
    override fun registerExternalModule(kuiklyRenderExport: IKuiklyRenderExport) {
        super.registerExternalModule(kuiklyRenderExport)
        kuiklyRenderExport?.also { export ->
            export.moduleExport("HRBridgeModule") { createHrBridgeModule() }
            export.moduleExport("HRShareModule") { createHrShareModule() }
            export.moduleExport("NativeRewardVideoADModule") { createNativeRewardVideoADModule() }
            export.moduleExport("NativeFFmpegModule") { createNativeFFmpegModule() }
            export.moduleExport("NativeMediaModule") { createNativeMediaModule() }
            export.moduleExport("NativeFileModule") { createNativeFileModule() }
            export.moduleExport("NativePermissionModule") { createNativePermissionModule() }
            export.moduleExport("NativeEnvModule") { createNativeEnvModule() }
            export.moduleExport("NativeDeviceModule") { createNativeDeviceModule() }
            export.moduleExport("NativeSQLiteModule") { createNativeSQLiteModule() }

            export.moduleExport("NativeTorrentModule") { createNativeTorrentModule() }
            export.moduleExport("NativePayModule") { createNativePayModule() }
            export.moduleExport("AkCoreModule") { createAkCoreModule() }
            export.moduleExport("NativeChromeModule") { createNativeChromeModule() }
            export.moduleExport("NativeModelModule") { createNativeModelModule() }
        }
    }

    /**
     * Same name-to-factory scheme for views; each factory receives the Context supplied by the
     * render framework, and the third argument is passed as null.
     */
    override fun registerExternalRenderView(kuiklyRenderExport: IKuiklyRenderExport) {
        super.registerExternalRenderView(kuiklyRenderExport)
        kuiklyRenderExport?.also { export ->
            export.renderViewExport("AdBannerView", { ctx -> createAdBannerView(ctx) }, null)
            export.renderViewExport("NativeVideoAdView", { ctx -> createNativeVideoAdView(ctx) }, null)
            export.renderViewExport("AvcNativeExpressView", { ctx -> createAvcNativeExpressView(ctx) }, null)
            export.renderViewExport("KRWebView", { ctx -> createKRWebView(ctx) }, null)
        }
    }

    /**
     * Parses the string extra again on every read and returns a fresh map. A missing extra gives
     * an empty map, while malformed JSON makes the JSONObject constructor throw JSONException.
     */
    private val pageData: MutableMap<String, Any> get() = intent.getStringExtra(KEY_PAGE_DATA)?.let { jsonStr ->
        JSONObject(jsonStr).toMap()
    } ?: mutableMapOf()

    /**
     * Writes "appId" = 1, overriding any appId in the page data. Because pageData builds a new map
     * per read, the write never persists between reads.
     */
    private val pageParams: MutableMap<String, Any> get() = pageData.apply {
        put("appId", 1)
    }
    /**
     * A missing or empty extra resolves to "main", the page that gets double-press-to-exit
     * handling.
     */
    private val pageName: String get() = intent.getStringExtra(KEY_PAGE_NAME)?.takeIf { it.isNotEmpty() } ?: "main"

    companion object {
        private const val KEY_PAGE_NAME = "pageName"
        private const val KEY_PAGE_DATA = "pageData"

        /**
         * Runs once, when the class is first initialized, so the adapters are in place before any
         * page attaches.
         */
        init {
            setUpAdapters()
        }

        /**
         * The JSON is passed as a string because an Intent extra cannot hold a JSONObject;
         * pageData parses it back in the new activity.
         */
        fun launch(context: Context, pageName: String, pageData: JSONObject) {
            val intent = Intent(context, JalderelRenderActivity::class.java)
            intent.putExtra(KEY_PAGE_NAME, pageName)
            intent.putExtra(KEY_PAGE_DATA, pageData.toString())
            context.startActivity(intent)
        }

        /**
         * The adapters are stored on a process-wide manager, so they apply to every render page in
         * the process. KRApplication.context() is used because no activity exists when this runs.
         */
        private fun setUpAdapters() {
            val manager = KuiklyRenderAdapterManager
            manager.krImageAdapter = ImageAdapter(KRApplication.context())
            manager.krLogAdapter = JalderelLogAdapter
            manager.krUncaughtExceptionHandlerAdapter = UncaughtExceptionAdapter
            manager.krFontAdapter = FontAdapter
            manager.krColorParseAdapter = ColorParseAdapter(KRApplication.context())
            manager.krRouterAdapter = JalderelRouterAdapter
            manager.krThreadAdapter = ThreadAdapter()
            manager.krVideoViewAdapter = VideoViewAdapter
        }

        /**
         * Each factory returns a new instance per call; the names of these functions follow the
         * exported names rather than the classes they build.
         */
        fun createHrBridgeModule(): IKuiklyRenderModuleExport = HRBridgeModule()
        fun createHrShareModule(): IKuiklyRenderModuleExport = HRShareModule()
        fun createNativeTorrentModule(): IKuiklyRenderModuleExport = NativeTorrentModule()
        fun createNativePayModule(): IKuiklyRenderModuleExport = AlipayPayModule()
        fun createAkCoreModule(): IKuiklyRenderModuleExport = AkCoreModule()
        fun createNativeChromeModule(): IKuiklyRenderModuleExport = PRootEnvModule()
        fun createNativeModelModule(): IKuiklyRenderModuleExport = NativeModelModule()

        fun createNativeRewardVideoADModule(): IKuiklyRenderModuleExport = RewardVideoAdModule()
        fun createNativeFFmpegModule(): IKuiklyRenderModuleExport = NativeFFmpegModule()
        fun createNativeMediaModule(): IKuiklyRenderModuleExport = NativeMediaModule()
        fun createNativeFileModule(): IKuiklyRenderModuleExport = NativeFileModule()
        fun createNativePermissionModule(): IKuiklyRenderModuleExport = PermissionModule()
        fun createNativeEnvModule(): IKuiklyRenderModuleExport = ApkUpdateModule()

        fun createNativeDeviceModule(): IKuiklyRenderModuleExport = NativeDeviceModule()
        fun createNativeSQLiteModule(): IKuiklyRenderModuleExport = MediaBridgeModule()
        fun createAdBannerView(context: Context): IKuiklyRenderViewExport = BannerAdView(context)

        fun createNativeVideoAdView(context: Context): IKuiklyRenderViewExport = AdVideoPatchView(context)
        fun createAvcNativeExpressView(context: Context): IKuiklyRenderViewExport = ExpressAdView(context)
        fun createKRWebView(context: Context): IKuiklyRenderViewExport = WebPageView(context)
    }
}
