// Stand-in for the host's API.
package fleet.common.settings

import fleet.api.Os
import kotlinx.serialization.descriptors.SerialDescriptor

enum class SettingsLocation { HOST }

class SettingsKey<T>(val key: String, val defaultValue: T, val locations: Set<SettingsLocation>, val schema: Lazy<SerialDescriptor>, val operatingSystems: Set<Os>)
