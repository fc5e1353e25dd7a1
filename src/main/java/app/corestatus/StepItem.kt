package app.corestatus

/** One step of the grab progress list; state: -1 pending, 0 running, 1 done, 2 skipped, 3 failed (see stepLabel). */
data class StepItem(
    val name: String,
    val state: Int,
)
