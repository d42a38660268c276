/*
 * Turns user-configured PHP interpreter and Composer paths into toolchain descriptions, and finds
 * candidate executables in a directory. The public `toToolchainDescription` overloads take their
 * exec, file-system and OS context from a host and pass it to the internal one. That one checks
 * that the file exists and runs it with a version flag. It parses the version from the output and
 * stores it in the description's properties under `versionKey`, which `phpVersion` reads back. The
 * discovery functions list a directory, keep non-directory entries whose names fit, and sort them.
 */
package fleet.php.common

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.execute
import fleet.api.exists
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.isWindows
import fleet.api.listDirectoryOrNull
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.fs.service
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.Host
import fleet.common.topology.servingHostId
import fleet.kernel.waitForNotNull
import fleet.php.protocol.PHP_COMPOSER_KIND
import fleet.php.protocol.PHP_TOOLCHAIN_KIND
import fleet.schema.common.schemaForType
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainDescription.ToolchainPropertiesDomain
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.protocol.withGroup
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import fleet.util.openmap.SerializableKey
import fleet.util.openmap.SerializableOpenMap
import kotlin.reflect.typeOf
import kotlinx.serialization.builtins.serializer

private val logger = KLoggers.logger {}

/**
 * Holds the user's configured interpreters, stored only at host level and empty by default.
 */
val phpInterpretersSettingsKey: SettingsKey<List<PhpTool>> = SettingsKey(
  key = "php.interpreters",
  defaultValue = emptyList(),
  locations = setOf(SettingsLocation.HOST),
  schema = lazy { schemaForType(typeOf<List<PhpTool>>(), emptyList()) },
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
)

val phpComposerExecutablesSettingsKey: SettingsKey<List<PhpTool>> = SettingsKey(
  key = "php.composer.executables",
  defaultValue = emptyList(),
  locations = setOf(SettingsLocation.HOST),
  schema = lazy { schemaForType(typeOf<List<PhpTool>>(), emptyList()) },
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
)

/**
 * Property key under which the detected version string lives inside a description's properties.
 */
private val versionKey = SerializableKey<String, ToolchainPropertiesDomain>(
  "php.version",
  String.serializer()
)

/**
 * An optional version suffix of a digit, a dot and a digit, as in "php8.2", then an optional ".exe".
 */
private val PHP_INTERPRETER_PATTERN =
  Regex("^php([0-9]\\.[0-9])?(\\.exe)?$")

@Deprecated("use overload with Host")
suspend fun PhpTool.toToolchainDescription(fsService: FsService, kind: ToolchainKind): ToolchainDescription? {
  // Suspends until an `ExecService` is registered for the file service's serving host.
  val exec = waitForNotNull { service(fsService.servingHostId, ExecService::class) }
  return toToolchainDescription(fsService.servingHostId, exec, fsService, fsService.os, kind)
}


suspend fun PhpTool.toToolchainDescription(host: Host, kind: ToolchainKind): ToolchainDescription? {
  return toToolchainDescription(host.hostId, host.exec, host.fs.fs, host.os, kind)
}

/**
 * Returns null when the path cannot be parsed for `os` or the file does not exist. An unrecognized
 * kind still yields a description, named "PHP" unless `name` is set, with no version property.
 */
internal suspend fun PhpTool.toToolchainDescription(hostId: HostId, exec: ExecApi, fs: FsApi, os: Os, kind: ToolchainKind): ToolchainDescription? {
  val phpExecutablePath = ProtocolPath.ofOrNull(path, os) ?: return null
  val executableFileAddress = FileAddress(hostId, phpExecutablePath)
  if (!fs.exists(phpExecutablePath)) return null
  val version = when (kind) {
    PHP_TOOLCHAIN_KIND -> exec.findPhpExecutableVersion(phpExecutablePath)
    PHP_COMPOSER_KIND -> exec.findPhpComposerExecutableVersion(phpExecutablePath)
    else -> null
  }
  val defaultName = when(kind){
    PHP_TOOLCHAIN_KIND -> "PHP"
    PHP_COMPOSER_KIND -> "Composer"
    else -> "PHP"
  }

  return ToolchainDescription(
    executableFileAddress,
    name ?: defaultName,
    ToolchainDescription.emptyProperties.withPhpVersion(version).withGroup(group)
  )
}

