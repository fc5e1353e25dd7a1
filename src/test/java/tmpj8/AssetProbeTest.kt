package tmpj8
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
@RunWith(RobolectricTestRunner::class)
class AssetProbeTest {
    @Test fun probe() {
        var d: android.graphics.drawable.Drawable? = null
        app.jalderel.render.ImageAdapter(RuntimeEnvironment.getApplication()).fetchDrawable("assets://tab_home_g.png") { d = it }
        check(d != null && d!!.intrinsicWidth > 0) { "no drawable" }
    }
}
