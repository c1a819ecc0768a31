/*
 * Checks the phone, mail, password and sms-code validators against accepted and refused samples,
 * and uses Robolectric's shadowOf to read which mipmap setVipIcon puts on an ImageView for each
 * vip type.
 */
package com.example.netpas

import android.widget.ImageView
import com.example.netpas.base.appContext
import com.example.netpas.utils.isMail
import com.example.netpas.utils.isPassword
import com.example.netpas.utils.isPhone
import com.example.netpas.utils.isSmsCode
import com.example.netpas.utils.setVipIcon
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UtilsKtTest : AppTest() {

    @Test
    fun validatorsAcceptAndRefuse() {
        assertEquals(listOf(true, false, false), listOf("13800000000", "23800000000", "1380000000").map { it.isPhone() })
        assertEquals(listOf(true, true, false, false), listOf("a.b@c.com", "x-y@mail.example.cn", "a@b", "ab.com").map { it.isMail() })
        // Six and twelve characters pass, five and thirteen fail, and null gives false rather than
        // throwing.
        assertEquals(listOf(true, true, false, false, false), listOf("123456", "123456789012", "12345", "1234567890123", null).map { it.isPassword() })
        assertEquals(listOf(true, false, false), listOf("123456", "12345", null).map { it.isSmsCode() })
    }

    @Test
    fun vipIconOfEachType() {
        val view = ImageView(appContext)
        // Type 7 is outside the known types and, like 0, must fall back to the free icon.
        val icons = listOf(1, 2, 0, 7).map {
            view.setVipIcon(it)
            shadowOf(view.drawable).createdFromResId
        }
        assertEquals(listOf(R.mipmap.vip, R.mipmap.svip, R.mipmap.free, R.mipmap.free), icons)
    }
}
