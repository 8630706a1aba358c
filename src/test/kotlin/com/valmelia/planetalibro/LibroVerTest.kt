/*
 * Checks the book card Libro_ver against ServidorLibros: ficha() builds it with the extras a list
 * row would send, and the tests follow the download, read and Kindle buttons. A book counts as
 * downloaded when its uri plus .epub exists in pl_get_books_folder, which is how several tests
 * preset that state by writing a file. Reader and mail apps are registered in Robolectric's
 * package manager when a test needs them, and asynchronous steps are awaited with esperar.
 */
package com.valmelia.planetalibro

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class LibroVerTest : ConServidor() {
    val contexto: Context = RuntimeEnvironment.getApplication()

    /**
     * By default book_file_path is the server's epub path for the uri; the server gives 404 for a
     * uri not in its catalogue.
     */
    fun ficha(uri: String = "dracula", archivo: String = "https://lecturas-app.example/ebooks/files/$uri.epub"): Libro_ver {
        val intent = Intent(contexto, Libro_ver::class.java)
            .putExtra("uri", uri).putExtra("cover", "https://libreria-app.example/ebooks/images/covers/$uri.jpg")
            .putExtra("title", "Drácula").putExtra("author_name", "Bram Stoker")
            .putExtra("descripcion", "El conde viaja de Transilvania a Inglaterra.").putExtra("book_file_path", archivo)
        return Robolectric.buildActivity(Libro_ver::class.java, intent).setup().get()
    }

    fun boton(ficha: Libro_ver) = ficha.findViewById<Button>(R.id.b_descargar_leer)

    @Test
    fun descargar_guarda_el_epub_del_servidor_y_ofrece_leer() {
        val ficha = ficha()
        boton(ficha).performClick()
        // The label changes only after libro_descargar's UI-thread step runs, which esperar lets
        // the looper deliver.
        assertTrue(esperar { boton(ficha).text.toString() == "Leer" })
        val epub = File(pl_get_books_folder(contexto), "dracula.epub")
        // The server's epub is a zip whose first entry, mimetype, holds the epub MIME type.
        ZipInputStream(epub.inputStream()).use { zip ->
            assertEquals("mimetype", zip.nextEntry!!.name)
            assertEquals("application/epub+zip", zip.readBytes().decodeToString())
        }
        assertEquals(1, pl_libro_esta_descargado(contexto, "dracula"))
        // The download also saved the book's record, found here by its uri.
        assertEquals(1, Libro("", "", "", "dracula", "", "").getShared("dracula", contexto))
    }

    @Test
    fun una_descarga_fallida_avisa_y_no_deja_archivo() {
        // This uri is missing from the catalogue, so the download gets 404 and Libro_ver shows the
        // connection toast.
        val ficha = ficha("no-existe")
        boton(ficha).performClick()
        assertTrue(esperar { ShadowToast.getTextOfLatestToast() == "Problemas conectando al servidor" })
        // A failed download must leave no partial epub behind.
        assertFalse(File(pl_get_books_folder(contexto), "no-existe.epub").exists())
        assertEquals("Descargar", boton(ficha).text.toString())
    }

    @Test
    fun leer_abre_el_lector_si_esta_instalado() {
        // Any file with that name counts as downloaded, whatever it holds, so the button starts as
        // Leer.
        File(pl_get_books_folder(contexto), "dracula.epub").writeText("epub")
        val lector = ComponentName("com.faultexception.reader", "com.faultexception.reader.Main")
        // A launcher activity in the reader's package is what makes the reader count as installed.
        shadowOf(contexto.packageManager).addActivityIfNotPresent(lector)
        shadowOf(contexto.packageManager).addIntentFilterForActivity(lector,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val ficha = ficha()
        boton(ficha).performClick()
        // No wait needed: opening the reader is started directly from the click.
        assertEquals(lector, shadowOf(ficha).nextStartedActivity.component)
    }

    @Test
    fun leer_sin_lector_ofrece_instalarlo() {
        // Without a reader registered, Leer leads to instalarEpubReader.
        File(pl_get_books_folder(contexto), "dracula.epub").writeText("epub")
        val ficha = ficha()
        assertEquals("Leer", boton(ficha).text.toString())
        boton(ficha).performClick()
        val intent = shadowOf(ficha).nextStartedActivity
        assertEquals(instalarEpubReader::class.java.name, intent.component?.className)
        val instalar = Robolectric.buildActivity(instalarEpubReader::class.java, intent).setup().get()
        instalar.findViewById<Button>(R.id.b_instalar_epub_reader).performClick()
        val tienda = shadowOf(instalar).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tienda.action)
        assertEquals(Uri.parse("market://details?id=com.faultexception.reader"), tienda.data)
    }

    @Test
    fun kindle_con_mail_valido_descarga_y_envia_el_epub_a_esa_direccion() {
        // The FileProvider must exist for the attachment Uri to be built and later opened through
        // the content resolver.
        Robolectric.buildContentProvider(FileProvider::class.java).create()
        // A full address passes pl_valid_email, so the click takes the send path.
        MisAjustes(contexto).set_kindle_mail("lector@kindle.com")
        val ficha = ficha()
        ficha.findViewById<Button>(R.id.b_send_to_kindle).performClick()
        // The book is not downloaded yet, so the send runs in libro_descargar's al_terminar after
        // the thread finishes.
        assertTrue(esperar { shadowOf(ficha).peekNextStartedActivity() != null })
        val elegir = shadowOf(ficha).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        val correo = elegir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("lector@kindle.com"), correo.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val adjunto = correo.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is the downloaded file; its second entry starts with the catalogue's
        // title and author lines.
        ZipInputStream(contexto.contentResolver.openInputStream(adjunto)!!).use { zip ->
            assertEquals("mimetype", zip.nextEntry!!.name)
            assertEquals("application/epub+zip", zip.readBytes().decodeToString())
            zip.nextEntry
            assertTrue(zip.readBytes().decodeToString().startsWith("Drácula\nBram Stoker"))
        }
        // The download on the Kindle path also turns the button to Leer.
        assertEquals("Leer", boton(ficha).text.toString())
    }

    @Test
    fun kindle_sin_mail_lo_pide_y_lo_guarda() {
        val ficha = ficha()
        ficha.findViewById<Button>(R.id.b_send_to_kindle).performClick()
        // The default address is only the domain, which pl_valid_email rejects, so nothing starts
        // and a dialog asks for one.
        assertEquals(null, shadowOf(ficha).nextStartedActivity)
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        dialogo.findViewById<EditText>(R.id.et_kindle_mail).setText("nuevo@kindle.com")
        dialogo.findViewById<Button>(R.id.b_guardar_ajustes).performClick()
        assertEquals("nuevo@kindle.com", MisAjustes(contexto).get_kindle_mail())
        // Saving stores the address and closes the dialog.
        assertFalse(dialogo.isShowing)
    }
}
