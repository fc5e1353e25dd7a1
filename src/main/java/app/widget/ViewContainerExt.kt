package app.widget

import com.tencent.kuikly.core.base.ViewContainer

/**
 * 为 ViewContainer<*, *> 添加 ValidatedInput 扩展函数
 * 使用 DSL 方式创建自定义组件
 */
fun ViewContainer<*, *>.addValidatedInput(init: ValidatedInput.() -> Unit) {
    // The init block configures the new ValidatedInput before this container holds it.
    addChild(ValidatedInput(), init)
}

/** AkInput is the ValidatedInput component under the name the pages use. */
fun ViewContainer<*, *>.AkInput(init: ValidatedInput.() -> Unit) = addValidatedInput(init)
