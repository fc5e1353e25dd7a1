/*
 * Employee record carried in a session, where null roles means no non-blank roles.
 */
package app.access

data class AkCoreEmployee(
    val id: String,
    val name: String,
    val jobId: String,
    val tel: String?,
    val roles:MutableList<String>?
)
