/*
 * Connects the host's native layer to the Kotlin side and registers the named page routes it can
 * open. The first call into callKotlinMethod does one-time setup: it registers every route,
 * creates a NativeBridge and registers it with BridgeManager under the string passed as the first
 * parameter. That call and every later one are then handed to BridgeManager.callKotlinMethod
 * unchanged. Calls the Kotlin side makes back toward the host go through the NativeBridge, whose
 * delegate forwards them to this entry's delegate.
 */
package com.tencent.kuikly.core.android

import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.NativeBridge
import app.download.AboutPage
import app.download.UserAgreementPage
import app.download.PrivacyPolicyPage
import app.download.MediaCachePage
import app.download.TorrentTaskPage
import app.download.FetchPage
import app.corestatus.CoreStatusPage
import app.corestatus.VideoSynthPage
import app.corestatus.GrabResultPage
import app.corestatus.TaskGrabProcessingPage
import app.download.LoginPage
import app.download.MainPage
import app.download.MusicPlayerPage
import app.download.FetchHistoryPage
import app.download.RenderTestPage
import app.download.PointsLogPage
import app.download.RechargePage
import app.download.ResourceBrowsePage
import app.download.ResourcePage
import app.download.RouterPage
import app.download.TicketDetailPage
import app.download.TicketListPage
import app.download.TicketSubmitPage
import app.audio2.Audio8DPager
import app.audio2.AudioToolPage
import app.audio2.AudioCompressPage
import app.audio2.AudioConvertPage
import app.audio2.AudioDenoisePage
import app.audio2.AudioEchoPage
import app.audio2.AudioEqPage
import app.audio2.AudioFxPage
import app.audio2.AudioLoopPage
import app.audio2.AudioMergePage
import app.audio2.AudioPhonePage
import app.audio2.AudioPitchPage
import app.audio2.AudioReversePage
import app.audio2.AudioConcatPage
import app.audio2.AudioSpeedPage
import app.audio2.AudioSplitPage
import app.audio2.AudioTrimPage
import app.audio2.AudioVolumePage
import app.audio2.AudioWidenPage
import app.audio2.BlurBgPage
import app.audio2.BlurRegionPage
import app.audio2.VideoMd5Page
import app.audio2.VideoColorPage
import app.audio2.VideoCoverPage
import app.audio2.VideoToolPage
import app.audio2.VideoCropPage
import app.audio2.VideoCropPage2
import app.audio2.AudioMergePager
import app.audio2.EarFixPage
import app.audio2.DenoisePage
import app.audio2.ToolboxEditPage
import app.audio2.WatermarkEditPage
import app.audio2.AudioExtractPage
import app.audio2.VideoFrameExtractPage
import app.audio2.VideoFormatPage
import app.audio2.GifToMp4Page
import app.audio2.GifFrameExportPage
import app.audio2.ImageColorPage
import app.audio2.ImageCompressPage
import app.audio2.ImageConcatPager
import app.audio2.ImageCropPage
import app.audio2.MosaicPage
import app.audio2.ImagePreviewPage
import app.audio2.ImageResizePage
import app.audio2.ImageRotatePage
import app.audio2.ImageStripPager
import app.audio2.WatermarkPage3
import app.audio2.LoudnessNormPage
import app.audio2.MediaInfoPager
import app.audio2.VideoMergePage
import app.audio2.MirrorVideoPager
import app.audio2.AudioMixPage
import app.audio2.VideoMixPage
import app.audio2.VideoAudioPage
import app.audio2.NoiseGenPage
import app.audio2.WatermarkPage2
import app.audio2.PipMergePage
import app.audio2.VideoResizePage
import app.audio2.ReverseVideoPage
import app.audio2.RingtonePage
import app.audio2.VideoRotatePage
import app.audio2.VideoSharpenPager
import app.audio2.SilenceCutPage
import app.audio2.SpectrumPage
import app.audio2.SplitVideoPage
import app.audio2.VideoStabilizePage
import app.audio2.BurnSubsPage
import app.audio2.TaskProcessingPage
import app.audio2.ResultDetailPage
import app.audio2.ToolResultPage
import app.audio2.MediaDetailPage
import app.audio2.ToolTaskListPage
import app.audio2.VideoTrimPage
import app.audio2.VideoToGifPager
import app.audio2.VideoCompressPage
import app.audio2.MagnetDownloadPage
import app.audio2.VideoSpeedPage
import app.audio2.VideoSynthesisPage
import app.audio2.VocalExtractPage
import app.audio2.VocalRemovePage
import app.audio2.VoiceChangerPager
import app.audio2.WatermarkPage
import app.audio2.WaveformPage
import app.audio2.CrossfadeSettingPage
import app.audio2.TransitionPage
import app.download.TorrentFilesPage
import app.download.TutorialPage
import app.download.VideoPlayerPage

