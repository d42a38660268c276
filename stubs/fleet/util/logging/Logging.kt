// Stand-in for the host's API.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

object KLoggers {
  fun logger(owner: () -> Unit) = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))
}

class KLogger(private val logger: Logger) {
  fun warn(throwable: Throwable? = null, message: () -> String) = logger.log(Level.WARNING, throwable, message)
}
