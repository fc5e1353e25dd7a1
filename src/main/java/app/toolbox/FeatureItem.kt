package app.toolbox

/** A feature line of the home tab; icon is the one-character badge text. */
data class FeatureItem(
    val title: String,
    val desc: String,
    val icon: String,
)
