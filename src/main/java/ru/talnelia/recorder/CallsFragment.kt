/*
 * Shows a paged list of calls from the server, plays a selected call's recording in an inline
 * player, and helps find and upload a recording file stored on the phone. Scrolling near the end
 * calls load(), which fetches 30 rows on a background thread, parses the JSON into CallItem
 * objects and appends them on the main thread through onUi. Tapping a row either streams its
 * recording through a MediaPlayer with the device token as a bearer header, or hands the call to
 * RecordingFinder to search and upload, after which the list reloads. The list fields (items,
 * total, loading) and the player fields (player, prepared, currentId, seeking) are changed only on
 * the main thread. The progress runnable polls the player every 250 ms between onResume and
 * onPause.
 */
package ru.talnelia.recorder

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.concurrent.thread

/** Вкладка «Звонки»: список с подгрузкой + встроенный проигрыватель с перемоткой, поиск записи на телефоне. */
class CallsFragment : Fragment(R.layout.fragment_calls) {

    /**
     * requireContext throws once the fragment is detached, so the background paths reach the UI
     * only through onUi, which checks isAdded first.
     */
    private val ctx: Context get() = requireContext()
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private lateinit var adapter: Adapter

    private val items = mutableListOf<CallItem>()
    /**
     * The total count reported by the server; paging stops once items.size reaches it.
     */
    private var total = 0
    /**
     * Set before a page request starts and cleared only after it finishes, so at most one request
     * is in flight.
     */
    private var loading = false
    private var player: MediaPlayer? = null
    /**
     * -1 means no recording is selected; the adapter compares row ids against this value to show
     * the ◉ marker.
     */
    private var currentId: Long = -1
    /**
     * True only after onPrepared fires; play/pause, seeking and the progress runnable all wait for
     * it.
     */
    private var prepared = false
    /**
     * True while the user drags the SeekBar, so the progress runnable does not move the thumb
     * under their finger.
     */
    private var seeking = false
    private val ui = Handler(Looper.getMainLooper())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = Prefs(ctx)
        api = Api(prefs)
        adapter = Adapter()
        val list = v<RecyclerView>(R.id.list)
        val lm = LinearLayoutManager(ctx)
        list.layoutManager = lm
        list.adapter = adapter
        // Бесконечная подгрузка при прокрутке
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Prefetches when the last visible row is within 5 of the end. For example, with
                // 30 loaded, total 100 and the last visible position at 25, 25 >= 25 triggers load
                // at offset 30.
                if (items.size < total && lm.findLastVisibleItemPosition() >= items.size - 5) load()
            }
        })
        v<MaterialButton>(R.id.playPause).setOnClickListener {
            val p = player ?: return@setOnClickListener
            // Starting or pausing a MediaPlayer that has not finished preparing is an illegal
            // state, so taps are ignored until then.
            if (!prepared) return@setOnClickListener
            if (p.isPlaying) p.pause() else p.start()
            syncButton()
        }
        v<SeekBar>(R.id.seek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, value: Int, fromUser: Boolean) {
                // Only drags by the user call seekTo; the progress runnable's own updates arrive
                // with fromUser false, so they do not loop back. Values are milliseconds because
                // max is set to the duration.
                if (fromUser && prepared) player?.seekTo(value)
            }
            override fun onStartTrackingTouch(sb: SeekBar) { seeking = true }
            override fun onStopTrackingTouch(sb: SeekBar) { seeking = false }
        })
        reload()
    }

    override fun onResume() {
        super.onResume()
        // The runnable reposts itself, so it is started once here and removed in onPause;
        // otherwise it would keep running off screen.
        ui.post(progress)
    }

    override fun onPause() {
        ui.removeCallbacks(progress)
        // Playback is paused but the player is kept, so it can be resumed on return.
        pausePlayback()
        super.onPause()
    }

    override fun onDestroyView() {
        ui.removeCallbacks(progress)
        // The player and its listeners refer to this view, so the player is released with it.
        stopPlayer()
        super.onDestroyView()
    }

    /**
     * Clears the list and shows the placeholder, which the first non-empty page hides. If the
     * phone is not paired, load returns at once and only the hint to pair stays visible.
     */
    fun reload() {
        if (view == null) return
        items.clear(); total = 0
        adapter.notifyDataSetChanged()
        v<TextView>(R.id.emptyText).text = if (prefs.paired)
            "Звонков пока нет. Они появятся после первой синхронизации."
        else "Подключите телефон на вкладке «Главная»."
        v<TextView>(R.id.emptyText).visibility = View.VISIBLE
        load()
    }

    fun pausePlayback() {
        // Pausing is only valid on a prepared, playing player.
        player?.takeIf { prepared && it.isPlaying }?.pause()
        if (view != null) syncButton()
    }

    private fun load() {
        // Prevents overlapping page requests from repeated scroll events. finally posts the clearing
        // to the main thread after the page's block, whether the request succeeds or fails.
        if (loading || !prefs.paired) return
        loading = true
        // Captured on the main thread before the worker starts; it equals the number of rows
        // already shown.
        val offset = items.size
        thread {
            try {
                val page = api.listCalls(limit = 30, offset = offset)
                val arr = page.items
                val newItems = mutableListOf<CallItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // For a JSON null, optString returns the text "null". Both that and a blank
                    // name become null, so the row falls back to the number.
                    newItems.add(CallItem(
                        id = o.getLong("id"),
                        direction = o.getString("direction"),
                        number = o.getString("number"),
                        name = o.optString("contact_name").ifBlank { null }.takeIf { it != null && it != "null" },
                        startedAt = o.getLong("started_at"),
                        duration = o.getLong("duration"),
                        hasRecording = o.getBoolean("has_recording"),
                    ))
                }
                // If the view is gone by the time the page arrives, the results are dropped.
                onUi {
                    total = page.total
                    val start = items.size
                    items.addAll(newItems)
                    // New rows are inserted after the existing ones. For example, 30 shown plus 30
                    // new gives notifyItemRangeInserted(30, 30).
                    adapter.notifyItemRangeInserted(start, newItems.size)
                    v<TextView>(R.id.totalText).text = if (total > 0) "всего $total" else ""
                    v<TextView>(R.id.emptyText).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                // Because loading is cleared in finally, the next scroll retries the same offset.
                onUi { Toast.makeText(ctx, "Не удалось загрузить: ${e.message}", Toast.LENGTH_LONG).show() }
            } finally { ui.post { loading = false } }
        }
    }

    private fun play(item: CallItem) {
        // Tapping the current call toggles it through the play/pause button's handler instead of
        // restarting the stream.
        if (item.id == currentId && player != null) { v<MaterialButton>(R.id.playPause).performClick(); return }
        // stopPlayer resets currentId to -1, so the new id must be set after it.
        stopPlayer()
        currentId = item.id
        v<View>(R.id.player).visibility = View.VISIBLE
        v<TextView>(R.id.playerTitle).text = item.name ?: item.number
        v<TextView>(R.id.playerSub).text = "${dirLabel(item.direction)} · ${timeText(item.startedAt)}"
        v<SeekBar>(R.id.seek).progress = 0
        v<TextView>(R.id.timeText).text = "загрузка…"
        v<MaterialButton>(R.id.playPause).text = "…"
        // A full rebind moves the ◉ marker from the old row to the new one.
        adapter.notifyDataSetChanged()

        val mp = MediaPlayer()
        player = mp
        prepared = false
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build())
            // Streams straight from the server URL; the header carries the device token for
            // authorization.
            mp.setDataSource(ctx, Uri.parse(api.recordingUrl(item.id)),
                mapOf("Authorization" to "Bearer ${prefs.deviceToken}"))
            mp.setOnPreparedListener { m ->
                if (player !== m || view == null) return@setOnPreparedListener
                prepared = true
                // Setting max to the duration in milliseconds lets SeekBar values be passed
                // directly to seekTo.
                v<SeekBar>(R.id.seek).max = m.duration
                m.start()
                syncButton()
            }
            mp.setOnCompletionListener { m ->
                if (view == null) return@setOnCompletionListener
                v<SeekBar>(R.id.seek).progress = 0
                // At the end, the player rewinds and stays paused, so the button returns to ▶.
                m.seekTo(0)
                syncButton()
            }
            mp.setOnErrorListener { _, _, _ ->
                if (isAdded) Toast.makeText(ctx, "Не удалось воспроизвести запись", Toast.LENGTH_LONG).show()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                stopPlayer(); true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            // setDataSource can throw before preparation starts; the half-built player is then
            // released.
            Toast.makeText(ctx, "Не удалось воспроизвести запись: ${e.message}", Toast.LENGTH_LONG).show()
            stopPlayer()
        }
    }

    /**
     * Call times are in seconds, so they are scaled to milliseconds for DateUtils.
     */
    private fun timeText(sec: Long) =
        DateUtils.formatDateTime(ctx, sec * 1000,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH)

    /** Для звонков без записи — предложить найти файл на телефоне. */
    private fun noRecordingDialog(item: CallItem) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle("Записи нет")
            .setMessage(
                "Телефон мог не записать этот разговор или хранит файл закрытым. " +
                "Найти файл записи на телефоне? Или откройте " +
                "запись в приложении «Телефон» → «Поделиться» → ЗвонБокс.")
            .setPositiveButton("Найти запись") { _, _ -> searchRecording(item) }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /** Ищет аудиофайлы звонка на телефоне и даёт выбрать для загрузки. */
    private fun searchRecording(item: CallItem) {
        Toast.makeText(ctx, "Ищу файл записи…", Toast.LENGTH_SHORT).show()
        val app = ctx.applicationContext
        thread {
            try {
                // 1) автопоиск в окне звонка
                val primary = RecordingFinder.candidates(app, item.startedAt - 120, item.startedAt + item.duration + 900)
                val best = RecordingFinder.best(primary, item.startedAt, item.duration, item.number, isIncoming = item.direction != "out")
                if (best != null) {
                    onUi {
                        MaterialAlertDialogBuilder(ctx)
                            .setTitle("Найден файл")
                            .setMessage("${best.name}\n${best.path}\n" +
                                "${timeText(maxOf(best.addedSec, best.modifiedSec))}\n${best.size / 1024} КБ\n\n" +
                                "Загрузить как запись этого звонка?")
                            .setPositiveButton("Загрузить") { _, _ -> uploadFound(item, best) }
                            .setNegativeButton("Отмена", null).show()
                    }
                    // Leaves the thread lambda, so the wide search is skipped.
                    return@thread
                }
                // 2) ничего не нашли — покажем, что вообще лежит рядом по времени
                val wide = RecordingFinder.candidates(app, item.startedAt - 1800, item.startedAt + item.duration + 3600)
                onUi { showNotFound(wide) }
            } catch (e: Exception) {
                onUi { Toast.makeText(ctx, "Ошибка поиска: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun uploadFound(item: CallItem, rec: Rec) {
        val app = ctx.applicationContext
        thread {
            try {
                RecordingFinder.upload(app, api, item.id, rec)
                onUi {
                    Toast.makeText(ctx, "Запись загружена", Toast.LENGTH_SHORT).show()
                    // The player is stopped and the list reloaded, so the row picks up its new
                    // hasRecording state.
                    stopPlayer(); reload()
                }
            } catch (e: Exception) {
                onUi { Toast.makeText(ctx, "Не удалось загрузить: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun showNotFound(wide: List<Rec>) {
        // Lists at most 8 files, so the dialog stays short.
        val sample = when {
            wide.isEmpty() -> "Аудиофайлов около времени звонка в хранилище нет."
            else -> "Аудиофайлы поблизости:\n" +
                wide.take(8).joinToString("\n") { "• ${it.name} (${it.path}) ${timeText(maxOf(it.addedSec, it.modifiedSec))}" }
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("Запись не найдена")
            .setMessage(
                "Скорее всего, автозапись звонков выключена или файл сохранён в " +
                "недоступную папку. Включите запись в приложении «Телефон» → " +
                "Настройки → Запись вызовов.\n\n" + sample)
            .setPositiveButton("Понятно", null).show()
    }

    /**
     * Reads items directly, so every change to items must be followed by a notify call.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_call, parent, false)
            return VH(v)
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, position: Int) {
            val item = items[position]
            val color = ContextCompat.getColor(ctx,
                when (item.direction) { "in" -> R.color.ok; "missed" -> R.color.bad; else -> R.color.primary })
            // Any direction other than "in" or "out" gets ✕ and the missed colour and label.
            val arrow = when (item.direction) { "in" -> "↙"; "out" -> "↗"; else -> "✕" }
            h.title.text = item.name ?: item.number
            if (item.name != null) h.title.text = "${item.name} · ${item.number}"
            val sub = SpannableString("$arrow ${dirLabel(item.direction)} · ${timeText(item.startedAt)} · ${fmt(item.duration)}")
            // Colours the arrow, the space and the label. The arrow and space are 2 characters, so
            // for "Входящий" the span covers positions 0 to 10.
            sub.setSpan(ForegroundColorSpan(color), 0, dirLabel(item.direction).length + 2, 0)
            h.sub.text = sub
            // Все строки кликабельны: с записью — плеер, без — диалог поиска файла или подсказка.
            h.play.text = when {
                !item.hasRecording -> ""
                item.id == currentId -> "◉"
                else -> "▶"
            }
            // Rows without a recording are dimmed but stay clickable.
            h.itemView.alpha = if (item.hasRecording) 1f else 0.8f
            h.itemView.setOnClickListener {
                when {
                    item.hasRecording -> play(item)
                    // A zero duration means no conversation happened, so no file search is
                    // offered.
                    item.duration > 0 -> noRecordingDialog(item)
                    else -> Toast.makeText(ctx, "Разговор не состоялся, записи нет", Toast.LENGTH_SHORT).show()
                }
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.callTitle)
            val sub: TextView = v.findViewById(R.id.callSub)
            val play: TextView = v.findViewById(R.id.callPlay)
        }
    }

    private fun dirLabel(d: String) = when (d) { "in" -> "Входящий"; "out" -> "Исходящий"; else -> "Пропущенный" }
    /**
     * Formats seconds as minutes and seconds, for example 125 becomes "2:05". Hours are not split
     * out: 3725 becomes "62:05".
     */
    private fun fmt(sec: Long) = "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"

    private val progress = object : Runnable {
        override fun run() {
            val p = player; val v = view
            // The runnable keeps rescheduling even when nothing is playing; it only skips the
            // update.
            if (p != null && prepared && v != null) {
                if (!seeking) v.findViewById<SeekBar>(R.id.seek).progress = p.currentPosition
                v.findViewById<TextView>(R.id.timeText).text =
                    "${fmt((p.currentPosition / 1000).toLong())} / ${fmt((p.duration / 1000).toLong())}"
            }
            ui.postDelayed(this, 250)
        }
    }

    private fun stopPlayer() {
        // Errors from release are ignored, so the state below is always reset.
        try { player?.release() } catch (_: Exception) {}
        player = null; prepared = false; currentId = -1
        view?.findViewById<View>(R.id.player)?.visibility = View.GONE
        // The check lets this run safely even before onViewCreated has created the adapter.
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }

    private fun syncButton() {
        val v = view ?: return
        val btn = v.findViewById<MaterialButton>(R.id.playPause) ?: return
        // The label follows the player's actual state, so it also shows ▶ while the player is
        // preparing or absent.
        btn.text = if (player?.isPlaying == true) "⏸" else "▶"
    }

    /**
     * requireView throws without a view, so background work reaches this only through onUi.
     */
    private inline fun <reified T : View> v(id: Int): T = requireView().findViewById(id)
    private fun onUi(block: () -> Unit) {
        // The block is skipped when the activity is gone, the fragment is detached or its view is
        // destroyed.
        activity?.runOnUiThread { if (isAdded && view != null) block() }
    }
}
