/*
 * The single factory behind every viewModel() call in the app: it picks the constructor by the
 * requested class and passes in the shared repository. Route arguments arrive through
 * CreationExtras, from which a SavedStateHandle is built to read status and orderId.
 */
package com.tortavo.owner.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.auth.AuthViewModel
import com.tortavo.owner.ui.dashboard.DashboardViewModel
import com.tortavo.owner.ui.items.ItemsViewModel
import com.tortavo.owner.ui.login.LoginViewModel
import com.tortavo.owner.ui.orders.OrderDetailViewModel
import com.tortavo.owner.ui.orders.OrdersViewModel
import com.tortavo.owner.ui.profile.ProfileViewModel

/** Creates every view model of the app; route arguments come from the back stack entry. */
class ViewModelFactory(private val repository: TortavoRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = when (modelClass) {
        AuthViewModel::class.java -> AuthViewModel(repository)
        LoginViewModel::class.java -> LoginViewModel(repository)
        DashboardViewModel::class.java -> DashboardViewModel(repository)
        // status is null when the route carries none, and it may be the literal {status}
        // placeholder, which OrdersViewModel filters out.
        OrdersViewModel::class.java -> OrdersViewModel(repository, extras.createSavedStateHandle()["status"])
        // Read from the integer argument of the orders/{orderId} route; a null value throws
        // NullPointerException here.
        OrderDetailViewModel::class.java -> OrderDetailViewModel(repository, extras.createSavedStateHandle()["orderId"]!!)
        ItemsViewModel::class.java -> ItemsViewModel(repository)
        ProfileViewModel::class.java -> ProfileViewModel(repository)
        else -> throw IllegalArgumentException("Unknown view model $modelClass")
    } as T
}
