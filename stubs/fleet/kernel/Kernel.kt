// Stand-in for the host's API.
package fleet.kernel

import kotlinx.coroutines.delay

suspend fun <T : Any> waitForNotNull(block: () -> T?): T {
  while (true) {
    block()?.let { return it }
    delay(10)
  }
}
