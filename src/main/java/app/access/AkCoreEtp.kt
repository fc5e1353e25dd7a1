/*
 * Company record of a session, stored under the "etp" key.
 */
package app.access

data class AkCoreEtp(val id: String, val name: String)
