package ru.talnelia.recorder

import android.content.Context

/** Настройки приложения: адрес сервера и токен устройства, записанные при подключении. */
class Prefs(ctx: Context) {

    private val sp = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    var server: String
        get() = sp.getString("server", "")!!
        set(value) = sp.edit().putString("server", value).apply()
    var deviceToken: String
        get() = sp.getString("device_token", "")!!
        set(value) = sp.edit().putString("device_token", value).apply()
    val paired get() = server.isNotEmpty() && deviceToken.isNotEmpty()
}
