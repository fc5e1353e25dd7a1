/*
 * Lets the rendering framework run background work on the same two-thread pool that every
 * runOnSubThreadPool caller shares.
 */
package app.jalderel.render

import com.tencent.kuikly.core.render.android.adapter.IKRThreadAdapter

// 将子线程任务交给 SubThreadExecutor 中的线程池执行。
class ThreadAdapter : IKRThreadAdapter {
    override fun executeOnSubThread(task: () -> Unit) {
        runOnSubThreadPool(task)
    }
}