/**
 * Takes the second space-separated token, so "PHP 8.2.1 (cli)" gives "8.2.1".
 */
private suspend fun ExecApi.findPhpExecutableVersion(executable: ProtocolPath): String? =
  findExecutableVersion(executable, "PHP", "--version") { it.split(" ").getOrNull(1)?.trim() }

/**
 * Takes the third token, so "Composer version 2.6.5 ..." gives "2.6.5".
 */
private suspend fun ExecApi.findPhpComposerExecutableVersion(executable: ProtocolPath): String? =
  findExecutableVersion(executable, "PHP Composer", "-V") { it.split(" ").getOrNull(2)?.trim() }

private suspend fun ExecApi.findExecutableVersion(executable: ProtocolPath,
                                                  type: String,
                                                  arg: String,
                                                  outputProcessor: (String) -> String?): String? {
  // A launch failure is logged and turned into a null version rather than thrown.
  val execution = catching { execute(executable.joinToString(), listOf(arg)) }.onFailure {
    logger.warn(it) { "Can't detect $type version of $executable due to the error" }
  }.getOrNull() ?: return null
  if (execution.exitCode != 0) {
    logger.warn { "Can't detect $type version of $executable due to the error: ${execution.stderr}" }
    return null
  }
  // Falls back to stderr when stdout is blank, so tools that print their version there are still
  // parsed.
  return outputProcessor(execution.stdout.takeIf { it.isNotBlank() } ?: execution.stderr)
}

private fun SerializableOpenMap<ToolchainPropertiesDomain>.withPhpVersion(version: String?): SerializableOpenMap<ToolchainPropertiesDomain> {
  // A null version leaves the properties unchanged instead of storing an empty entry.
  return if (version == null) this
  else assoc(versionKey, version)
}

val SerializableOpenMap<ToolchainPropertiesDomain>.phpVersion: String?
  get() = get(versionKey)

suspend fun discoverPhpCandidatesInDirectory(fsApi: FsApi, os: Os, directory: ProtocolPath): List<ProtocolPath> {
  val dirEntries = fsApi.listDirectoryOrNull(directory, true) ?: return emptyList()
  return dirEntries
    .filter { it.name.matches(PHP_INTERPRETER_PATTERN) && (!os.isWindows || it.name.endsWith(".exe")) }
    .filterNot { it.isDirectoryOrDirectorySymlink }
    .sortedBy { it.name.substringBeforeLast('.') }
    .map {
      directory.child(it.name)
    }
}

suspend fun discoverPhpComposerCandidatesInDirectory(fsApi: FsApi, os: Os, directory: ProtocolPath): List<ProtocolPath> {
  val dirEntries = fsApi.listDirectoryOrNull(directory, true) ?: return emptyList()
  return dirEntries
    .filter { it.name.startsWith("composer") }
    .filterNot { it.isDirectoryOrDirectorySymlink }
    .map {
      directory.child(it.name)
    }
    .sortedWith(phpComposerComparator(os))
}

fun phpComposerComparator(os: Os): Comparator<ProtocolPath> {
  // On Windows, .bat files sort before the others
  val batFirst = compareBy<ProtocolPath> {
    // Is always false off Windows, so this comparison then never separates entries. Reversing puts
    // true, meaning a ".bat" file, ahead of false.
    os.isWindows && it.name.endsWith(".bat")
  }.reversed()
  return Comparator { k1, k2 ->
    val previousCompare = batFirst.compare(k1, k2)
    if (previousCompare != 0) return@Comparator previousCompare

    // Ties fall back to the name before the last dot, so "composer" and "composer.phar" compare
    // equal.
    compareValues(
      k1.name.substringBeforeLast('.'),
      k2.name.substringBeforeLast('.')
    )

  }
}
