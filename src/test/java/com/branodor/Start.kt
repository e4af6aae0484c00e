package com.branodor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric, its host here, doing only the system's part: RadioService started
 * and bound, MainActivity launched. It then runs for -Dstart.seconds (5 by default) and prints what
 * the main screen shows. Outside the test run: see the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Started first so that the activity's bindService finds the binder.
        startService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each step is 10 ms of virtual time, so 100 steps a second; 8 ms of real sleep per step
        // gives the player threads time to fetch and play.
        idle(System.getProperty("start.seconds", "5").toInt() * 100, sleepMillis = 8)
        println("---- main screen ----\n" + activity.screenText() + "\n---------------------")
    }
}
