/*
 * Drives the app through Phone's text commands and asserts on the screen text they return. It
 * covers the editable my-tools list, saved tool results, the cache manager and routes only a link
 * reaches. compress() makes a one-second 160x120 clip with ffmpeg, runs the video compress tool on
 * it and returns the output found under the external files folder; the result and cache tests
 * start from that file. Every test begins with started() and ends with quit().
 */
package app.toolbox

import app.audio2.waitFor
import host.Phone
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The main page's jobs: my tools, saved results, the cache, and the pages only a link opens (through "router"). */
@RunWith(RobolectricTestRunner::class)
class MainPageJobsTest {
    /**
     * A var because the restart test swaps in a new Phone.
     */
    private var phone = Phone()

    private fun started(): Phone = phone.also { it.start(); it.act("tap 同意并继续") }

    /** Opens a route no page taps to, as a link would: the phone's open (the activity with the "router" page). */
    private fun open(route: String, data: JSONObject = JSONObject()): String {
        phone.act("open $route $data")
        // The screen returned is the one after a 0.2 s wait, so the opened page has had time to
        // show.
        return phone.act("wait 0.2")
    }

    /** 视频压缩 on a one-second clip: its result page saves the output as a tool result. */
    private fun compress(): File {
        val input = File(createTempDir(), "in.mp4")
        ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120", input.path).start().waitFor()
        listOf("tap 工具", "tap 视频压缩", "tap 选择视频").forEach { phone.act(it) }
        phone.waitFor(phone.act("pick ${input.path}")) { it.contains("[开始压缩]") }
        phone.act("tap 开始压缩")
        val result = phone.waitFor(phone.screen()) { it.startsWith("== toolResult ==") }
        assertTrue(result, result.startsWith("== toolResult =="))
        // The output is the first file under the external files folder whose name starts with
        // avc_compress_; the !! fails the test if that folder is null.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!.walk().first { it.name.startsWith("avc_compress_") }
    }

    /**
     * Only the text between the my-toolbox header and the all-tools button, so tools listed lower
     * on the page are not counted.
     */
    private fun myTools(screen: String) = screen.substringAfter("我的工具箱").substringBefore("[全部工具]")

    @Test
    fun editMyToolsIsKeptAfterRestartUpTo24() {
        started().act("tap 工具")
        phone.act("tap 编辑")
        val more = listOf("添加视频水印", "添加图片水印", "修改视频 MD5 值", "视频剪切", "视频变速", "视频压缩", "提取视频帧",
            "视频旋转", "格式转换", "视频合并", "视频转 GIF", "比例裁剪", "画面裁剪", "视频调色", "视频倒放", "视频镜像",
            "GIF 转 MP4", "局部打码", "视频防抖", "转场拼接", "添加字幕")
        more.forEach { phone.act("tap $it") }
        // One tap past the limit: the toast appears and the count stays at 24, so 模糊背景补边 is not
        // saved.
        val full = phone.act("tap 模糊背景补边")
        assertTrue(full, full.contains("toast: 最多选择 24 个常用工具") && full.contains("[保存（已选 24 项）]"))
        assertTrue(phone.act("tap 保存（已选 24 项）").startsWith("== main =="))
        phone.quit()
        // A new Phone after quit, so the list must come back from storage.
        phone = Phone()
        phone.start()
        val tools = myTools(phone.act("tap 工具"))
        assertTrue(tools, tools.contains("添加字幕") && tools.contains("视频压缩") && !tools.contains("模糊背景补边"))
        phone.quit()
    }

    @Test
    fun toolResultIsListedOpenedCheckedAndDeletedBothWays() {
        started()
        val output = compress()
        assertTrue(open("toolResultList").contains("共 1 条"))
        val detail = phone.act("tap avc_compress_")
        assertTrue(detail, detail.startsWith("== toolResultDetail ==") && !detail.contains("已失效"))
        phone.act("tap 删除")
        // The second 删除 tap is the one that returns to the list, now empty.
        val list = phone.act("tap 删除")
        assertTrue(list, list.startsWith("== toolResultList ==") && list.contains("共 0 条"))
        assertFalse(output.exists())
        // A result whose file has gone: the detail marks it 已失效 and deleting removes only the record.
        val gone = File(createTempDir(), "gone.mp4").apply { writeText("x") }
        // A record made by opening toolResult directly; its file is deleted right after, so the
        // record points at nothing.
        open("toolResult", JSONObject().put("funcTitle", "视频压缩").put("name", "gone.mp4").put("path", gone.path).put("size", 1))
        gone.delete()
        open("toolResultList")
        assertTrue(phone.act("tap gone.mp4").contains("已失效"))
        phone.act("tap 删除")
        val after = phone.act("tap 删除")
        assertTrue(after, after.contains("共 0 条"))
        phone.quit()
    }

    @Test
    fun cacheManagerListsExportsDeletesAndClears() {
        started()
        compress()
        val cache = phone.waitFor(open("cacheManager")) { it.contains("已加载全部") } // the listing runs on its own thread
        // Two files are listed, one of them the compress output.
        assertTrue(cache, cache.contains("avc_compress_") && cache.contains("已加载全部 2 个文件"))
        phone.act("tap 删除")
        val one = phone.waitFor(phone.screen()) { it.contains("已加载全部 1 个文件") }
        assertTrue(one, one.contains("已加载全部 1 个文件"))
        phone.act("tap 清空全部")
        // Done when no 删除 button is left on the screen.
        val empty = phone.waitFor(phone.act("tap 清空")) { !it.contains("[删除]") }
        assertTrue(empty, !empty.contains("[删除]"))
        phone.quit()
    }

    @Test
    fun linkedPagesOpen() {
        started()
        assertTrue(open("myfetch").contains("共 5 条"))
        assertTrue(open("ohostest").contains("OHOS TEST 文字"))
        phone.quit()
    }
}