/**
 * Implements IKuiklyCoreEntry as a two-way adapter. callKotlinMethod carries calls inward to
 * BridgeManager, and the bridge it builds carries callNative calls outward to the delegate. The
 * only state is the one-time setup flag and the delegate reference.
 */
class JalderelCoreEntry: IKuiklyCoreEntry {
    /**
     * Guards the one-time setup in callKotlinMethod. It starts false and is set once, during the
     * first call, and nothing here resets it. This means routes and the bridge are registered once
     * for each instance of this class.
     */
    private var hadRegisterNativeBridge = false

    /**
     * The host-side receiver for outgoing native calls. The bridge delegate reads it on each call
     * rather than capturing it at setup, so a delegate assigned or replaced after the first
     * callKotlinMethod is still used.
     */
    override var delegate: IKuiklyCoreEntry.Delegate? = null

    /**
     * Single inbound entry point from the host. It takes a method id and six untyped parameters
     * and passes them to BridgeManager unchanged. The first invocation also performs setup, so
     * that call has an extra requirement on param0 (see below).
     */
    override fun callKotlinMethod(
        methodId: Int,
        param0: Any?,
        param1: Any?,
        param2: Any?,
        param3: Any?,
        param4: Any?,
        param5: Any?
    ) {
        // Setup runs only while the flag is false. After the first call, later calls skip straight
        // to the forwarding line at the end.
        if (!hadRegisterNativeBridge) {
            // Routes are registered before the bridge is registered and before the call is
            // forwarded. This way, a first call that asks to open a page can already find its
            // route name.
            triggerRegisterPages()
            // The flag is set before the bridge is created. If setContextThread, the NativeBridge
            // constructor or the registration below throws, the flag stays true, so the next call
            // will not repeat setup.
            hadRegisterNativeBridge = true

            // Called once, ahead of creating the bridge, with the argument true.
            NativeBridge.setContextThread(true)

            // One bridge is created for each instance of this entry, during its first call.
            val nativeBridge = NativeBridge()
            // An anonymous adapter that turns each outgoing callNative into a call on this entry's
            // delegate, keeping the same method id and parameter order.
            nativeBridge.delegate = object : NativeBridge.NativeBridgeDelegate {
                override fun callNative(
                    methodId: Int,
                    param0: Any?,
                    param1: Any?,
                    param2: Any?,
                    param3: Any?,
                    param4: Any?,
                    param5: Any?
                ): Any? {
                    // If no delegate is set, the safe call skips the host and returns null, so the
                    // Kotlin caller receives null instead of an exception.
                    return delegate?.callNative(methodId, param0, param1, param2, param3, param4, param5)
                }
            }
            // Uses the first call's param0 as the key for the bridge. The cast requires a non-null
            // String: a null or any other type throws ClassCastException here, and the call is
            // then not forwarded. The same param0 is also passed on, unchanged, in the forwarding
            // line below.
            BridgeManager.registerNativeBridge(param0 as String, nativeBridge)
        }
        // Runs for every call, including the first one after setup. Its return value is discarded
        // because this method returns Unit.
        BridgeManager.callKotlinMethod(methodId, param0, param1, param2, param3, param4, param5)
    }

    /**
     * Reports BridgeManager's current catchException setting as it is at the time of the call,
     * without storing a copy.
     */
    override fun catchException(): Boolean {
        return BridgeManager.catchException
    }

