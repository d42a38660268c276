// Stand-in for the host's API.
package fleet.common.topology

import fleet.api.*
import fleet.common.*
import java.util.concurrent.CopyOnWriteArrayList

val connectedHosts: MutableList<Host> = CopyOnWriteArrayList()

class Host(val hostId: HostId) {
  val os = System.getProperty("os.name").let { if (it.startsWith("Windows")) Os.Windows else if (it.startsWith("Mac")) Os.Macos else Os.Linux }
  val exec = ExecService()
  val fs = HostFs(FsService(os))
}

class HostFs(val fs: FsService)

val FsService.servingHostId: HostId get() = connectedHosts.first { it.fs.fs === this }.hostId
