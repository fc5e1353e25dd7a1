package cn.calviria.app.avc

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts as a phone starts it: the manifest's launcher, then what it opens. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun startReachesTheRenderActivityThroughSplash() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("cn.calviria.app.avc.KRApplication", app.javaClass.name)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
        assertEquals("cn.calviria.app.avc.SplashActivity", launcher)
        // Until both activities are in the build (build/excludes.txt) there is nothing to start.
        assumeTrue("the activities are not in the build yet", listOf(launcher, "cn.calviria.app.avc.JalderelRenderActivity")
            .all { runCatching { Class.forName(it) }.isSuccess })

        // No consent yet: the splash opens the render activity at once (no extras: page "main").
        val splash = launch(main.setClassName(app.packageName, launcher))
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(app).nextStartedActivity
        assertNotNull("the splash opened nothing", next)
        assertEquals("cn.calviria.app.avc.JalderelRenderActivity", next.component!!.className)
        assertTrue(splash.isFinishing)

        val page = launch(next)
        shadowOf(Looper.getMainLooper()).idle()
        val container = page.findViewById<ViewGroup>(R.id.hr_container)
        assertNotNull(container)
        // The page shows in the container, or (while the route table is out of the build) the error view.
        val error = page.findViewById<View>(R.id.hr_error)
        assertTrue("neither the page nor the error shows", container.childCount > 0 || error.visibility == View.VISIBLE)
    }
}
