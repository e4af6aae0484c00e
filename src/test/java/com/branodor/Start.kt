package com.branodor

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in Robolectric, its host here, doing only the system's part: RadioService started
 * and bound, MainActivity launched. It then runs for -Dstart.seconds (5 by default) and prints what
 * the main screen shows. Outside the test run: see the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        startService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(System.getProperty("start.seconds", "5").toInt() * 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(8)
        }
        println("---- main screen ----\n" + activity.screenText() + "\n---------------------")
    }
}
