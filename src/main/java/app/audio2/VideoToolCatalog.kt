/*
 * Holds the fixed list of media tools the app offers and turns a picked tool id into a page
 * launch. Callers narrow the list by runtime flags with filterTools, group it with the keys in
 * categories, and seed quick access with defaultToolIds. A tap goes through routeTool, which
 * checks the runtime flags on MainPage, then through openToolPage, which maps the id to a page
 * name and opens it through the Kuikly router module. The object keeps no mutable state: tools and
 * categories are built once, when the object is first used, and every call reads only its
 * arguments.
 */
package app.audio2

import app.download.MainPage
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.IPager

internal object VideoToolCatalog {

    /**
     * Each entry's first argument is the id that openToolPage must also map; an id listed here
     * with no branch there is silently ignored when tapped. filterTools keeps this order. Entries
     * with no explicit category take CatalogTool's default for it, and extraCategories attaches
     * further category keys, so extractAudio also carries audio. Icons are shared between tools,
     * e.g. tool_merge.png serves merge, audioMerge, xfade, xfadeAudio, audioSegConcat and
     * imageConcat.
     */
    val tools: List<CatalogTool> = listOf(
        CatalogTool("watermark", "添加视频水印", "自定义水印文字、位置与颜色", "tool_watermark.png"),
        CatalogTool("editWatermark", "修改水印", "图片覆盖或遮罩处理，去除 / 覆盖视频水印", "tool_watermark.png"),
        CatalogTool("picWatermark", "添加图片水印", "图片叠加到视频，位置自由拖拽", "tool_pic_watermark.png", extraCategories = listOf("image"), ohos = false),
        CatalogTool("md5", "修改视频 MD5 值", "修改文件 MD5，避免多平台重复检测", "tool_md5.png"),
        CatalogTool("resize", "修改视频分辨率", "按宽度等比缩放，保持画面比例", "tool_resize.png"),
        CatalogTool("trimVideo", "视频剪切", "拖拽选择区间，截取片段为 MP4", "tool_trim_video.png"),
        CatalogTool("speed", "视频变速", "0.25x ~ 2.0x 倍速，音画同步", "tool_speed.png"),
        CatalogTool("compress", "视频压缩", "降低码率缩小体积，便于分享", "tool_compress.png"),
        CatalogTool("extractFrame", "提取视频帧", "截取任意时间点画面为 JPG", "tool_frame.png", extraCategories = listOf("image")),
        CatalogTool("rotate", "视频旋转", "90°/180°/270° 旋转画面方向", "tool_rotate.png"),
        CatalogTool("convert", "格式转换", "转为 MP4 / MKV / MOV 格式", "tool_convert.png"),
        CatalogTool("merge", "视频合并", "多段视频按顺序拼接为单个 MP4", "tool_merge.png"),
        CatalogTool("gif", "视频转 GIF", "截取片段输出 GIF 动图", "tool_gif.png", extraCategories = listOf("image")),
        CatalogTool("crop", "比例裁剪", "按比例模板居中裁剪画面", "tool_crop.png"),
        CatalogTool("cropVideo", "画面裁剪", "自由框选区域，裁出任意画面", "tool_crop_video.png", ohos = false),
        CatalogTool("colorAdjust", "视频调色", "滤镜风格 + 亮度对比度饱和度调节", "tool_color.png", ohos = false),
        CatalogTool("reverse", "视频倒放", "整段视频倒序播放，源片限 60 秒", "tool_reverse.png"),
        CatalogTool("mute", "消音/换音轨", "去除原声或换成本地音频", "tool_mute.png", extraCategories = listOf("audio")),
        CatalogTool("mirror", "视频镜像", "画面水平 / 垂直镜像翻转", "tool_mirror.png", ohos = false),
        CatalogTool("gif2mp4", "GIF 转 MP4", "GIF 动图转为 H264 视频格式", "tool_gif2mp4.png", extraCategories = listOf("image"), ohos = false),
        CatalogTool("blurRegion", "局部打码", "框选画面区域，模糊或马赛克处理", "tool_blur.png"),
        CatalogTool("splitVideo", "视频分割", "按段数等分切割为多个 MP4", "tool_trim_video.png", ohos = false),
        CatalogTool("stabilize", "视频防抖", "手持抖动画面一键稳住", "tool_rotate.png", ohos = false),
        CatalogTool("xfade", "转场拼接", "两段视频转场过渡合并", "tool_merge.png", ohos = false),
        CatalogTool("burnSubs", "添加字幕", "SRT 字幕烧录进视频画面", "tool_cover.png", ohos = false),
        CatalogTool("pip", "画中画 / 分屏", "两路画面合成一屏", "tool_blur.png", ohos = false),
        CatalogTool("denoise", "视频降噪", "修复暗光噪点，画面更干净", "tool_compress.png", ohos = false),
        CatalogTool("blurBg", "模糊背景补边", "比例不适配时自动补模糊背景", "tool_blurbg.png"),
        CatalogTool("extractAudio", "提取视频音频", "从视频中提取音频，保存为 MP3", "tool_audio.png", extraCategories = listOf("audio")),
        CatalogTool("trimAudio", "音频剪切", "拖动滑块选择片段，单次最长 1:59", "tool_trim.png", category = "audio", ohos = false),
        CatalogTool("audioMerge", "音频合并", "多段音频按顺序合并为单个 MP3", "tool_merge.png", category = "audio", ohos = false),
        CatalogTool("mixAudio", "音频混音", "两段音频调音量后合为一轨", "tool_volume.png", category = "audio", ohos = false),
        CatalogTool("audioVolume", "音频音量", "调整音量增益，支持淡入淡出", "tool_volume.png", category = "audio", ohos = false),
        CatalogTool("audioConvert", "音频转格式", "转为 MP3 / WAV / AAC 格式", "tool_audio_convert.png", category = "audio", ohos = false),
        CatalogTool("mixBgm", "添加背景音乐", "保留原声混音或直接替换，音量可调", "tool_bgm.png", extraCategories = listOf("audio"), ohos = false),
        CatalogTool("videoDownload", "视频下载", "复制磁力链接粘贴即下，支持边下边看", "tool_cut.png", ohos = false),
        CatalogTool("makeCover", "封面制作", "截取画面叠加标题文字，生成封面图", "tool_cover.png", extraCategories = listOf("image"), ohos = false),
        CatalogTool("imageCompress", "图片压缩", "压缩图片体积，支持 JPG/PNG/WEBP 转格式", "tool_image.png", category = "image", ohos = false),
        CatalogTool("loudnorm", "响度标准化", "一键对齐 -16 LUFS，音量忽大忽小不再有", "tool_volume.png", category = "audio", ohos = false),
        CatalogTool("audioDenoise", "音频降噪", "修复录音底噪、电流声，三档强度", "tool_audio_convert.png", category = "audio", ohos = false),
        CatalogTool("audioReverse", "音频倒放", "整段音频倒序播放，玩出反转效果", "tool_trim.png", category = "audio", ohos = false),
        CatalogTool("xfadeAudio", "串烧合并", "两段音频交叉淡化无缝衔接", "tool_merge.png", category = "audio", ohos = false),
        CatalogTool("voiceChange", "变声器", "6 种音色一键变声，配音整活", "tool_bgm.png", category = "audio", ohos = false),
        CatalogTool("audioSpeed", "音频变速", "0.5x ~ 2.0x 变速不变调", "tool_speed.png", category = "audio", ohos = false),
        CatalogTool("audioEq", "均衡器", "人声 / 低音 / 高音预设一键调音", "tool_audio.png", category = "audio", ohos = false),
        CatalogTool("audioChannel", "声道工具", "转单声道、左右声道提取与互换", "tool_volume.png", category = "audio", ohos = false),
        CatalogTool("audioLoop", "音频循环", "短音频按倍数无缝循环拼接", "tool_cut.png", category = "audio", ohos = false),
        CatalogTool("waveform", "波形图生成", "根据音频生成波形图片，可当封面", "tool_image.png", category = "audio", extraCategories = listOf("image"), ohos = false),
        CatalogTool("audioPitch", "音频变调", "升调降调，时长保持不变", "tool_speed.png", category = "audio", ohos = false),
        CatalogTool("audioEcho", "回声混响", "卡拉OK / 音乐厅 / 山谷回声", "tool_bgm.png", category = "audio", ohos = false),
        CatalogTool("audio8d", "8D 环绕音", "戴耳机体验声音绕头环绕", "tool_audio.png", category = "audio", ohos = false),
        CatalogTool("vocalRemove", "人声消除", "弱化人声留伴奏，K 歌练习", "tool_volume.png", category = "audio", ohos = false),
        CatalogTool("silenceCut", "静音切除", "自动剪掉录音空白与停顿", "tool_trim.png", category = "audio", ohos = false),
        CatalogTool("audioWiden", "声场加宽", "拉开左右声道，听感更开阔", "tool_audio_convert.png", category = "audio", ohos = false),
        CatalogTool("audioPhone", "电话音效", "模拟通话质感的窄带音效", "tool_cut.png", category = "audio", ohos = false),
        CatalogTool("audioSegConcat", "音频段落拼接", "多段片段选取后按序拼接", "tool_merge.png", category = "audio", ohos = false),
        CatalogTool("vocalExtract", "人声提取", "提取立体声中的人声清唱", "tool_audio.png", category = "audio", ohos = false),
        CatalogTool("audioSplit", "音频分割", "按段数等分切割为多个 MP3", "tool_trim.png", category = "audio", ohos = false),
        CatalogTool("ringtone", "铃声制作", "选段自动淡入淡出，1~40 秒", "tool_cut.png", category = "audio", ohos = false),
        CatalogTool("noiseGen", "白噪音生成", "白 / 粉 / 棕噪音，助眠专注", "tool_audio_convert.png", category = "audio", ohos = false),
        CatalogTool("audioCompress", "动态压缩", "音量忽大忽小压平，夜听舒适", "tool_volume.png", category = "audio", ohos = false),
        CatalogTool("crossfeed", "耳机修正", "模拟外放听感，久戴更放松", "tool_bgm.png", category = "audio", ohos = false),
        CatalogTool("spectrum", "频谱图生成", "全曲时频域彩色图，可当封面", "tool_image.png", category = "audio", extraCategories = listOf("image"), ohos = false),
        CatalogTool("audioFx", "音频特效器", "合唱 / 镶边 / 移相 / 颤音 / 跳动", "tool_bgm.png", category = "audio", ohos = false),
        CatalogTool("imageCrop", "图片裁剪", "按比例模板居中裁剪图片", "tool_crop.png", category = "image", ohos = false),
        CatalogTool("imageMosaic", "图片马赛克", "手势框选区域，局部打码", "tool_image.png", category = "image", ohos = false),
        CatalogTool("imageRotate", "图片旋转翻转", "旋转 / 镜像一键处理", "tool_rotate.png", category = "image", ohos = false),
        CatalogTool("imageAdjust", "图片调色", "暖色 / 冷色 / 黑白 / 复古 / 鲜明", "tool_color.png", category = "image", ohos = false),
        CatalogTool("imageText", "图片文字水印", "署名打标，颜色位置字号可调", "tool_watermark.png", category = "image", ohos = false),
        CatalogTool("imageConcat", "图片拼接", "2~4 张拼成长图 / 宽图", "tool_merge.png", category = "image", ohos = false),
        CatalogTool("imageResize", "图片缩放", "按宽度等比缩放不改比例", "tool_resize.png", category = "image", ohos = false),
        CatalogTool("gifFrames", "GIF 逐帧导出", "动图拆成 PNG 静图序列", "tool_frame.png", category = "image", ohos = false),
        CatalogTool("imageStrip", "图片去隐私", "清除定位设备等隐藏信息", "tool_image.png", category = "image", ohos = false),
        CatalogTool("mediaInfo", "媒体信息", "查看视频音频的编码与参数详情", "tool_md5.png", extraCategories = listOf("audio"), ohos = false)
    )

