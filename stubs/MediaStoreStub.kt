package ru.talnelia.recorder

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks: a row for each audio
 * file of a folder in an in-memory SQLite table, queried with the caller's projection, selection,
 * arguments and sort order.
 */
class MediaStoreStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_display_name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER, _size INTEGER)")
        return true
    }

    /** Adds a row for each file of dir, both dates being the file's last change. */
    fun scan(dir: File) = dir.listFiles()!!.forEach { f ->
        val sec = f.lastModified() / 1000
        db.insert("audio", null, ContentValues().apply {
            put("_display_name", f.name); put("_data", f.path); put("date_added", sec); put("date_modified", sec)
            put("_size", f.length())
        })
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("audio", projection, selection, args, null, null, sort)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun register(): MediaStoreStub = Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    }
}
