/*
 * Attributes read by NavBarView: title is observable, so views reading it can refresh when it
 * changes, while isHidden is a plain flag.
 */
package app.download

import com.tencent.kuikly.core.base.ComposeAttr
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable

class NavBarAttr : ComposeAttr() {
    var title by observable(ObservableThreadSafetyMode.NONE, "")
    var isHidden = false
}
