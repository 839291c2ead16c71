/*
 * Single-fragment activity that shows only the phone login screen, with a PhoneLoginFragment from
 * ActivityUtils as its first fragment.
 */
package com.cynolin.laifufm.ui.login

import androidx.fragment.app.Fragment
import app.lifecycle.fragment.ActivityUtils
import app.login.PhoneLoginFragment
import com.github.dravedor.utils.ui.SingleFragmentActivity

class LoginAct2 : SingleFragmentActivity() {
    override fun createInitialFragment(): Fragment = ActivityUtils.createFragment(::PhoneLoginFragment)
}
