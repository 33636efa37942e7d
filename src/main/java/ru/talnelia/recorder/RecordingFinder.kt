package ru.talnelia.recorder

import android.content.Context
import android.provider.MediaStore.Audio.Media
import java.io.File
import kotlin.math.abs

/** Аудиофайл на телефоне: имя, путь, даты добавления и изменения в секундах эпохи, размер в байтах. */
data class Rec(val name: String, val path: String, val addedSec: Long, val modifiedSec: Long, val size: Long)

/** Поиск файла записи звонка среди аудиофайлов телефона и его загрузка на сервер. */
object RecordingFinder {

    /** Audio files added or modified within [fromSec, toSec], newest first. */
    fun candidates(ctx: Context, fromSec: Long, toSec: Long): List<Rec> {
        val range = arrayOf(fromSec.toString(), toSec.toString())
        val out = mutableListOf<Rec>()
        ctx.contentResolver.query(Media.EXTERNAL_CONTENT_URI,
            arrayOf(Media.DISPLAY_NAME, Media.DATA, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.SIZE),
            "(${Media.DATE_ADDED} BETWEEN ? AND ?) OR (${Media.DATE_MODIFIED} BETWEEN ? AND ?)",
            range + range, "${Media.DATE_MODIFIED} DESC")?.use { c ->
            while (c.moveToNext()) out.add(Rec(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4)))
        }
        return out
    }

    /**
     * A file whose name holds the number's last 7 digits comes first, else the one whose later time is
     * closest to the call's end. Names that mark the other direction are passed over.
     */
    fun best(list: List<Rec>, startedAt: Long, duration: Long, number: String, isIncoming: Boolean): Rec? {
        val other = if (isIncoming) listOf("out", "исх") else listOf("incoming", "вх")
        val fit = list.filter { r -> other.none { r.name.lowercase().contains(it) } }
        val tail = number.filter(Char::isDigit).takeLast(7)
        val end = startedAt + duration
        return fit.firstOrNull { tail.isNotEmpty() && it.name.filter(Char::isDigit).contains(tail) }
            ?: fit.minByOrNull { abs(maxOf(it.addedSec, it.modifiedSec) - end) }
    }

    /** Sends the file's bytes to the server as the recording of callId. */
    fun upload(ctx: Context, api: Api, callId: Long, rec: Rec) =
        api.uploadRecording(callId, File(rec.path).readBytes())
}
