package app.module;

/** What ModuleManager.register is given for a module class; null means "not exported". */
public class ModuleExportInfo {
}
