package com.example.netpas.event

import com.example.netpas.data.bean.NodeBean

/** 切换主页面 */
data class ChangeMainPage(val page: Int)

/** 选择节点；null 只停止服务 */
data class ChangeSelectedNode(val nodeBean: NodeBean?)

/** 打开/关闭侧边栏 */
data class DrawerSwitch(val open: Boolean)
