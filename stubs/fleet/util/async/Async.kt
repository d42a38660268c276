// Stand-in for the host's API.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

inline fun <T> catching(block: () -> T): Result<T> = runCatching(block).onFailure { if (it is CancellationException) throw it }
