package logging

/** 调试日志接口；log 与 debug 都等同 d */
interface Logger {
    fun d(tag: String, msg: String)

    fun log(tag: String, msg: String) = d(tag, msg)

    fun debug(tag: String, msg: String) = d(tag, msg)
}
