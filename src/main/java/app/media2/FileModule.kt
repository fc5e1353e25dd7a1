/*
 * Registers the native file module as NativeFileModule and adds no methods of its own.
 */
package app.media2

import com.tencent.kuikly.core.module.Module

/** 文件模块（空实现）。 */
class FileModule : Module() {
    override fun moduleName(): String = "NativeFileModule"
}