    /**
     * Returns a new list in catalog order; with both flags false every tool passes, and with both
     * true a tool must pass both checks.
     */
    fun filterTools(miniAppOnly: Boolean, ohosOnly: Boolean): List<CatalogTool> {
        return tools.filter { tool ->
            when {
                // miniAppOnly drops tools whose miniApp is false; no entry here sets miniApp, so
                // what survives depends on CatalogTool's default for it.
                miniAppOnly && !tool.miniApp -> false
                // ohosOnly drops every entry built with ohos = false, e.g. picWatermark and every
                // tool whose category is audio or image.
                ohosOnly && !tool.ohos -> false
                else -> true
            }
        }
    }

    /**
     * Pairs each category key with its display label; the keys are the same strings passed as
     * category and extraCategories, and no entry names video explicitly.
     */
    val categories: List<Pair<String, String>> = listOf(
        "video" to "视频处理",
        "audio" to "音频处理",
        "image" to "图片处理"
    )

    /** Default quick-access tool ids; restricted runtimes only get the download tool. */
    fun defaultToolIds(miniAppOnly: Boolean, ohosOnly: Boolean): List<String> {
        // Either flag alone is enough to fall back to the single download tool.
        return if (miniAppOnly || ohosOnly) {
            // videoDownload is built with ohos = false, so with ohosOnly true it is returned here
            // even though filterTools would not include it.
            listOf("videoDownload")
        } else {
            // All three ids exist both in tools and in openToolPage's mapping.
            listOf("videoDownload", "editWatermark", "resize")
        }
    }

