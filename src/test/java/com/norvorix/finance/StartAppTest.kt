package com.norvorix.finance

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.norvorix.core.data.SessionState
import com.norvorix.finance.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Opens the app as a user would: the real CateyeApp and MainActivity from the manifest. Prints
 * what the first screen shows and saves it to target/screenshots/start.png (the README's start
 * command runs this alone).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnTheSignInScreen() {
        val app = compose.activity.application as CateyeApp
        compose.waitUntil(10_000) { app.container.session.state.value !is SessionState.Starting }
        compose.onNodeWithText("Sign in").assertExists()
        compose.onNodeWithText("Acme Ledger").assertExists()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
