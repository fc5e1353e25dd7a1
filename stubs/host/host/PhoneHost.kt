// Stand-in for the phone (screen, touch, file picker, clock): runs the app under Robolectric and is
// driven by lines on standard input. Started by stubs/host/start; see the README's "Start".
package host

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import server.BackendServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** The JUnit entry Robolectric needs around the phone; main runs it through JUnitCore. */
@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @Test
    fun run() {
        Phone().run()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(PhoneHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

class Phone {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var picker: Pair<Activity, ShadowActivity.IntentForResult>? = null
    private var providerSet = false
    private var inputs = ArrayList<EditText>()
    private var drags = ArrayList<View>()
    private var toasts = 0
    private val notes = ArrayList<String>()
    private val surfaced = java.util.Collections.newSetFromMap(java.util.WeakHashMap<TextureView, Boolean>())

    fun run() {
        if (!start()) return
        println("[server] pages whose server grab gives picture and sound apart: ${server.serveSplitVideoPage()} (files), ${server.serveSplitVideoPage(hls = true)} (HLS)")
        print(screen())
        val stdin = System.`in`.bufferedReader()
        while (true) {
            val line = stdin.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            print(act(line))
            System.out.flush()
            if (stack.isEmpty()) break
        }
        quit()
    }

    /** Starts the app from the launcher, as a phone does; false when it is not in the build. */
    fun start(): Boolean {
        if (System.getenv("HOST_LOG") != null) ShadowLog.stream = System.err
        startBackend()
        // The phone's media player: a source (file or URL) lasts as long as ffprobe says.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs(ReflectionHelpers.getField(it, "dataSource")), 0)
            .apply { scheduleInfoAtOffset(1, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) } } // the first frame shows
        app.onCreate() // a phone's process starts with its data in place (consent → ad SDKs started)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).firstOrNull()
            ?: error("no launcher activity in the manifest")
        try {
            open(main.setClassName(app.packageName, launcher.activityInfo.name))
        } catch (e: ClassNotFoundException) {
            println("! ${e.message} is not in the build yet (build/excludes.txt)")
            return false
        }
        settle()
        return true
    }

    /** One action line (tap, type, pick, back, scroll, drag, open, wait), then the screen as text. */
    fun act(line: String): String {
        val command = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        try {
            when (command) {
                "tap" -> tap(arg)
                "type" -> type(arg.substringBefore(' ').toIntOrNull() ?: 0, arg.substringAfter(' ', ""))
                "pick" -> pick(arg)
                "back" -> back()
                "scroll" -> scroll(arg)
                "drag" -> drag(arg)
                "open" -> openRoute(arg.substringBefore(' '), arg.substringAfter(' ', "").trim())
                "wait" -> advance(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                else -> notes += "unknown command '$command' (tap <text>, type <n> <text>, pick <file>, back, scroll <dy>|end, drag <n> <x1>,<y1> <x2>,<y2>, open <route> [json params], wait <seconds>, quit)"
            }
        } catch (e: Exception) {
            notes += "$command failed: $e"
        }
        settle()
        return screen()
    }

    fun quit() {
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        ownData?.let { placeData(it, null) }
    }

    /**
     * The backend stand-in (stubs/server) on loopback, which the app finds through the avc.server
     * setting, and the phone's own state: its native library folder (the PRoot stand-in), an ABI
     * PRoot runs on, and the app data a phone keeps between starts (host.data).
     */
    lateinit var server: BackendServer

    private fun startBackend() {
        server = BackendServer()
        server.stateFile = keptData?.let { File(it, "server.json") } // the backend's accounts, kept beside the phone's data
        // Its address too (when free), as a real backend's and share links' stay: kept links and rows still open.
        val portFile = keptData?.let { File(it, "server.port") }
        val base = server.start(portFile?.takeIf { it.isFile }?.readText()?.toIntOrNull()?.takeIf { runCatching { java.net.ServerSocket(it).close() }.isSuccess } ?: 0)
        portFile?.apply { parentFile.mkdirs(); writeText(base.substringAfterLast(':')) }
        System.setProperty("avc.server", base)
        server.publishGrabCore()
        server.publishSubtitleAssets()
        println("[server] $base (a page with a video to grab: ${server.serveVideoPage()})")
        app.applicationInfo.nativeLibraryDir = File("stubs/native/proot").absolutePath
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        keptData?.let { kept -> ownData = app.dataDir; placeData(File(kept, "data"), kept) }
    }

    private val keptData = System.getProperty("host.data")?.let { File(it) }
    private var ownData: File? = null

    /**
     * The app's folders where the phone keeps them, the same each start: its data (preferences, databases,
     * files, cache) and its external files and cache, so the paths the app recorded still lead to its files;
     * at quit back to the run's own (Robolectric's temp) ones, as the process ends. The context looks up the
     * folders it found already, and the preferences it read, again.
     */
    private fun placeData(data: File, kept: File?) {
        val context = (app as ContextWrapper).baseContext
        data.mkdirs()
        app.applicationInfo.dataDir = data.path
        ReflectionHelpers.getField<Any>(context, "mPackageInfo").let { ReflectionHelpers.setField(it, "mDataDir", data.path); ReflectionHelpers.setField(it, "mDataDirFile", data) }
        context.javaClass.declaredFields.filter { it.type == File::class.java || it.name == "mSharedPrefsPaths" }.forEach { it.isAccessible = true; it.set(context, null) }
        ReflectionHelpers.setStaticField(context.javaClass, "sSharedPrefsCache", null)
        ShadowEnvironment.setExternalStoragePublicDirectory(kept?.let { File(it, "external-files").toPath() })
        ShadowEnvironment.setExternalStorageDirectory(kept?.let { File(it, "external-cache").toPath() })
    }

    private val top: Activity? get() = stack.lastOrNull()?.get()

    // ---- activities, like a phone ----

    private fun open(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val below = stack.lastOrNull()
        below?.pause()
        val controller = Robolectric.buildActivity(cls, intent)
        stack += controller
        controller.setup()
        below?.let { if (!it.get().isFinishing) it.stop() }
    }

    /** Opens a route as a link or a notification does: the render activity with page "router" and {"pageName", "pageData"}. */
    private fun openRoute(route: String, params: String) {
        require(route.isNotEmpty()) { "open <route> [json params]" }
        val data = JSONObject().put("pageName", route).put("pageData", JSONObject(params.ifEmpty { "{}" }))
        app.startActivity(Intent().setClassName(app.packageName, "cn.calviria.app.avc.JalderelRenderActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("pageName", "router").putExtra("pageData", data.toString()))
    }

    /** Follows what the app did: activities it started (its own ones open on top) and finished. */
    private fun follow() {
        var changed = true
        while (changed) {
            changed = false
            idle()
            // The screen gives each shown video view its surface once.
            visibleViews().filterIsInstance<TextureView>().filter { it.surfaceTextureListener != null && surfaced.add(it) }
                .forEach { it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), it.width, it.height) }
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                changed = true
                if (started.component?.packageName == app.packageName) {
                    open(started)
                } else {
                    val forResult = top?.let { shadowOf(it).nextStartedActivityForResult }
                    if (forResult != null) {
                        picker = top!! to forResult
                        stack.last().pause() // the app goes behind the other app's page until its answer
                        notes += "file picker open (${started.action}${started.type?.let { " $it" } ?: ""}): answer with pick <file>"
                    } else {
                        notes += "opened outside the app: ${started.action} ${started.data ?: ""}".trim()
                    }
                }
            }
            val finished = stack.filter { it.get().isFinishing }
            if (finished.isNotEmpty()) {
                changed = true
                val wasTop = finished.contains(stack.last())
                finished.forEach { c -> stack.remove(c); runCatching { c.pause().stop().destroy() } }
                if (wasTop) stack.lastOrNull()?.let { it.restart(); it.resume(); it.topActivityResumed(true) }
            }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun durationMs(src: String): Int = runCatching {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", src).start()
        (p.inputStream.bufferedReader().readText().trim().toDouble() * 1000).toInt()
    }.getOrDefault(0)

    /** Lets posted work and short timers run: 0.4 s of the app's clock, with real time for worker threads. */
    private fun settle() = advance(400)

    private fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            follow()
            left -= step
        }
        follow()
    }

    // ---- touch ----

    private fun tap(text: String) {
        val views = visibleViews(touchable = true)
        // Of equal texts (a dialog's title and its button) the one drawn as a button wins; of equal buttons the last (on top).
        val exact = views.filter { label(it) == text }
        val match = exact.lastOrNull { m -> generateSequence(m) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
            .let { it === m || it is ViewGroup && (0 until it.childCount).none { i -> hasInteractive(it.getChildAt(i)) } } }
            ?: exact.firstOrNull() ?: views.firstOrNull { label(it)?.contains(text) == true }
            ?: throw IllegalArgumentException("nothing on screen shows '$text'")
        val target = generateSequence(match) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
            ?: throw IllegalArgumentException("'$text' is not tappable")
        target.performClick()
    }

    private fun type(n: Int, text: String) {
        val input = inputs.getOrNull(n - 1) ?: throw IllegalArgumentException("no input $n on screen")
        input.requestFocus()
        input.setText(text)
    }

    private fun pick(path: String) {
        val (activity, request) = picker ?: throw IllegalStateException("no file picker is open")
        val file = File(path).absoluteFile
        require(file.isFile) { "no file $file" }
        picker = null
        if (!providerSet) Robolectric.setupContentProvider(PickedFiles::class.java, "host.files").also { providerSet = true }
        val uri = Uri.parse("content://host.files" + Uri.encode(file.path, "/"))
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        stack.last().resume()
    }

    /** Drags the on-screen scroller (the innermost one that scrolls) by dy pixels, or to its end, with a finger lifted slowly. */
    private fun scroll(arg: String) {
        val scroller = visibleViews().filterIsInstance<ScrollView>().lastOrNull { it.canScrollVertically(1) || it.canScrollVertically(-1) }
            ?: throw IllegalStateException("nothing on screen scrolls")
        val dy = if (arg == "end") scroller.getChildAt(0).height else arg.toInt()
        val x = scroller.width / 2f
        var y = scroller.height / 2f
        val down = SystemClock.uptimeMillis()
        touch(scroller, down, 0, MotionEvent.ACTION_DOWN, x, y)
        y -= Math.signum(dy.toFloat()) * (ViewConfiguration.get(scroller.context).scaledTouchSlop + 1) // past the touch slop: a drag
        touch(scroller, down, 10, MotionEvent.ACTION_MOVE, x, y)
        y -= dy
        touch(scroller, down, 20, MotionEvent.ACTION_MOVE, x, y)
        touch(scroller, down, 1000, MotionEvent.ACTION_MOVE, x, y) // held still before the lift: no fling
        touch(scroller, down, 1010, MotionEvent.ACTION_UP, x, y)
    }

    /**
     * A finger on drag n (a slider or a view that takes a pan): down at the first point, moved to the
     * second in a few steps, lifted there. Points are fractions (0..1) of the view's width and height.
     */
    private fun drag(arg: String) {
        val parts = arg.split(Regex("\\s+"))
        require(parts.size == 3) { "drag <n> <x1>,<y1> <x2>,<y2>" }
        val view = drags.getOrNull((parts[0].toIntOrNull() ?: 0) - 1) ?: throw IllegalArgumentException("no drag ${parts[0]} on screen")
        val (from, to) = parts.drop(1).map { p -> p.split(',').map { it.toFloat() }.let { (fx, fy) -> floatArrayOf(fx * view.width, fy * view.height) } }
        val down = SystemClock.uptimeMillis()
        touch(view, down, 0, MotionEvent.ACTION_DOWN, from[0], from[1])
        for (i in 1..5) touch(view, down, i * 20L, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 5, from[1] + (to[1] - from[1]) * i / 5)
        touch(view, down, 120, MotionEvent.ACTION_UP, to[0], to[1])
    }

    /** One touch event of a finger that went down at [down], [at] ms later, at x, y inside [view]. */
    private fun touch(view: View, down: Long, at: Long, action: Int, x: Float, y: Float) =
        MotionEvent.obtain(down, down + at, action, x, y, 0).also { view.dispatchTouchEvent(it) }.recycle()

    private fun back() {
        picker?.let { (activity, request) ->
            picker = null
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
            stack.last().resume()
            return
        }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.dismiss() else top?.onBackPressed()
    }

    // ---- screen ----

    private fun roots(): List<View> {
        val activity = top ?: return emptyList()
        val roots = mutableListOf<View>(activity.findViewById(android.R.id.content))
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.window?.decorView?.let { roots += it }
        return roots
    }

    /**
     * The views on screen; with touchable, only those a touch can reach: while a modal shows (a dialog, or a
     * layer over the whole screen that takes touches, as a dialog's backdrop does) only what the top one holds.
     */
    private fun visibleViews(touchable: Boolean = false): List<View> {
        val all = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE || v.alpha == 0f) return
            all += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        if (!touchable) { roots().forEach { walk(it) }; return all }
        val top = roots().lastOrNull() ?: return all
        walk(top)
        val modal = all.lastOrNull { v -> v.parent is FrameLayout && v.hasOnClickListeners() && v.width >= top.width && v.height >= top.height &&
            (v.parent as FrameLayout).let { p -> (0 until p.indexOfChild(v)).any { all.contains(p.getChildAt(it)) } } } ?: return all
        return all.filter { v -> generateSequence(v) { it.parent as? View }.any { it === modal } }
    }

    /** What a view shows: its text, or an image's source. */
    private fun label(v: View): String? = when (v) {
        is TextView -> v.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        is ImageView -> v.contentDescription?.toString()
        is ViewGroup -> if (v.hasOnClickListeners() && (0 until v.childCount).none { shows(v.getChildAt(it)) }) "button" else null
        else -> null
    }

    fun screen(): String {
        val out = StringBuilder()
        val activity = top
        out.append("== ").append(activity?.let { route(it) } ?: "(no activity: the app has closed)").append(" ==\n")
        inputs = ArrayList()
        drags = ArrayList()
        roots().forEachIndexed { i, root ->
            if (i > 0) out.append("-- dialog --\n")
            draw(root, 0, out)
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n')
        }
        notes.forEach { out.append("! ").append(it).append('\n') }
        notes.clear()
        return out.toString()
    }

    /** The page's route for the render activity (its "pageName", "main" when none), else the activity's name. */
    private fun route(activity: Activity): String {
        val page = activity.intent?.getStringExtra("pageName")?.takeIf { it.isNotEmpty() }
        return page ?: if (activity.javaClass.simpleName == "JalderelRenderActivity") "main" else activity.javaClass.simpleName
    }

    private fun shows(v: View): Boolean {
        if (v.visibility != View.VISIBLE || v.alpha == 0f) return false
        return when (v) {
            is TextView, is SeekBar, is TextureView -> true
            is ImageView -> v.contentDescription != null || v.drawable != null || takesPan(v)
            is ViewGroup -> v.hasOnClickListeners() || takesPan(v) || (0 until v.childCount).any { shows(v.getChildAt(it)) }
            else -> false
        }
    }

    private fun draw(v: View, depth: Int, out: StringBuilder) {
        if (!shows(v)) return
        val pad = "  ".repeat(depth)
        val tappable = v.hasOnClickListeners()
        if (takesPan(v)) {
            drags += v
            out.append(pad).append("drag ").append(drags.size).append('\n')
        }
        when (v) {
            is EditText -> {
                inputs += v
                out.append(pad).append("input ").append(inputs.size).append(": \"").append(v.text).append('"')
                if (v.text.isEmpty() && !v.hint.isNullOrEmpty()) out.append(" (").append(v.hint).append(')')
                if (!v.isEnabled) out.append(" [read-only]")
                out.append('\n')
            }
            is TextView -> if (!v.text.isNullOrBlank()) {
                val text = v.text.toString().trim().replace("\n", "\n$pad")
                out.append(pad).append(if (tappable) "[$text]" else text).append('\n')
            }
            is ImageView -> out.append(pad).append(if (tappable) "[image ${label(v) ?: ""}]" else "image ${label(v) ?: ""}").append('\n')
            is SeekBar -> {
                drags += v
                out.append(pad).append("slider ").append(drags.size).append(": ").append(v.progress * 100 / v.max.coerceAtLeast(1)).append("%\n")
            }
            is ProgressBar -> {}
            is TextureView -> out.append(pad).append("video\n")
            is ViewGroup -> {
                val kids = (0 until v.childCount).map { v.getChildAt(it) }.filter { shows(it) }
                if (tappable && kids.none { hasInteractive(it) }) {
                    val texts = ArrayList<String>()
                    collectLabels(v, texts)
                    out.append(pad).append('[').append(texts.joinToString(" / ").ifEmpty { "button" }).append("]\n")
                    return
                }
                if (v is FrameLayout) {
                    // Children of a frame lie over each other: later ones (a modal, a dialog box) are on top.
                    kids.forEachIndexed { i, kid ->
                        if (i > 0) out.append(pad).append("(over it:)\n")
                        draw(kid, depth, out)
                    }
                    return
                }
                val next = if (kids.size > 1) depth + 1 else depth
                kids.forEach { draw(it, next, out) }
            }
        }
    }

    /** A view the app follows a finger on (the render side's pan); scrollers are dragged with scroll. */
    private fun takesPan(v: View): Boolean = v !is ScrollView && v !is HorizontalScrollView &&
        ReflectionHelpers.getField<Any?>(v, "mListenerInfo")?.let { ReflectionHelpers.getField<Any?>(it, "mOnTouchListener") } != null

    private fun hasInteractive(v: View): Boolean = v.hasOnClickListeners() || v is EditText || v is SeekBar || takesPan(v) ||
        (v is ViewGroup && (0 until v.childCount).any { hasInteractive(v.getChildAt(it)) })

    private fun collectLabels(v: View, into: MutableList<String>) {
        if (v.visibility != View.VISIBLE || v.alpha == 0f) return
        label(v)?.let { into += if (v is ImageView) "image $it" else it }
        if (v is ViewGroup) for (i in 0 until v.childCount) collectLabels(v.getChildAt(i), into)
    }
}
