package com.valmelia.planetalibro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

/**
 * Shown when the external EPUB reader is not installed: its button opens the reader's store page.
 */
class instalarEpubReader : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instalar_epub_reader)

        findViewById<Button>(R.id.b_instalar_epub_reader).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.faultexception.reader")))
        }
    }
}
