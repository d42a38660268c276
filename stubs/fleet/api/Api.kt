// Stand-in for the host's API.
package fleet.api

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.*

enum class Os { Linux, Windows, Macos }

val Os.isWindows: Boolean get() = this == Os.Windows

data class HostId(val id: String)

data class ProtocolPath(val os: Os, val segments: List<String>) {
  val name: String get() = segments.last()

  fun child(name: String) = copy(segments = segments + name)

  fun joinToString(): String = if (os.isWindows) segments.joinToString("\\") else segments.joinToString("/", "/")

  override fun toString() = joinToString()

  companion object {
    fun ofOrNull(path: String, os: Os): ProtocolPath? {
      val absolute = if (os.isWindows) path.matches(Regex("[A-Za-z]:[\\\\/].*")) else path.startsWith("/")
      return if (absolute) ProtocolPath(os, path.split(*if (os.isWindows) arrayOf("/", "\\") else arrayOf("/")).filter { it.isNotEmpty() }) else null
    }
  }
}

data class FileAddress(val hostId: HostId, val path: ProtocolPath)

class DirectoryEntry(val name: String, internal val directory: Boolean)

val DirectoryEntry.isDirectoryOrDirectorySymlink: Boolean get() = directory

open class FsApi

fun FsApi.exists(path: ProtocolPath): Boolean = File(path.joinToString()).exists()

fun FsApi.listDirectoryOrNull(path: ProtocolPath, resolveSymlinks: Boolean): List<DirectoryEntry>? =
  File(path.joinToString()).listFiles()?.map {
    DirectoryEntry(it.name, it.isDirectory && (resolveSymlinks || !Files.isSymbolicLink(it.toPath())))
  }

open class ExecApi

class Execution(val exitCode: Int, val stdout: String, val stderr: String)

suspend fun ExecApi.execute(command: String, args: List<String>): Execution = withContext(Dispatchers.IO) {
  val process = ProcessBuilder(listOf(command) + args).start()
  process.outputStream.close()
  val stderr = async { process.errorStream.reader().readText() }
  val stdout = process.inputStream.reader().readText()
  Execution(process.waitFor(), stdout, stderr.await())
}
