/*
 * Supplies CreationExtras for view model creation, preferring the caller's producer and otherwise
 * falling back to defaults from a lazily resolved owner.
 */
package com.cynolin.laifufm.ui.home

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        // A missing producer and a producer that returns null both fall through to the owner-based
        // fallback.
        if (producer != null) {
            val creationExtras: CreationExtras? = producer.invoke()
            if (creationExtras != null) {
                return creationExtras
            }
        }
        // Reading owner.value resolves the Lazy; owners without HasDefaultViewModelProviderFactory
        // get CreationExtras.Empty.
        val owner = owner.value
        return if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    }
}
