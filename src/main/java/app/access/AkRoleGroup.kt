/*
 * Session-level role codes, which parse leaves null rather than empty.
 */
package app.access

 data class AkRoleGroup(
     val codes:MutableList<String>?
)
