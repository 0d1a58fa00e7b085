/*
 * Supplies the building blocks of the main navigation graph. Each *Content function returns a
 * destination body that makes its screen's view model through ViewModelFactory and wires the
 * screen's callbacks to routes from Dest. The argument builders describe the status and orderId
 * route arguments that the factory later reads. The profile callbacks turn buttons into
 * navigation, logout and an e-mail intent, and mainNavGraph hands all of these inputs to
 * MainScaffoldNavGraph, which applies them to the builder.
 */
package com.tortavo.owner.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.tortavo.owner.R
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.auth.AuthViewModel
import com.tortavo.owner.ui.dashboard.DashboardScreen
import com.tortavo.owner.ui.items.ItemsScreen
import com.tortavo.owner.ui.nav.Dest
import com.tortavo.owner.ui.nav.ViewModelFactory
import com.tortavo.owner.ui.orders.OrderDetailScreen
import com.tortavo.owner.ui.orders.OrdersScreen

// The screens and callbacks that MainScaffoldNavGraph registers for each route.

private typealias Content = @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit

/**
 * Extension entry point, so a NavHost builder can add the whole graph in one call.
 */
fun NavGraphBuilder.mainNavGraph(
    repository: TortavoRepository,
    navController: NavHostController,
    authViewModel: AuthViewModel,
    context: Context,
) = MainScaffoldNavGraph(repository, navController, authViewModel, context).invoke(this)

/**
 * viewModel() inside a destination scopes the view model to that back stack entry, so it survives
 * recomposition and is cleared when the entry is popped. Tapping a status figure such as pending
 * navigates to orders?status=pending.
 */
internal fun dashboardContent(repository: TortavoRepository, navController: NavHostController): Content = {
    DashboardScreen(viewModel(factory = ViewModelFactory(repository))) { status ->
        navController.navigate(Dest.Orders.build(status))
    }
}

/**
 * Opening a row pushes orders/<id>, e.g. orders/42, whose orderId the factory passes to
 * OrderDetailViewModel.
 */
internal fun ordersContent(repository: TortavoRepository, navController: NavHostController): Content = {
    OrdersScreen(viewModel(factory = ViewModelFactory(repository))) { id ->
        navController.navigate(Dest.OrderDetail.build(id))
    }
}

internal fun orderDetailContent(repository: TortavoRepository, navController: NavHostController): Content = {
    OrderDetailScreen(viewModel(factory = ViewModelFactory(repository)))
}

internal fun itemsContent(repository: TortavoRepository): Content = {
    ItemsScreen(viewModel(factory = ViewModelFactory(repository)))
}

/**
 * Makes status optional: when the route carries no value, the argument is null and OrdersViewModel
 * shows every order.
 */
internal fun statusArgumentBuilder(): NavArgumentBuilder.() -> Unit = {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

/**
 * Declares orderId as a required integer, which ViewModelFactory reads and asserts as non-null.
 */
internal fun orderIdArgumentBuilder(): NavArgumentBuilder.() -> Unit = { type = NavType.IntType }

/**
 * Hands any route string straight to the NavController; ProfileScreen uses it for the web
 * dashboard.
 */
internal fun onProfileNavigate(navController: NavHostController): (String) -> Unit = { navController.navigate(it) }

internal fun onProfileLogout(navController: NavHostController, authViewModel: AuthViewModel): () -> Unit =
    TortavoAppLogoutAction(authViewModel)

/** Starts an e-mail to the support address of the `support_email` setting. */
internal fun onProfileContact(context: Context): () -> Unit = {
    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email))))
}
