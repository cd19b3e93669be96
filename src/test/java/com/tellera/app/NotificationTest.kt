/*
 * Robolectric tests for posting notifications and for the alarm receiver that posts them. A
 * notification is found by its tag with tag.hashCode() as id, and its tap target is the url extra
 * of the saved intent. Repeats of a tag are suppressed through a private map of last post times,
 * which one test backdates by reflection. The receiver checks the process-wide
 * MainActivity.isForeground flag, so setUp resets it along with creating the channels.
 */
package com.tellera.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NotificationHelper.post 和触发它的 ReminderReceiver */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // Channels must exist before posting, otherwise the channelId checks have nothing to
        // match.
        NotificationHelper.ensureChannels(app)
        // isForeground is static and outlives a test, so a test that set it could silence
        // notifications in the next one.
        MainActivity.isForeground = false
    }

    private fun shown(tag: String) = nm.getNotification(tag, tag.hashCode())

    private fun title(tag: String) = shown(tag).extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun tapUrl(tag: String) = shadowOf(shown(tag).contentIntent).savedIntent.getStringExtra("url")

    @Test
    fun postShowsDefaultTitleAndEachTagKeepsItsOwnTapTarget() {
        // An empty title falls back to the default title checked below.
        NotificationHelper.post(app, "", "正文", "ta", "https://app.example/a.html")
        NotificationHelper.post(app, "乙", "正文", "tb", "https://app.example/b.html")
        assertEquals("向标", title("ta"))
        assertEquals("正文", shown("ta").extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(NotificationHelper.CHANNEL_ALERTS, shown("ta").channelId)
        val tap = shadowOf(shown("ta").contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://app.example/a.html", tapUrl("ta"))
        // Each tag has its own tap target; the second post did not overwrite the first one's URL.
        assertEquals("https://app.example/b.html", tapUrl("tb"))
    }

    @Test
    fun sameTagWithinTenSecondsIsDroppedThenReplacesItsNotification() {
        NotificationHelper.post(app, "一", "", "td", "https://app.example/1.html")
        // Same tag within ten seconds: dropped, and the first title stays.
        NotificationHelper.post(app, "二", "", "td", "https://app.example/2.html")
        assertEquals("一", title("td"))
        // 把这个 tag 上次弹出的时间拨回 10 秒前
        val field = NotificationHelper::class.java.getDeclaredField("recentTags").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(null) as MutableMap<String, Long>)["td"] = System.currentTimeMillis() - 10_000
        // The gap is now at least ten seconds, so this post is shown and replaces the notification
        // with the same tag and id, leaving one.
        NotificationHelper.post(app, "三", "", "td", "https://app.example/3.html")
        assertEquals(1, nm.size())
        assertEquals("三", title("td"))
        assertEquals("https://app.example/3.html", tapUrl("td"))
        // The third post renewed the tag's timestamp, so this one is dropped again.
        NotificationHelper.post(app, "四", "", "td", "https://app.example/4.html")
        assertEquals("三", title("td"))
    }

    @Test
    fun reminderAlarmPostsItsValuesOrDefaultsUnlessInForeground() {
        val at = System.currentTimeMillis() + 60_000
        ReminderScheduler.schedule(app, listOf(ReminderScheduler.Item("r10", "吃药", "饭后", at, "pill", "https://app.example/m.html")))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm set one minute ahead is fired directly, and the looper is idled so the
        // broadcast reaches ReminderReceiver.
        am.fireAlarm(am.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("吃药", title("pill"))
        assertEquals("https://app.example/m.html", tapUrl("pill"))

        // Only an id extra: title, tag and URL must come from defaults, with the tag falling back
        // to the id r11.
        val bare = Intent(app, ReminderReceiver::class.java).putExtra("id", "r11")
        MainActivity.isForeground = true
        app.sendBroadcast(bare)
        shadowOf(Looper.getMainLooper()).idle()
        // Still only the pill notification: nothing is posted while MainActivity is in the
        // foreground.
        assertEquals(1, nm.size())
        MainActivity.isForeground = false
        app.sendBroadcast(bare)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("提醒", title("r11"))
        // Without a url extra a tap opens assistant.html.
        assertEquals("https://app.example/assistant.html", tapUrl("r11"))
    }
}
