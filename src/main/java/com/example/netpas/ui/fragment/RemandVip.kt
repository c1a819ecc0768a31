/*
 * Opens DataManager.WEB_SITE in a viewer through an ACTION_VIEW intent started from the given
 * fragment.
 */
package com.example.netpas.ui.fragment

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.example.netpas.utils.DataManager

/**
 * 续费：在浏览器打开官网（userInfo 已带上用户 ID）
 */
fun remandVip(fragment: Fragment) {
    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.WEB_SITE)))
}
