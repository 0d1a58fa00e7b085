/*
 * Adds six screen destinations to a navigation graph, one for each route on Dest. The class works
 * as a function: calling it with a NavGraphBuilder registers the dashboard, orders, order detail,
 * items, profile and web dashboard destinations. These all share one repository and one
 * NavHostController.
 */
package com.tortavo.owner.ui

import android.content.Context
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.auth.AuthViewModel
import com.tortavo.owner.ui.nav.Dest
import com.tortavo.owner.ui.nav.ViewModelFactory
import com.tortavo.owner.ui.profile.ProfileScreen
import com.tortavo.owner.ui.profile.ProfileViewModel
import com.tortavo.owner.ui.webdashboard.WebDashboardScreen

/**
 * Nav graph for [MainScaffold].
 */
internal class MainScaffoldNavGraph(
    private val repository: TortavoRepository,
    private val navController: NavHostController,
    private val authViewModel: AuthViewModel,
    private val context: Context,
) : (NavGraphBuilder) -> Unit {
	override fun invoke(navHost: NavGraphBuilder) {
		navHost.composable(
			route = Dest.Dashboard.route,
			content = dashboardContent(repository, navController),
		)
		navHost.composable(
			route = Dest.Orders.route,
			arguments = listOf(navArgument("status", statusArgumentBuilder())),
			content = ordersContent(repository, navController),
		)
		// Orders and OrderDetail declare the named route arguments "status" and "orderId", so
		// their content can read these values from the back stack entry.
		navHost.composable(
			route = Dest.OrderDetail.route,
			arguments = listOf(navArgument("orderId", orderIdArgumentBuilder())),
			content = orderDetailContent(repository, navController),
		)
		navHost.composable(
			route = Dest.Items.route,
			content = itemsContent(repository),
		)
		navHost.composable(Dest.Profile.route) {
			// The factory builds ProfileViewModel from the shared repository, and viewModel keeps
			// one instance for each back stack entry across recompositions.
			val vm: ProfileViewModel = viewModel(factory = ViewModelFactory(repository))
			ProfileScreen(
				viewModel = vm,
				onNavigate = onProfileNavigate(navController),
				onLogout = onProfileLogout(navController, authViewModel),
				onContactSupport = onProfileContact(context)
			)
		}
		navHost.composable(Dest.WebDashboard.route) {
			// Going back pops just the top entry off the shared controller's stack.
			WebDashboardScreen(
				onBack = { navController.popBackStack() }
			)
		}
	}
}
