/*
 * Sign-in screen and its view model. The fields start from the credentials the repository saved
 * last time. login checks them locally and calls the repository; on success it saves them and
 * raises loginSuccess, which the screen turns into a single onLoginSuccess call. The loading flag
 * disables the button while a request is in flight.
 */
package com.tortavo.owner.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.common.ErrorText
import com.tortavo.owner.ui.common.ScreenViewModel

class LoginViewModel(private val repository: TortavoRepository) : ScreenViewModel() {
    /**
     * Prefilled from the repository's saved values, or empty when none are saved.
     */
    var email by mutableStateOf(repository.savedLoginEmail().orEmpty())
    var password by mutableStateOf(repository.savedLoginPassword().orEmpty())
    var loading by mutableStateOf(false)
    var loginSuccess by mutableStateOf(false)
        private set

    fun login() {
        // Only the e-mail is trimmed; the password is sent as typed, and the trimmed e-mail is
        // what gets saved.
        val email = email.trim()
        if (email.isEmpty() || password.isEmpty()) {
            error = "Enter your e-mail and password."
            return
        }
        loading = true
        // loading is reset inside the block, after the request returns and before success or error
        // is handled, so either outcome re-enables the button.
        call({ repository.login(email, password).also { loading = false } }) {
            // Credentials are saved only after a successful login.
            repository.saveLoginCredentials(email, password)
            loginSuccess = true
        }
    }

    /**
     * Clears the flag, so a later successful login raises it again.
     */
    fun consumeLoginSuccess() {
        loginSuccess = false
    }
}

@Composable
fun LoginScreen(viewModel: LoginViewModel, onLoginSuccess: () -> Unit) {
    // Keyed on Unit, the effect runs once while loginSuccess stays true, not on every
    // recomposition.
    if (viewModel.loginSuccess) LaunchedEffect(Unit) { onLoginSuccess() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sign in to your restaurant")
        OutlinedTextField(viewModel.email, { viewModel.email = it }, label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(
            viewModel.password, { viewModel.password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        ErrorText(viewModel.error)
        Button(onClick = viewModel::login, enabled = !viewModel.loading) { Text("Sign in") }
    }
}
