package ru.talnelia.recorder

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start command's host part (`mvn -q test -Dtest=Start`): starts the server stand-in on the seed of
 * calls, pairs the app through Prefs, launches MainActivity in Robolectric and prints the Calls screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test fun start() {
        val server = CallServer(File(System.getProperty("seed", "stubs/calls.json")), "token")
        Prefs(RuntimeEnvironment.getApplication()).apply { this.server = server.url; deviceToken = "token" }
        MediaStoreStub.register()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { a.text(R.id.totalText).isNotEmpty() || ShadowToast.getLatestToast() != null }
        println(ShadowToast.getTextOfLatestToast() ?: "")
        println(a.text(R.id.totalText))
        if (a.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE) println(a.text(R.id.emptyText))
        val list = a.findViewById<RecyclerView>(R.id.list)
        for (i in 0 until list.childCount) with(list.getChildAt(i)) {
            println("${text(R.id.callTitle)} | ${text(R.id.callSub)} | ${text(R.id.callPlay)}")
        }
        server.stop()
    }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Runs the main looper until done() holds (the app's requests run on worker threads), for 10 s at most. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
}
