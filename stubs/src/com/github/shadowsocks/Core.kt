// Stand-in for the Shadowsocks core's VPN service (the core is not served by any registry here): it
// keeps no tunnel, it only moves the service state and tells the listener each state on the main
// thread.
package com.github.shadowsocks

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

object Core {
    var listener: ((BaseService.State) -> Unit)? = null

    /** Connecting, then Connected; with no profile under DataStore.profileId it stays Stopped. */
    fun startService() {
        if (ProfileManager.getProfile(DataStore.profileId) == null) return change(BaseService.State.Stopped)
        // Connecting reaches the listener at once on the caller's thread here, while the real core
        // reports states later through its service connection.
        change(BaseService.State.Connecting)
        Handler(Looper.getMainLooper()).post { change(BaseService.State.Connected) }
    }

    fun stopService() {
        change(BaseService.State.Stopping)
        Handler(Looper.getMainLooper()).post { change(BaseService.State.Stopped) }
    }

    private fun change(state: BaseService.State) {
        listener?.invoke(state)
    }
}
