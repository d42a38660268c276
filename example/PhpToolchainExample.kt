/*
 * Lists the PHP interpreters and Composer executables on the local host, with their descriptions.
 * It registers the host, reads a JSON settings object from the first argument, and keeps as
 * directories only the remaining arguments that ofOrNull accepts. For each kind, show prints one
 * line per tool from settings (or the key's default) and per candidate discovered in those
 * directories, or "no description" where toToolchainDescription returns null.
 */
package fleet.php.example

import fleet.api.*
import fleet.common.settings.SettingsKey
import fleet.common.topology.*
import fleet.php.common.*
import fleet.php.protocol.*
import fleet.toolchain.protocol.*
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*

// The host's part. Arguments: a settings file, then directories to search.
fun main(args: Array<String>) = runBlocking {
  val host = Host(HostId("local")).also { connectedHosts += it }
  val settings = Json.parseToJsonElement(File(args[0]).readText()).jsonObject
  val directories = args.drop(1).mapNotNull { ProtocolPath.ofOrNull(it, host.os) }
  suspend fun show(key: SettingsKey<List<PhpTool>>, kind: ToolchainKind, found: List<ProtocolPath>) {
    // A settings value that is not a list of PhpTool objects makes decoding throw, which ends the
    // program.
    val set = settings[key.key]?.let { Json.decodeFromJsonElement<List<PhpTool>>(it) } ?: key.defaultValue
    // Configured tools print first. Discovered ones carry only a path, with no name or group.
    // Nothing removes duplicates between the two lists.
    for (tool in set + found.map { PhpTool(it.joinToString()) }) {
      val description = tool.toToolchainDescription(host, kind)
      println(description?.run { "$name: ${address.path.joinToString()}, version ${properties.phpVersion}, group ${properties.group}" } ?: "${tool.path}: no description")
    }
  }
  show(phpInterpretersSettingsKey, PHP_TOOLCHAIN_KIND, directories.flatMap { discoverPhpCandidatesInDirectory(host.fs.fs, host.os, it) })
  show(phpComposerExecutablesSettingsKey, PHP_COMPOSER_KIND, directories.flatMap { discoverPhpComposerCandidatesInDirectory(host.fs.fs, host.os, it) })
}
