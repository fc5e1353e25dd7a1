/*
 * Abstract host for render modules: root view, view lookup by integer id, named module lookup that
 * may throw, and event dispatch with a data map.
 */
package app.module;

import android.view.View;

import com.tencent.kuikly.core.render.android.exception.KuiklyRenderModuleExportException;

import java.util.Map;

public abstract class RenderContext {

    public abstract View getRootView();
    public abstract RenderModule getModule(String moduleName) throws KuiklyRenderModuleExportException;
    public abstract void sendEvent(String event, Map<String, Object> data);
    public abstract View getView(int id);
}