    /**
     * Maps each route name string to a factory lambda. Each lambda creates a new page object every
     * time it is invoked, so pages share no instance through this table. The class names do not
     * always match their route names. For example, "cropRegion" builds VideoCropPage and
     * "cropVideo" builds VideoCropPage2. To find which page opens, look up the exact string in
     * this table.
     */
    override fun triggerRegisterPages() {
        BridgeManager.registerPageRouter("about") { AboutPage() }
        BridgeManager.registerPageRouter("agreement") { UserAgreementPage() }
        BridgeManager.registerPageRouter("privacy") { PrivacyPolicyPage() }
        BridgeManager.registerPageRouter("cacheManager") { MediaCachePage() }
        BridgeManager.registerPageRouter("download") { TorrentTaskPage() }
        BridgeManager.registerPageRouter("fetch") { FetchPage() }
        BridgeManager.registerPageRouter("grabCoreManager") { CoreStatusPage() }
        BridgeManager.registerPageRouter("taskGrabMerge") { VideoSynthPage() }
        BridgeManager.registerPageRouter("taskGrabProcessing") { TaskGrabProcessingPage() }
        BridgeManager.registerPageRouter("taskGrabResult") { GrabResultPage() }
        BridgeManager.registerPageRouter("login") { LoginPage() }
        BridgeManager.registerPageRouter("main") { MainPage() }
        BridgeManager.registerPageRouter("musicPlayer") { MusicPlayerPage() }
        BridgeManager.registerPageRouter("myfetch") { FetchHistoryPage() }
        BridgeManager.registerPageRouter("ohostest") { RenderTestPage() }
        BridgeManager.registerPageRouter("pointslog") { PointsLogPage() }
        BridgeManager.registerPageRouter("recharge") { RechargePage() }
        BridgeManager.registerPageRouter("resourceBrowse") { ResourceBrowsePage() }
        BridgeManager.registerPageRouter("resourceManager") { ResourcePage() }
        BridgeManager.registerPageRouter("router") { RouterPage() }
        BridgeManager.registerPageRouter("ticketDetail") { TicketDetailPage() }
        BridgeManager.registerPageRouter("ticket") { TicketListPage() }
        BridgeManager.registerPageRouter("ticketSubmit") { TicketSubmitPage() }
        // From here on, the routes build the audio, video and image tool pages imported from the
        // audio2 package. Each route name is paired with exactly one page class.
        BridgeManager.registerPageRouter("audio8d") { Audio8DPager() }
        BridgeManager.registerPageRouter("audioChannel") { AudioToolPage() }
        BridgeManager.registerPageRouter("audioCompress") { AudioCompressPage() }
        BridgeManager.registerPageRouter("audioConvert") { AudioConvertPage() }
        BridgeManager.registerPageRouter("audioDenoise") { AudioDenoisePage() }
        BridgeManager.registerPageRouter("audioEcho") { AudioEchoPage() }
        BridgeManager.registerPageRouter("audioEq") { AudioEqPage() }
        BridgeManager.registerPageRouter("audioFx") { AudioFxPage() }
        BridgeManager.registerPageRouter("audioLoop") { AudioLoopPage() }
        BridgeManager.registerPageRouter("audioMerge") { AudioMergePage() }
        BridgeManager.registerPageRouter("audioPhone") { AudioPhonePage() }
        BridgeManager.registerPageRouter("audioPitch") { AudioPitchPage() }
        BridgeManager.registerPageRouter("audioReverse") { AudioReversePage() }
        BridgeManager.registerPageRouter("audioSegConcat") { AudioConcatPage() }
        BridgeManager.registerPageRouter("audioSpeed") { AudioSpeedPage() }
        BridgeManager.registerPageRouter("audioSplit") { AudioSplitPage() }
        BridgeManager.registerPageRouter("audioTrim") { AudioTrimPage() }
        BridgeManager.registerPageRouter("audioVolume") { AudioVolumePage() }
        BridgeManager.registerPageRouter("audioWiden") { AudioWidenPage() }
        BridgeManager.registerPageRouter("blurBg") { BlurBgPage() }
        BridgeManager.registerPageRouter("blurRegion") { BlurRegionPage() }
        BridgeManager.registerPageRouter("changeMd5") { VideoMd5Page() }
        BridgeManager.registerPageRouter("colorAdjust") { VideoColorPage() }
        BridgeManager.registerPageRouter("makeCover") { VideoCoverPage() }
        BridgeManager.registerPageRouter("createStudio") { VideoToolPage() }
        BridgeManager.registerPageRouter("cropRegion") { VideoCropPage() }
        BridgeManager.registerPageRouter("cropVideo") { VideoCropPage2() }
        // The route name here does not follow the class name: "xfadeAudio" builds AudioMergePager,
        // which is a different class from AudioMergePage registered under "audioMerge".
        BridgeManager.registerPageRouter("xfadeAudio") { AudioMergePager() }
        BridgeManager.registerPageRouter("crossfeed") { EarFixPage() }
        BridgeManager.registerPageRouter("denoise") { DenoisePage() }
        BridgeManager.registerPageRouter("editMyTools") { ToolboxEditPage() }
        BridgeManager.registerPageRouter("editWatermark") { WatermarkEditPage() }
        BridgeManager.registerPageRouter("extractAudio") { AudioExtractPage() }
        BridgeManager.registerPageRouter("extractFrame") { VideoFrameExtractPage() }
        BridgeManager.registerPageRouter("formatConvert") { VideoFormatPage() }
        BridgeManager.registerPageRouter("gif2mp4") { GifToMp4Page() }
        BridgeManager.registerPageRouter("gifFrames") { GifFrameExportPage() }
        BridgeManager.registerPageRouter("imageAdjust") { ImageColorPage() }
        BridgeManager.registerPageRouter("imageCompress") { ImageCompressPage() }
        BridgeManager.registerPageRouter("imageConcat") { ImageConcatPager() }
        BridgeManager.registerPageRouter("imageCrop") { ImageCropPage() }
        BridgeManager.registerPageRouter("imageMosaic") { MosaicPage() }
        BridgeManager.registerPageRouter("imagePreview") { ImagePreviewPage() }
        BridgeManager.registerPageRouter("imageResize") { ImageResizePage() }
        BridgeManager.registerPageRouter("imageRotate") { ImageRotatePage() }
        BridgeManager.registerPageRouter("imageStrip") { ImageStripPager() }
        // "imageText", "picWatermark" and "watermark" build three separate classes:
        // WatermarkPage3, WatermarkPage2 and WatermarkPage. "editWatermark" builds
        // WatermarkEditPage, a fourth class.
        BridgeManager.registerPageRouter("imageText") { WatermarkPage3() }
        BridgeManager.registerPageRouter("loudnorm") { LoudnessNormPage() }
        BridgeManager.registerPageRouter("mediaInfo") { MediaInfoPager() }
        BridgeManager.registerPageRouter("mergeVideo") { VideoMergePage() }
        BridgeManager.registerPageRouter("mirrorVideo") { MirrorVideoPager() }
        BridgeManager.registerPageRouter("mixAudio") { AudioMixPage() }
        BridgeManager.registerPageRouter("mixBgm") { VideoMixPage() }
        BridgeManager.registerPageRouter("muteReplace") { VideoAudioPage() }
        BridgeManager.registerPageRouter("noiseGen") { NoiseGenPage() }
        BridgeManager.registerPageRouter("picWatermark") { WatermarkPage2() }
        BridgeManager.registerPageRouter("pip") { PipMergePage() }
        BridgeManager.registerPageRouter("resizeVideo") { VideoResizePage() }
        BridgeManager.registerPageRouter("reverseVideo") { ReverseVideoPage() }
        BridgeManager.registerPageRouter("ringtone") { RingtonePage() }
        BridgeManager.registerPageRouter("rotateVideo") { VideoRotatePage() }
        BridgeManager.registerPageRouter("sharpen") { VideoSharpenPager() }
        BridgeManager.registerPageRouter("silenceCut") { SilenceCutPage() }
        BridgeManager.registerPageRouter("spectrum") { SpectrumPage() }
        BridgeManager.registerPageRouter("splitVideo") { SplitVideoPage() }
        BridgeManager.registerPageRouter("stabilize") { VideoStabilizePage() }
        BridgeManager.registerPageRouter("burnSubs") { BurnSubsPage() }
        // These five routes build pages for task progress and results: "taskProcessing",
        // "toolResultDetail", "toolResultList", "toolResult" and "toolTasks". They are distinct
        // from "taskGrabProcessing" and "taskGrabResult" registered near the top.
        BridgeManager.registerPageRouter("taskProcessing") { TaskProcessingPage() }
        BridgeManager.registerPageRouter("toolResultDetail") { ResultDetailPage() }
        BridgeManager.registerPageRouter("toolResultList") { ToolResultPage() }
        BridgeManager.registerPageRouter("toolResult") { MediaDetailPage() }
        BridgeManager.registerPageRouter("toolTasks") { ToolTaskListPage() }
        BridgeManager.registerPageRouter("trimVideo") { VideoTrimPage() }
        BridgeManager.registerPageRouter("video2gif") { VideoToGifPager() }
        BridgeManager.registerPageRouter("videoCompress") { VideoCompressPage() }
        // "videoDownload" builds MagnetDownloadPage from the audio2 package, while "download" near
        // the top builds TorrentTaskPage from the download package.
        BridgeManager.registerPageRouter("videoDownload") { MagnetDownloadPage() }
        BridgeManager.registerPageRouter("videoSpeed") { VideoSpeedPage() }
        BridgeManager.registerPageRouter("videoSynthesis") { VideoSynthesisPage() }
        BridgeManager.registerPageRouter("vocalExtract") { VocalExtractPage() }
        BridgeManager.registerPageRouter("vocalRemove") { VocalRemovePage() }
        BridgeManager.registerPageRouter("voiceChange") { VoiceChangerPager() }
        BridgeManager.registerPageRouter("watermark") { WatermarkPage() }
        BridgeManager.registerPageRouter("waveform") { WaveformPage() }
        // The two crossfade routes point to different classes: "xfade" builds CrossfadeSettingPage
        // and "xfadeSetting" builds TransitionPage.
        BridgeManager.registerPageRouter("xfade") { CrossfadeSettingPage() }
        BridgeManager.registerPageRouter("xfadeSetting") { TransitionPage() }
        // The final routes return to classes from the download package. "videoPlayer" is the last
        // entry and completes the route table before the bridge is created.
        BridgeManager.registerPageRouter("torrentFiles") { TorrentFilesPage() }
        BridgeManager.registerPageRouter("tutorial") { TutorialPage() }
        BridgeManager.registerPageRouter("videoPlayer") { VideoPlayerPage() }
    }

}
