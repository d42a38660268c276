/*
 * Tests settings decoding, tool description and candidate discovery against a real temporary
 * directory. script writes an executable /bin/sh script that prints a fixed version line and
 * returns its path. describe runs toToolchainDescription on the test host. found creates empty
 * files and returns the names that both discovery functions report. The scripts need a POSIX shell
 * to run.
 */
package fleet.php.common

import fleet.api.*
import fleet.common.topology.*
import fleet.php.protocol.*
import fleet.toolchain.protocol.*
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PhpToolchainTest {
  @TempDir lateinit var dir: File
  private val host = Host(HostId("test")).also { connectedHosts += it }

  /**
   * Every script without an explicit name is written to the same file, "php", so each call
   * replaces the previous one.
   */
  private fun script(body: String, name: String = "php") =
    File(dir, name).apply { writeText("#!/bin/sh\n$body\n"); setExecutable(true) }.path

  private fun describe(tool: PhpTool, kind: ToolchainKind = PHP_TOOLCHAIN_KIND) = runBlocking { tool.toToolchainDescription(host, kind) }

  private fun version(path: String) = describe(PhpTool(path))!!.properties.phpVersion

  private fun found(os: Os, vararg files: String) = runBlocking {
    files.forEach { File(dir, it).createNewFile() }
    // The root is always parsed as a Linux path, even when os is Windows, so discovery lists the
    // real temporary directory either way.
    val root = ProtocolPath.ofOrNull(dir.path, Os.Linux)!!
    (discoverPhpCandidatesInDirectory(host.fs.fs, os, root) + discoverPhpComposerCandidatesInDirectory(host.fs.fs, os, root)).map { it.name }
  }

  @Test fun settings() {
    // Omitted name and group decode to null.
    assertEquals(listOf(PhpTool("/a", "A", "g"), PhpTool("/b", null, null)), Json.decodeFromString<List<PhpTool>>("""[{"path":"/a","name":"A","group":"g"},{"path":"/b"}]"""))
    assertEquals(listOf("php.interpreters", "[]", "php.composer.executables", "[]"),
      listOf(phpInterpretersSettingsKey, phpComposerExecutablesSettingsKey).flatMap { listOf(it.key, "${it.defaultValue}") })
  }

  @Test fun interpreter() {
    val php = script("echo 'PHP 8.3.1 (cli)'")
    val description = describe(PhpTool(php, "Mine", "web"))!!
    // A name set in PhpTool is kept, and "PHP 8.3.1 (cli)" yields version "8.3.1".
    assertEquals(listOf(FileAddress(host.hostId, ProtocolPath.ofOrNull(php, Os.Linux)!!), "Mine", "8.3.1", "web"),
      description.run { listOf(address, name, properties.phpVersion, properties.group) })
    assertEquals("PHP", describe(PhpTool(php))!!.name)
  }

  @Test fun composer() {
    // The version is taken from before the date, and it is stored under phpVersion even for
    // Composer.
    val description = describe(PhpTool(script("echo 'Composer version 2.7.1 2024-02-09 15:26:28'", "composer")), PHP_COMPOSER_KIND)!!
    assertEquals(listOf("Composer", "2.7.1"), listOf(description.name, description.properties.phpVersion))
  }

  @Test fun deprecatedOverload() = runBlocking {
    val tool = PhpTool(script("echo 'PHP 8.3.1 (cli)'"))
    // The Host overload and the FsService overload must give equal descriptions.
    assertEquals(tool.toToolchainDescription(host, PHP_TOOLCHAIN_KIND), tool.toToolchainDescription(host.fs.fs, PHP_TOOLCHAIN_KIND))
  }

  @Test fun discoverInterpreters() {
    File(dir, "php8.1").mkdir()
    // The directory php8.1, php-fpm and php8-2 are left out, and the result comes back sorted even
    // though the files were created in another order.
    assertEquals(listOf("php", "php7.4", "php8.2"), found(Os.Linux, "php8.2", "php", "php7.4", "php-fpm", "php8-2"))
  }

  @Test fun discoverComposers() {
    File(dir, "composer2").mkdir()
    // Compared as a set, so order is not checked, and the directory composer2 is left out.
    assertEquals(setOf("composer", "composer.phar"), found(Os.Linux, "composer", "composer.phar").toSet())
  }

  @Test fun noDescriptionOrNoVersion() {
    // A relative path gives no description at all. A missing file gives none either, as the next
    // line shows.
    assertNull(describe(PhpTool("bin/sh")))
    assertNull(describe(PhpTool("$dir/missing")))
    // A non-zero exit keeps the description but drops the version, while output on stderr still
    // yields one.
    assertNull(version(script("echo 'PHP 8.3.1'; exit 1")))
    assertEquals("8.3.1", version(script("echo 'PHP 8.3.1' >&2")))
    // Makes the last written "php" script non-executable. version still needs a description here,
    // but its version must be null.
    File(dir, "php").setExecutable(false, false)
    assertNull(version("$dir/php"))
  }

  @Test fun windows() {
    // On Windows only php.exe is found, not the plain php file.
    assertEquals(listOf("php.exe"), found(Os.Windows, "php", "php.exe"))
    val paths = listOf("composer", "composer2.bat").map { ProtocolPath.ofOrNull("/bin/$it", Os.Linux)!! }
    // The Windows comparator ranks composer2.bat before composer, while the Linux one keeps
    // composer first.
    assertEquals(paths.reversed(), paths.sortedWith(phpComposerComparator(Os.Windows)))
    assertEquals(paths, paths.reversed().sortedWith(phpComposerComparator(Os.Linux)))
  }
}
