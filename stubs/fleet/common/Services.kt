// Stand-in for the host's API.
package fleet.common

import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.Os

class FsService(val os: Os) : FsApi()

class ExecService : ExecApi()
