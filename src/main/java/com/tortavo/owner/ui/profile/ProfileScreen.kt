/*
 * Profile tab: ProfileViewModel fetches the signed-in owner once when it is created, and
 * ProfileScreen shows the name and e-mail above three actions whose effects the caller supplies as
 * callbacks.
 */
package com.tortavo.owner.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortavo.owner.data.model.OwnerUser
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.common.ErrorText
import com.tortavo.owner.ui.common.ScreenViewModel
import com.tortavo.owner.ui.nav.Dest

class ProfileViewModel(private val repository: TortavoRepository) : ScreenViewModel() {
    var user by mutableStateOf<OwnerUser?>(null)

    init {
        // A failed fetch leaves user null, so only the error and the buttons show.
        call({ repository.me() }) { user = it }
    }
}

@Composable
fun ProfileScreen(viewModel: ProfileViewModel, onNavigate: (String) -> Unit, onLogout: () -> Unit, onContactSupport: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(viewModel.error)
        viewModel.user?.let {
            Text(it.name)
            Text(it.email)
        }
        // Passes the web dashboard's route to the caller rather than navigating itself.
        Button(onClick = { onNavigate(Dest.WebDashboard.route) }) { Text("Web dashboard") }
        OutlinedButton(onClick = onContactSupport) { Text("Contact support") }
        // What logging out does is left entirely to onLogout.
        OutlinedButton(onClick = onLogout) { Text("Log out") }
    }
}
