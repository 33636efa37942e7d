package ru.talnelia.recorder

/** Один звонок из списка сервера; startedAt в секундах эпохи, duration в секундах. */
data class CallItem(
    val id: Long,
    val direction: String,
    val number: String,
    val name: String?,
    val startedAt: Long,
    val duration: Long,
    val hasRecording: Boolean,
)
