/*
 * Holds one tutorial video's metadata, its URL and local path.
 */
package app.download

data class TutorialVideo(val id: Long, val platform: String, val title: String, val url: String, val duration: Int, val version: Int, val localPath: String)
