/*
 * Holds the registration name and aliases of a render module class, read from its
 * RegisterComponent annotation; without the annotation both stay null. getInstance checks the
 * destroyed flag first without locking, then again under the instance's monitor.
 */
package app.module;

import app.annotation.RegisterComponent;

public class ModuleInfo {
    public final RenderContext context;
    public String name;
    public String[] aliases;

    /**
     * Volatile so the unlocked check in getInstance sees a change made on another thread.
     */
    public volatile boolean destroyed = false;

    public ModuleInfo(RenderContext context, Class<? extends RenderModule> moduleClazz, ModuleExportInfo moduleExportInfo) {
        this.context = context;
        RegisterComponent regMod = moduleClazz.getAnnotation(RegisterComponent.class);
        if (regMod != null) {
            name = regMod.name();
            aliases = regMod.names();
        }
    }

    public RenderModule getInstance() {
        if (destroyed) {
            return null;
        }
        synchronized (this) {
            if (!destroyed) {
                // No instance is created here; a holder that is still active fails with a NullPointerException.
                throw null;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }
}
