/*
 * Registry mapping module names and aliases to ModuleInfo entries for one render context.
 * Registration with null export info is ignored; lookups with null, empty or unknown names return
 * null.
 */
package app.module;

import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {

    public final RenderContext context;
    public final ConcurrentHashMap<String, ModuleInfo> modules;

    public ModuleManager(RenderContext context) {
        this.context = context;
        this.modules = new ConcurrentHashMap<>();
    }

    public void register(Class<? extends RenderModule> moduleClass, ModuleExportInfo moduleExportInfo) {
        if (moduleExportInfo == null) {
            return;
        }
        ModuleInfo module = new ModuleInfo(context, moduleClass, moduleExportInfo);
        String[] aliases = module.getAliases();
        if (aliases != null) {
            // Aliases go in before the primary name, and an existing key is never replaced: if
            // module A already owns "x", a later module B aliased "x" is only reachable by its
            // other keys.
            for (String alias : aliases) {
                if (!modules.containsKey(alias)) {
                    modules.put(alias, module);
                }
            }
        }
        String name = module.getName();
        if (name != null && !modules.containsKey(name)) {
            modules.put(name, module);
        }
    }

    public RenderModule getModule(String moduleName) {
        if (moduleName == null || moduleName.length() == 0) {
            return null;
        }
        ModuleInfo info = modules.get(moduleName);
        if (info != null) {
            return info.getInstance();
        }
        return null;
    }

}
