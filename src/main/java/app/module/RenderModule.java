package app.module;

import com.tencent.kuikly.core.render.android.export.IKuiklyRenderModuleExport;

/** A render-side module as ModuleManager registers and RenderContext hands it out. */
public interface RenderModule extends IKuiklyRenderModuleExport {
}
