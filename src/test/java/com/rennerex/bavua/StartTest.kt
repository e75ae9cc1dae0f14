/*
 * Robolectric tests check where the app sends a user at start. The launcher intent must resolve to
 * LoginActivity. MainActivity must finish and hand off to login when no one is signed in, and a
 * signed-in user who opens LoginActivity must go straight to MainActivity.
 */
package com.rennerex.bavua

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher opens login, and the sign-in gate sends each user the right way. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app) }

    @After
    fun close() = backend.close()

    @Test
    fun launcherIsLoginAndSignedOutUserIsSentThere() {
        // Resolves the app's launcher intent from its manifest.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
        // The Application built and started the store.
        assertTrue((app as BavuaApplication).store.state.value.subscription == null)

        // With no stored session, MainActivity finishes during setup and starts login.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun signedInUserGoesStraightToMain() {
        // The session must be stored before the activity is created.
        backend.signIn(app)
        // Only create() is needed, because the redirect happens during creation.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_MAIN)).create().get()
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
