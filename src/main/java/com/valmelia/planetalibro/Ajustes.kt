/*
 * Shows a settings screen that loads the stored Kindle mail from MisAjustes into a text field and
 * shows a fixed version number. The save button writes the field's text back through MisAjustes
 * and then closes the activity. A top-level helper checks an email string against the platform's
 * email pattern.
 */
package com.valmelia.planetalibro

import android.os.Bundle
import android.util.Patterns

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_ajustes.*

class Ajustes : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajustes)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar!!.title = getString(R.string.app_name) + " - " + getString(R.string.ajustes)

        val ajustes_cache = MisAjustes(this)

        // cargo mail de kindle
        val my_email = ajustes_cache.get_kindle_mail()
        et_kindle_mail.setText(my_email)

        val version = "0.27"
        txt_version_app_num.text = version

        b_guardar_ajustes.setOnClickListener {

            //guardo mail de kindle
            ajustes_cache.set_kindle_mail(et_kindle_mail.text.toString())

            finish()
        }

    }
}

public fun pl_valid_email(mail: String): Boolean {
    // An empty string returns false without running the pattern match.
    return if (mail.length <= 0) {
        false
    } else {
        Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }
}
