package pro.zaldetra.m1.ui

/** What an operation card shows under its header: the operation's figures and the last action's note. */
data class OperationDetails(
    val rows: List<Pair<String, String>>,
    val note: String? = null,
)
