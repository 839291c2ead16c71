/*
 * Builds a CaseCreateBinding over a fragment's root view; requireView throws when the fragment
 * currently has no view.
 */
package com.cynolin.laifufm.ui.home

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import app.ui.binding.CaseCreateBinding

class FragmentBindingFactory : (Fragment) -> ViewBinding {
    override fun invoke(fragment: Fragment): ViewBinding {
        return CaseCreateBinding.bind(fragment.requireView())
    }
}