    /**
     * Entry point for taps from MainPage; it only reads the runtime flags from ctx and forwards
     * ctx.pager, adding no work beyond that check.
     */
    fun routeTool(ctx: MainPage, id: String) {
        // Restricted runtimes only open tool pages on the Harmony channel
        if (!ctx.miniAppRuntime && !ctx.ohosRuntime || ctx.isHarmonyChannel) {
            // Reached when the condition, grouped as (!miniAppRuntime && !ohosRuntime) ||
            // isHarmonyChannel because && binds tighter than ||, is true. For example,
            // miniAppRuntime true and isHarmonyChannel false gives false || false, so the tap
            // opens nothing, while both runtime flags false opens the page on any channel.
            openToolPage(ctx.pager, id)
        }
    }

    /**
     * Maps a tool id to its page name and opens that page; unknown ids are ignored.
     */
    fun openToolPage(pager: IPager, id: String) {
        // Tool ids and page names mostly match but not always: md5 opens changeMd5, trimAudio
        // opens audioTrim, and crop opens cropVideo while the tool id cropVideo opens cropRegion,
        // so a page name can equal a different tool's id. The else branch returns from
        // openToolPage itself, before any router lookup.
        val pageId = when (id) {
            "watermark" -> "watermark"
            "editWatermark" -> "editWatermark"
            "picWatermark" -> "picWatermark"
            "md5" -> "changeMd5"
            "resize" -> "resizeVideo"
            "trimVideo" -> "trimVideo"
            "speed" -> "videoSpeed"
            "compress" -> "videoCompress"
            "extractFrame" -> "extractFrame"
            "rotate" -> "rotateVideo"
            "convert" -> "formatConvert"
            "merge" -> "mergeVideo"
            "gif" -> "video2gif"
            "crop" -> "cropVideo"
            "cropVideo" -> "cropRegion"
            "colorAdjust" -> "colorAdjust"
            "reverse" -> "reverseVideo"
            "mute" -> "muteReplace"
            "mirror" -> "mirrorVideo"
            "gif2mp4" -> "gif2mp4"
            "blurRegion" -> "blurRegion"
            "splitVideo" -> "splitVideo"
            "stabilize" -> "stabilize"
            "xfade" -> "xfade"
            "burnSubs" -> "burnSubs"
            "pip" -> "pip"
            "denoise" -> "denoise"
            "blurBg" -> "blurBg"
            "extractAudio" -> "extractAudio"
            "trimAudio" -> "audioTrim"
            "audioMerge" -> "audioMerge"
            "mixAudio" -> "mixAudio"
            "audioVolume" -> "audioVolume"
            "audioConvert" -> "audioConvert"
            "mixBgm" -> "mixBgm"
            "videoDownload" -> "videoDownload"
            "makeCover" -> "makeCover"
            "imageCompress" -> "imageCompress"
            "loudnorm" -> "loudnorm"
            "audioDenoise" -> "audioDenoise"
            "audioReverse" -> "audioReverse"
            "xfadeAudio" -> "xfadeAudio"
            "voiceChange" -> "voiceChange"
            "audioSpeed" -> "audioSpeed"
            "audioEq" -> "audioEq"
            "audioChannel" -> "audioChannel"
            "audioLoop" -> "audioLoop"
            "waveform" -> "waveform"
            "audioPitch" -> "audioPitch"
            "audioEcho" -> "audioEcho"
            "audio8d" -> "audio8d"
            "vocalRemove" -> "vocalRemove"
            "silenceCut" -> "silenceCut"
            "audioWiden" -> "audioWiden"
            "audioPhone" -> "audioPhone"
            "audioSegConcat" -> "audioSegConcat"
            "vocalExtract" -> "vocalExtract"
            "audioSplit" -> "audioSplit"
            "ringtone" -> "ringtone"
            "noiseGen" -> "noiseGen"
            "audioCompress" -> "audioCompress"
            "crossfeed" -> "crossfeed"
            "spectrum" -> "spectrum"
            "audioFx" -> "audioFx"
            "imageCrop" -> "imageCrop"
            "imageMosaic" -> "imageMosaic"
            "imageRotate" -> "imageRotate"
            "imageAdjust" -> "imageAdjust"
            "imageText" -> "imageText"
            "imageConcat" -> "imageConcat"
            "imageResize" -> "imageResize"
            "gifFrames" -> "gifFrames"
            "imageStrip" -> "imageStrip"
            "mediaInfo" -> "mediaInfo"
            "sharpen" -> "sharpen"
            else -> return
        }
        // The router is fetched from the pager by the module name KRRouterModule each time a page
        // is opened.
        val router = pager.acquireModule<RouterModule>("KRRouterModule")
        // An empty JSONObject is passed, so no tool page receives start parameters from this path.
        router.openPage(pageId, JSONObject())
    }
}
