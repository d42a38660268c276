/*
 * Two toolchain kinds: one for PHP interpreters and one for Composer executables.
 */
package fleet.php.protocol

import fleet.toolchain.protocol.ToolchainKind

val PHP_TOOLCHAIN_KIND = ToolchainKind("php")
val PHP_COMPOSER_KIND = ToolchainKind("php.composer")
