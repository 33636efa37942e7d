package ru.talnelia.recorder

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Запуск: показывает вкладку «Звонки». */
class MainActivity : AppCompatActivity(R.layout.activity_main) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.root, CallsFragment()).commit()
    }
}
