/*
 * Base for fragments that inflate layoutId() without attaching it to the container. Once the view
 * exists, it calls initView, initData and initListener in that order, so all three can touch views
 * and listeners are wired last.
 */
package com.example.netpas.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    abstract fun layoutId(): Int

    abstract fun initData()

    abstract fun initView()

    abstract fun initListener()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initData()
        initListener()
    }
}
