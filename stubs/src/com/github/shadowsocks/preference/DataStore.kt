// Stand-in for the Shadowsocks core's settings (the core is not served by any registry here).
package com.github.shadowsocks.preference

object DataStore {
    var profileId = 0L
}
