/*
 * Holds one recharge plan's price and points, plus a hot flag, defaulting false.
 */
package app.download

data class RechargePlan(val price: Int, val points: Int, val hot: Boolean = false)
