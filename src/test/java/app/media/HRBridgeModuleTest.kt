package app.media

import cn.calviria.app.avc.KRApplication
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One key-value store behind all of HRBridgeModule's keyed methods; consent is read back by KRApplication. */
@RunWith(RobolectricTestRunner::class)
class HRBridgeModuleTest {

    // Made by name, as the activity's export makes it: the class builds only together with JalderelRenderActivity.
    private fun bridge() = Class.forName("app.media.HRBridgeModule").getDeclaredConstructor().newInstance() as KuiklyRenderBaseModule

    @Test
    fun setItemGetItemRoundTripAndConsentReadBack() {
        val module = bridge()
        assertEquals("", module.call("getItem", """{"key":"avc_device_id"}""", null))
        module.call("setItem", """{"key":"avc_device_id","value":"abc"}""", null)
        assertEquals("abc", module.call("getItem", """{"key":"avc_device_id"}""", null))

        assertFalse(KRApplication.isPrivacyAgreed())
        module.call("setStorage", """{"key":"privacy_agreed_v1","value":"1"}""", null)
        // Another instance (a later page or start) reads the same store, under every read name.
        val later = bridge()
        assertEquals("1", later.call("getStorage", """{"key":"privacy_agreed_v1"}""", null))
        assertEquals("1", later.call("getItem", """{"key":"privacy_agreed_v1"}""", null))
        assertTrue(KRApplication.isPrivacyAgreed())
    }
}
