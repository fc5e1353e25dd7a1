/*
 * Lists the login, logout and custom event kinds; declaration order fixes each ordinal.
 */
package event

/** 事件类型；枚举名即事件名前缀 */
enum class EventType {
    CoreLogin,
    CoreLogout,
    CustomEvent,
}
