/*
 * Builds the user agreement screen by asking NativeEnvModule whether the platform is OHOS,
 * creating agreement sections for that platform, and passing them with header and footer text to
 * makePageRenderer.
 */
package app.download

import app.ad.BasePager
import app.media2.NativeEnvModule
import com.tencent.kuikly.core.base.ViewBuilder

class UserAgreementPage : BasePager() {
    override fun body(): ViewBuilder {
        val sections = createAgreementSections((acquireModule<NativeEnvModule>("NativeEnvModule")).isOhos())

        return makePageRenderer(
            pager = this,
            headerTitle = "用户协议",
            footerTitle = "用户服务协议",
            footerNote = "更新日期：2026年11月3日 · 生效日期：2026年11月3日",
            sections = sections
        )
    }

    companion object
}
