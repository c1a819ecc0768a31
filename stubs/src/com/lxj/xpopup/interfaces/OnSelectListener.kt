// Stand-in for XPopup's OnSelectListener (XPopup is not served by any registry here).
package com.lxj.xpopup.interfaces

fun interface OnSelectListener {
    fun onSelect(position: Int, text: String)
}
