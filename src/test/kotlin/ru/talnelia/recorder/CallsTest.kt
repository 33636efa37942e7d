package ru.talnelia.recorder

import android.content.Context
import android.content.DialogInterface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Keeps the headers that the app hands to the player, which Robolectric's shadow drops. */
@Implements(MediaPlayer::class)
class HeaderShadow : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        last = this; lastHeaders = headers
        super.setDataSource(context, uri, headers)
    }
    companion object { var last: HeaderShadow? = null; var lastHeaders: Map<String, String>? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeaderShadow::class])
class CallsTest {

    @get:Rule val tmp = TemporaryFolder()
    private val server = CallServer(File("stubs/calls.json"), "tok")
    private val store = MediaStoreStub.register()

    @After fun stop() { server.stop(); HeaderShadow.lastHeaders = null }

    private fun launch(token: String? = "tok") = Robolectric.buildActivity(MainActivity::class.java).also {
        if (token != null) Prefs(RuntimeEnvironment.getApplication()).apply { server = this@CallsTest.server.url; deviceToken = token }
    }.setup().get().also { a -> settle { a.list().adapter!!.itemCount > 0 || ShadowToast.getLatestToast() != null } }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.list)
    private fun MainActivity.row(i: Int): View = list().run {
        scrollToPosition(i); measure(exactly(width), exactly(height)); layout(left, top, right, bottom)
         findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()

    @Test fun pairedShowsFirstPageInCallsScreen() {
        val a = launch()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.root) is CallsFragment)
        assertEquals(30, a.list().adapter!!.itemCount)
        assertEquals("всего 33", a.text(R.id.totalText))
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.player).visibility)
        with(a.row(0)) {
            assertEquals("Глеб · +79165550231", text(R.id.callTitle))
            assertTrue(text(R.id.callSub).startsWith("↙ Входящий · ") && text(R.id.callSub).endsWith(" · 0:26"))
            assertEquals("▶", text(R.id.callPlay))
        }
        assertEquals("", a.row(1).text(R.id.callPlay))
    }

    @Test fun notPairedAsksToConnectWithoutRequest() {
        val a = launch(token = null)
        assertEquals("Подключите телефон на вкладке «Главная».", a.text(R.id.emptyText))
        assertEquals(0, server.requests)
    }

    @Test fun refusedTokenToasts() {
        launch(token = "wrong")
        assertEquals("Не удалось загрузить: HTTP 401", ShadowToast.getTextOfLatestToast())
    }

    @Test fun scrollingLoadsNextPageUntilTotal() {
        val a = launch()
        a.list().scrollBy(0, 100_000)
        settle { a.list().adapter!!.itemCount == 33 }
        a.list().scrollBy(0, 100_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(33, a.list().adapter!!.itemCount)
        assertEquals(2, server.requests)
    }

    @Test fun tappingRecordedRowPlaysTogglesAndRewinds() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.url}/api/calls/33/recording"), MediaInfo(3000, 0))
        val a = launch()
        a.row(0).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.player).visibility)
        assertEquals("Глеб", a.text(R.id.playerTitle))
        assertEquals("загрузка…", a.text(R.id.timeText))
        assertEquals(mapOf("Authorization" to "Bearer tok"), HeaderShadow.lastHeaders)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("⏸", a.text(R.id.playPause))
        assertEquals(3000, a.findViewById<SeekBar>(R.id.seek).max)
        a.row(0).performClick()
        assertEquals("▶", a.text(R.id.playPause))
        a.row(0).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("▶", a.text(R.id.playPause))
        assertEquals(0, HeaderShadow.last!!.currentPositionRaw)
    }

    @Test fun unplayableRecordingToastsAndHidesPanel() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.url}/api/calls/33/recording"), MediaInfo(3000, 5000))
        val a = launch()
        a.row(0).performClick()
        HeaderShadow.last!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals("Не удалось воспроизвести запись", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.player).visibility)
    }

    /** Writes a file ending secAfterEnd after call 28 (outgoing, 241 s, no recording) and searches for the call's recording. */
    private fun search(name: String, secAfterEnd: Long, title: String): Pair<MainActivity, File> {
        val f = tmp.newFile(name).apply { writeBytes(byteArrayOf(1, 2, 3)); setLastModified((1766651200L + 241 + secAfterEnd) * 1000) }
        store.scan(f.parentFile)
        val a = launch()
        a.row(5).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { dialogText(androidx.appcompat.R.id.alertTitle) == title }
        return a to f
    }

    @Test fun foundFileUploadsAsRecording() {
        val (a, f) = search("call_79165550196.amr", 0, "Найден файл")
        assertTrue(dialogText(android.R.id.message).startsWith("call_79165550196.amr\n${f.path}\n"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "Запись загружена" && a.list().adapter!!.itemCount > 0 }
        assertArrayEquals(byteArrayOf(1, 2, 3), server.recording(28))
        assertEquals("▶", a.row(5).text(R.id.callPlay))
    }

    @Test fun outgoingCallFindsFileMarkedOut() {
        search("out_79165550196.amr", 0, "Найден файл")
        assertEquals("Найден файл", dialogText(androidx.appcompat.R.id.alertTitle))
    }

    @Test fun fileOutsideWindowIsListedAsNearby() {
        val f = search("voice.amr", 2000, "Запись не найдена").second
        assertTrue(dialogText(android.R.id.message).contains("• voice.amr (${f.path})"))
    }

    @Test fun zeroDurationRowToasts() {
        launch().row(1).performClick()
        assertEquals("Разговор не состоялся, записи нет", ShadowToast.getTextOfLatestToast())
    }

    @Test fun bestPrefersNumberThenTimeAndSkipsOtherDirection() {
        val byTime = Rec("a.amr", "/a", 1000, 1090, 1)
        val byNumber = Rec("+7 916 555-01-96.amr", "/b", 500, 500, 1)
        val outgoing = Rec("out_0196.amr", "/c", 1100, 1100, 1)
        val far = Rec("b.amr", "/d", 2000, 2000, 1)
        assertEquals(byNumber, RecordingFinder.best(listOf(byTime, far, byNumber), 1000, 100, "+79165550196", true))
        assertEquals(byTime, RecordingFinder.best(listOf(far, outgoing, byTime), 1000, 100, "+70000000000", true))
        assertEquals(outgoing, RecordingFinder.best(listOf(byTime, outgoing), 1000, 100, "+70000000000", false))
        assertNull(RecordingFinder.best(emptyList(), 1000, 100, "+79165550196", true))
    }
}
