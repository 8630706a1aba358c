package com.valmelia.planetalibro

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

import java.io.File

/**
 * Book card: cover, title, author and description of the book its caller puts in the extras, with
 * Descargar (Leer once the file is in the books folder) and Enviar a Kindle.
 */
class Libro_ver : AppCompatActivity() {
    lateinit var libro: Libro

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_libro_ver)
        val extras = intent.extras
        libro = Libro(extras?.getString("cover").toString(), extras?.getString("title").toString(),
            extras?.getString("author_name").toString(), extras?.getString("uri").toString(),
            extras?.getString("descripcion").toString(), extras?.getString("book_file_path").toString())

        supportActionBar!!.title = libro.title
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.libro_ver_title).text = libro.title
        findViewById<TextView>(R.id.author_name).text = libro.author_name
        findViewById<TextView>(R.id.descripcion).text = libro.descripcion
        if (libro.cover != "") {
            Picasso.get().load(libro.cover).into(findViewById<ImageView>(R.id.cover))
        }

        libro_ver_boton()
        findViewById<Button>(R.id.b_descargar_leer).setOnClickListener {
            if (pl_libro_esta_descargado(this, libro.uri) == 0) libro_descargar() else pl_libro_leer(libro, this)
        }

        findViewById<Button>(R.id.b_send_to_kindle).setOnClickListener {
            if (pl_valid_email(MisAjustes(this).get_kindle_mail().toString())) {
                if (pl_libro_esta_descargado(this, libro.uri) == 0) libro_descargar { pl_libro_send_to_kindle(this, libro) }
                else pl_libro_send_to_kindle(this, libro)
            } else {
                pl_pedir_kindle_mail(this)
            }
        }
    }

    fun libro_ver_boton() {
        val texto = if (pl_libro_esta_descargado(this, libro.uri) == 0) R.string.descargar else R.string.leer
        findViewById<Button>(R.id.b_descargar_leer).setText(texto)
    }

    /**
     * Downloads book_file_path as <uri>.epub in the books folder off the main thread (see
     * app_archivo_descargar). A downloaded book is stored with putShared for Mis libros, then
     * al_terminar runs.
     */
    fun libro_descargar(al_terminar: () -> Unit = {}) {
        Thread {
            val descargado = app_archivo_descargar(libro.book_file_path, File(pl_get_books_folder(this), libro.uri + ".epub"))
            runOnUiThread {
                if (descargado) {
                    libro.putShared(this)
                    libro_ver_boton()
                    al_terminar()
                } else {
                    Toast.makeText(this, getString(R.string.problemas_conectando_al_servidor), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
