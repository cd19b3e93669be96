package com.tellera.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
    }

    @Test
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("NOW=" + System.currentTimeMillis() + " real=" + java.time.Instant.now().toEpochMilli() + " tz=" + java.util.TimeZone.getDefault().id)
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5000)
        println("NOW2=" + System.currentTimeMillis())
    }
}
