/*
 * Checks Mis libros and Ajustes. A downloaded book is an epub file in pl_get_books_folder,
 * optionally with a saved Libro record; pl_mi_biblioteca_mostrar starts Listado with funcion
 * libro-leer, which shows local records and asks the server's user list only for files without
 * one. Titles are read from the laid-out rows, so order checks depend on every row having a view
 * holder.
 */
package com.valmelia.planetalibro

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MisLibrosTest : ConServidor() {
    val contexto: Context = RuntimeEnvironment.getApplication()
    /**
     * Lazy and only created, not resumed: tests that never touch main build no activity, and the
     * others need it only as a starting context.
     */
    val main: MainActivity by lazy { Robolectric.buildActivity(MainActivity::class.java).create().get() }

    /**
     * guardado = false leaves the file without its record, so the list must fetch it from the
     * server.
     */
    fun descargado(uri: String, title: String, guardado: Boolean = true) {
        File(pl_get_books_folder(contexto), "$uri.epub").writeText("epub")
        if (guardado) Libro("https://libreria-app.example/ebooks/images/covers/$uri.jpg", title, "", uri, "", "").putShared(contexto)
    }

    fun misLibros(): Listado {
        pl_mi_biblioteca_mostrar(main)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("libro-leer", intent.getStringExtra("funcion"))
        return Robolectric.buildActivity(Listado::class.java, intent).setup().get()
    }

    fun titulos(lista: Listado): List<String> {
        val rv = lista.findViewById<RecyclerView>(R.id.rv_libro_list)
        // Waits until every row has a view holder, because titles are read from the row views.
        assertTrue(esperar { rv.adapter != null && (0 until rv.adapter!!.itemCount).all { rv.findViewHolderForAdapterPosition(it) != null } })
        return (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.libro_ver_title).text.toString()
        }
    }

    @Test
    fun mis_libros_desde_el_dispositivo_con_el_ultimo_leido_primero() {
        descargado("dracula", "Drácula")
        descargado("hamlet", "Hamlet")
        // The last read book is listed first whatever the folder order.
        app_vars_set("ultimo_libro_leido", "hamlet", contexto)
        val lista = misLibros()
        assertEquals(listOf("Hamlet", "Drácula"), titulos(lista))
        assertEquals("Mis libros", lista.supportActionBar!!.title)
        // Every file had a record, so the server's user list was never asked.
        assertTrue(servidor.peticiones.none { "usuario" in it })
    }

    @Test
    fun un_libro_no_guardado_trae_la_lista_del_servidor_una_vez_y_la_guarda() {
        descargado("dracula", "Drácula")
        descargado("hamlet", "Hamlet", guardado = false)
        app_vars_set("ultimo_libro_leido", "dracula", contexto)
        assertEquals(listOf("Drácula", "Hamlet"), titulos(misLibros()))
        // The query lists every downloaded uri, each followed by a dot, including the one already
        // saved; the server splits on dots and skips parts matching no book.
        assertEquals(listOf("/app_list_libros_usuario.php?q=dracula.hamlet."), servidor.peticiones.filter { "usuario" in it })
        // The fetched record is saved, so later openings need no request.
        assertEquals(1, Libro("", "", "", "hamlet", "", "").getShared("hamlet", contexto))
    }

    @Test
    fun tocar_un_libro_pregunta_y_lo_abre_en_el_lector() {
        descargado("dracula", "Drácula")
        val lista = misLibros()
        titulos(lista)
        lista.findViewById<RecyclerView>(R.id.rv_libro_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The tap records the book as last read before the dialog is answered.
        assertEquals("dracula", app_vars_get("ultimo_libro_leido", contexto))
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { true }
        // The start is read from the application's shadow, not the Listado's; with no reader
        // registered it is the install screen.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(instalarEpubReader::class.java.name, intent.component?.className)
    }

    @Test
    fun sin_libros_descargados_avisa() {
        pl_mi_biblioteca_mostrar(main)
        // No epub files: a toast and no Listado.
        assertEquals("Aún no ha descargado ningún libro", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun ajustes_muestra_el_mail_y_la_version_y_guarda_el_mail() {
        val ajustes = Robolectric.buildActivity(Ajustes::class.java).setup().get()
        val mail = ajustes.findViewById<EditText>(R.id.et_kindle_mail)
        // The default address is only the domain, which pl_valid_email rejects.
        assertEquals("@kindle.com", mail.text.toString())
        assertEquals("0.27", ajustes.findViewById<TextView>(R.id.txt_version_app_num).text.toString())
        mail.setText("lector@kindle.com")
        ajustes.findViewById<Button>(R.id.b_guardar_ajustes).performClick()
        assertEquals("lector@kindle.com", MisAjustes(contexto).get_kindle_mail())
        // Saving also finishes Ajustes.
        assertTrue(ajustes.isFinishing)
    }
}
