/*
 * Draws a bundled background and, over it, an optional remote splash image that fades in. In
 * parallel, after a fixed delay, it chooses the next screen and navigates there. The remote image
 * URL comes from the splash service and is drawn by Coil. It stays invisible until Coil's success
 * callback records the same URL as loaded. Navigation runs in its own effect and never waits for
 * the image. The route depends on whether this app's input method is both enabled and the default,
 * and then on whether the agreement was accepted.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.service.ServiceLocator
import kotlinx.coroutines.delay

private const val REMOTE_IMAGE_FADE_DURATION_MILLIS = 350
private const val SPLASH_DISPLAY_DURATION_MILLIS = 3000L

@Composable
fun SplashScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The URL requested from the service, kept apart from the one Coil has confirmed loaded below.
    var remoteImageUrl by remember { mutableStateOf<String?>(null) }
    var loadedImageUrl by remember { mutableStateOf<String?>(null) }
    // The alpha target becomes 1 only when SplashImagePolicy accepts the requested and loaded
    // pair, and it animates there over 350 ms.
    val remoteImageAlpha by animateFloatAsState(
        targetValue = if (
            SplashImagePolicy.shouldRevealRemoteImage(
                requestedUrl = remoteImageUrl,
                loadedUrl = loadedImageUrl
            )
        ) {
            1f
        } else {
            0f
        },
        animationSpec = tween(durationMillis = REMOTE_IMAGE_FADE_DURATION_MILLIS),
        label = "splashRemoteImageAlpha"
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.splash_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // The image is composed as soon as a URL is set but starts at alpha 0. Its callbacks are
        // remembered per URL so that each one captures the right imageUrl.
        remoteImageUrl?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(remoteImageAlpha),
                onSuccess = remember(imageUrl) {
                    { _: AsyncImagePainter.State.Success -> loadedImageUrl = imageUrl }
                },
                onError = remember(imageUrl) {
                    { _: AsyncImagePainter.State.Error ->
                        if (loadedImageUrl == imageUrl) {
                            // The confirmed URL is cleared only when it matches this image, so an
                            // error for one URL does not hide another URL's success.
                            loadedImageUrl = null
                        }
                    }
                },
                contentScale = ContentScale.FillBounds
            )
        }
    }

    LaunchedEffect(Unit) {
        // On failure nothing changes and only the bundled background stays visible.
        ServiceLocator.splashService.getSplashImage()
            .onSuccess { response ->
                // The UI asks Coil to show the remote image only after Coil reports a successful load.
                remoteImageUrl = SplashImagePolicy.remoteUrlOrNull(response)
            }
    }

    LaunchedEffect(Unit) {
        // The 3000 ms delay runs regardless of whether the remote image has loaded.
        delay(SPLASH_DISPLAY_DURATION_MILLIS)
        
        val imeId = "${context.packageName}/.ime.KatipInputMethodService"
        val isKeyboardEnabled = isKeyboardEnabledAndSelected(context, imeId)
        
        // Keyboard setup is checked first, so the agreement is checked only once the keyboard is
        // enabled and selected.
        if (!isKeyboardEnabled) {
            navController.navigate(Screen.KeyboardSetup.route) {
                // Popping Splash inclusively removes it from the back stack, so Back cannot return
                // here.
                popUpTo(Screen.Splash.route) { inclusive = true }
            }
        } else {
            val hasAgreed = AgreementPreference.hasAgreed(context)
            if (!hasAgreed) {
                navController.navigate(Screen.Agreement.route) {
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            } else {
                navController.navigate(Screen.Main.route) {
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            }
        }
    }
}

/**
 * Returns true only when the id is in the enabled list and equals the secure default setting. A
 * missing manager, a null setting or any exception gives false.
 */
private fun isKeyboardEnabledAndSelected(context: Context, imeId: String): Boolean {
    return try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val inputMethods = imm?.enabledInputMethodList ?: return false
        val isEnabled = inputMethods.any { it.id == imeId }
        if (!isEnabled) return false
        
        val currentId = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        currentId == imeId
    } catch (e: Exception) {
        false
    }
}
