// Stand-in for the Shadowsocks core's start contract (the core is not served by any registry here):
// asks for VPN permission, starts the service once it is given, and gives true only when refused.
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.github.shadowsocks.Core

class StartService : ActivityResultContract<Void?, Boolean>() {
    /**
     * Always asks for VPN permission here, where the real contract asks only in VPN mode.
     */
    override fun getSynchronousResult(context: Context, input: Void?) =
        if (VpnService.prepare(context) == null) SynchronousResult(start()) else null

    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?) = resultCode != Activity.RESULT_OK || start()

    private fun start(): Boolean {
        Core.startService()
        return false
    }
}
