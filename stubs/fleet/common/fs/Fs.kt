// Stand-in for the host's API.
package fleet.common.fs

import fleet.api.HostId
import fleet.common.topology.connectedHosts
import kotlin.reflect.KClass

fun <T : Any> service(hostId: HostId, kind: KClass<T>): T? =
  connectedHosts.firstOrNull { it.hostId == hostId }?.let { listOf(it.exec, it.fs.fs).filterIsInstance(kind.java).firstOrNull() }
