/*
 * Runs MainActivity against the ServidorLibros that the ConServidor parent starts once per class,
 * then reads the home screen in a fixed order: it first waits until all four horizontal lists have
 * rows, then idles the looper a while longer for the covers, and only then prints the lists and
 * draws the window. The list names in the map are only labels for the printout; the ids decide
 * which RecyclerView is read.
 */
package com.valmelia.planetalibro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): MainActivity under Robolectric with the server stand-in. It prints what
 * the home screen shows and writes its picture to target/inicio.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque : ConServidor() {

    @Test
    fun arrancar() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listas = mapOf("Los más leídos" to R.id.lista_horizontal, "Novedades" to R.id.lista_horizontal_novedades,
            "Autores" to R.id.lista_horizontal_autores, "Recomendados" to R.id.lista_horizontal_recomendados)
        // The result of esperar is ignored, so if a list is still empty after its 200 rounds the
        // run goes on and prints whatever there is.
        esperar { listas.values.all { (main.findViewById<RecyclerView>(it).adapter?.itemCount ?: 0) > 0 } }
        // esperar { true } returns after one 50 ms idle, so this gives about 1 s of looper clock
        // and 2 s of real time for Picasso's loads and fade-in.
        repeat(20) { esperar { true }; Thread.sleep(100) }
        println("Título: " + main.supportActionBar?.title)
        println("Cita:\n" + main.findViewById<TextView>(R.id.txt_cita).text)
        for ((nombre, id) in listas) {
            val rv = main.findViewById<RecyclerView>(id)
            // Only rows laid out as children are read, so fewer titles than the printed item count
            // is normal.
            val textos = (0 until rv.childCount).map { i ->
                val fila = rv.getChildAt(i)
                (fila.findViewById<TextView>(R.id.libro_ver_title) ?: fila.findViewById(R.id.autor_layout_name)).text
            }
            // Book rows carry libro_ver_title; author rows have none, so the Elvis falls back to
            // autor_layout_name.
            println("$nombre (${rv.adapter?.itemCount}): " + textos.joinToString(" | "))
        }
        val vista = main.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out, which setup() provides.
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream cannot open.
        File("target/inicio.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagen: target/inicio.png")
    }
}
