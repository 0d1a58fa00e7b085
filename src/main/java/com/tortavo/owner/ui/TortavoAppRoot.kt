/*
 * Gates the app on the auth view model's login state: null shows a full-screen loader, false shows
 * the login screen, and true shows the main scaffold with bottom navigation. One repository
 * instance feeds every view model. The auth view model receives session-expiry callbacks and emits
 * new-order alerts, which the scaffold shows as a dialog while a ringtone service plays. A
 * deep-link order id opens that order's detail screen once the logged-in scaffold is composed.
 */
package com.tortavo.owner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.tortavo.owner.data.NewOrderAlert
import com.tortavo.owner.data.ServiceLocator
import com.tortavo.owner.data.api.SessionExpiryBus
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.push.OrderAlertRingtoneService
import com.tortavo.owner.ui.auth.AuthViewModel
import com.tortavo.owner.ui.common.FullScreenLoading
import com.tortavo.owner.ui.common.NewOrderAlertDialog
import com.tortavo.owner.ui.login.LoginScreen
import com.tortavo.owner.ui.login.LoginViewModel
import com.tortavo.owner.ui.nav.BottomTab
import com.tortavo.owner.ui.nav.Dest
import com.tortavo.owner.ui.nav.ViewModelFactory

@Composable
fun TortavoApp(deepLinkOrderId: Int?) {
    val context = LocalContext.current
    // remember keeps a single repository across recompositions, and each ViewModelFactory below is
    // built from it.
    val repository = remember { ServiceLocator.repository(context) }
    val authViewModel: AuthViewModel = viewModel(factory = ViewModelFactory(repository))
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()

    // Keyed on authViewModel, so a new instance re-registers the listener. On dispose the listener
    // is replaced with a no-op lambda, so later expiry events no longer call this view model.
    DisposableEffect(authViewModel) {
        SessionExpiryBus.setListener { authViewModel.onSessionExpired() }
        onDispose { SessionExpiryBus.setListener({}) }
    }

    // A null login state is treated as not yet known and shows only the loader.
    when (isLoggedIn) {
        null -> FullScreenLoading()
        false -> {
            val loginViewModel: LoginViewModel = viewModel(factory = ViewModelFactory(repository))
            LoginScreen(viewModel = loginViewModel) {
                // Clears the login view model's success state, then flips the auth state to true,
                // which recomposes this when into the MainScaffold branch.
                loginViewModel.consumeLoginSuccess()
                authViewModel.onLoginSuccess()
            }
        }

        true -> {
            // Created inside the true branch, so leaving it (logout) drops the controller and its
            // back stack, and a later login starts fresh at Dashboard.
            val navController = rememberNavController()
            MainScaffold(
                repository = repository,
                authViewModel = authViewModel,
                navController = navController,
                deepLinkOrderId = deepLinkOrderId,
            )
        }
    }
}

@Composable
private fun MainScaffold(
    repository: TortavoRepository,
    authViewModel: AuthViewModel,
    navController: NavHostController,
    deepLinkOrderId: Int?,
) {
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    val context = LocalContext.current
    // Stops the ringtone when the scaffold leaves composition, for example on logout, so sound
    // does not outlive the dialog.
    DisposableEffect(Unit) { onDispose { OrderAlertRingtoneService.stop(context) } }

    // Runs again only when the id value changes; null does nothing, and the same id arriving twice
    // navigates once.
    LaunchedEffect(deepLinkOrderId) {
        if (deepLinkOrderId != null) {
            navController.navigate(Dest.OrderDetail.build(deepLinkOrderId))
        }
    }

    // New-order alert popup; the sound comes from OrderAlertRingtoneService.
    val activeAlert = remember { mutableStateOf<NewOrderAlert?>(null) }
    // A newer alert replaces the one on screen and calls start again with the new order's id,
    // title and body.
    fun showAlert(alert: NewOrderAlert) {
        activeAlert.value = alert
        OrderAlertRingtoneService.start(context, alert.orderId, alert.title, alert.body)
    }
    // Collection runs while the scaffold is composed and is cancelled with it.
    LaunchedEffect(authViewModel) {
        authViewModel.alerts.collect { alert -> showAlert(alert) }
    }
    // Both buttons stop the sound and clear the alert; only onOpen navigates, to the alert's own
    // order.
    activeAlert.value?.let { alert ->
        NewOrderAlertDialog(
            alert = alert,
            onOpen = {
                OrderAlertRingtoneService.stop(context)
                activeAlert.value = null
                navController.navigate(Dest.OrderDetail.build(alert.orderId))
            },
            onDismiss = {
                OrderAlertRingtoneService.stop(context)
                activeAlert.value = null
            }
        )
    }

    // Tab route templates are cut at the first "?" and then the first "{", so a concrete route
    // matches by prefix. WebDashboard is excluded explicitly even when its route matches a tab
    // prefix.
    val showBottomBar = currentRoute != null
        && BottomTab.entries.any { currentRoute.startsWith(it.dest.route.substringBefore("?").substringBefore("{")) }
        && currentRoute != Dest.WebDashboard.route

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ) {
                    BottomTab.entries.forEach { tab ->
                        val selected = currentRoute?.startsWith(tab.dest.route.substringBefore("?").substringBefore("{")) == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navController.navigate(tab.dest.route) {
                                    // Pops back to Dashboard while saving the popped screens'
                                    // state. launchSingleTop avoids a duplicate copy of the tab,
                                    // and restoreState brings back that tab's saved stack, so
                                    // switching tabs does not grow the back stack.
                                    popUpTo(Dest.Dashboard.route) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tabIcon(tab), contentDescription = tab.label) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Dest.Dashboard.route,
            modifier = Modifier.padding(padding)
        ) {
            mainNavGraph(
                repository = repository,
                navController = navController,
                authViewModel = authViewModel,
                context = context,
            )
        }
    }
}

/**
 * The when must be exhaustive over BottomTab, so adding a tab will not compile until it gets an
 * icon here.
 */
private fun tabIcon(tab: BottomTab) = when (tab) {
    BottomTab.HOME -> Icons.Filled.Home
    BottomTab.ORDERS -> Icons.Filled.ReceiptLong
    BottomTab.MENU -> Icons.Filled.RestaurantMenu
    BottomTab.PROFILE -> Icons.Filled.Person
}
