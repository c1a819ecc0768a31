// Stand-in for the Shadowsocks core's profiles, kept in memory (the core is not served by any
// registry here).
package com.github.shadowsocks.database

class Profile(
    var id: Long,
    var name: String?,
    var host: String,
    var remotePort: Int,
    var password: String,
    var method: String,
    var route: String,
)

object ProfileManager {
    private val profiles = LinkedHashMap<Long, Profile>()
    private var lastId = 0L

    fun createProfile(profile: Profile) = profile.apply {
        id = ++lastId
        profiles[id] = this
    }

    fun getProfile(id: Long) = profiles[id]

    fun clear() = profiles.clear()
}
