/*
 * Checks the app's helper rules without the server: the JSON check, quote building, saved Libro
 * records, app variables and mail validity. Unlike the other test classes it does not extend
 * ConServidor, so nothing here makes a network request.
 */
package com.valmelia.planetalibro

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    val contexto: Context = RuntimeEnvironment.getApplication()

    @Test
    fun solo_una_lista_de_objetos_es_json_valido() {
        // Gives 1 only for a non-empty array of objects; an empty array, HTML and an empty string
        // give 0.
        assertEquals(1, pl_is_valid_json("[{\"uri\":\"a\"}]"))
        assertEquals(0, pl_is_valid_json("[]"))
        assertEquals(0, pl_is_valid_json("<html>"))
        assertEquals(0, pl_is_valid_json(""))
    }

    @Test
    fun la_cita_lleva_comillas_libro_y_autor_y_un_color_de_la_lista() {
        // The second argument picks the book; its quote gets the sentence in « », then book and
        // author lines.
        val hamlet = pl_cita_get("", "Hamlet")
        assertEquals("«Ser o no ser, esa es la cuestión.»\nHamlet\nWilliam Shakespeare", hamlet.cita)
        assertEquals("Hamlet", hamlet.libro)
        // With only an author, libro stays empty and the text ends with the closing mark and the
        // author line.
        val sinLibro = pl_cita_get("Platón", "")
        assertEquals("", sinLibro.libro)
        assertTrue(sinLibro.cita, sinLibro.cita.startsWith("«") && sinLibro.cita.endsWith("»\n" + sinLibro.autor))
        // 300 random draws, each a lowercase six-digit hex colour.
        repeat(300) { assertTrue(pl_cita_get().color.matches(Regex("#[0-9a-f]{6}"))) }
    }

    @Test
    fun un_libro_guardado_se_recupera_por_su_uri() {
        Libro("portada.jpg", "Hamlet", "William Shakespeare", "hamlet", "", "").putShared(contexto)
        val leido = Libro("", "", "", "hamlet", "", "")
        // getShared fills the calling object's cover, title and author from the record and gives
        // 1.
        assertEquals(1, leido.getShared("hamlet", contexto))
        assertEquals(listOf("portada.jpg", "Hamlet", "William Shakespeare"), listOf(leido.cover, leido.title, leido.author_name))
        val ausente = Libro("", "sin cambios", "", "otro", "", "")
        // A uri with no record gives 0 and leaves the object's fields as they were.
        assertEquals(0, ausente.getShared("otro", contexto))
        assertEquals("sin cambios", ausente.title)
    }

    @Test
    fun las_variables_de_la_app_se_guardan_y_faltan_como_vacias() {
        // A variable never set reads as an empty string, not null.
        assertEquals("", app_vars_get("ultima_busqueda", contexto))
        app_vars_set("ultima_busqueda", "el quijote", contexto)
        assertEquals("el quijote", app_vars_get("ultima_busqueda", contexto))
    }

    @Test
    fun solo_un_mail_completo_es_valido() {
        // Both empty and domain-only addresses fail; a local part is required.
        assertFalse(pl_valid_email(""))
        assertFalse(pl_valid_email("@kindle.com"))
        assertTrue(pl_valid_email("lector@kindle.com"))
    }
}
