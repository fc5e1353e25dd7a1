package app.toolbox

/** A row of the mine tab menu; icon is an asset name. */
data class MenuItem(
    val title: String,
    val subtitle: String,
    val icon: String,
)
