/*
 * Checks the home screen and the screens it opens, against the ServidorLibros that ConServidor
 * starts and whose request log it clears before each test. Most tests build MainActivity through
 * inicio(), act on a view or a menu item, take the intent it started from
 * shadowOf(main).nextStartedActivity, and, where needed, build the target Listado or Libro_ver
 * from that intent to check what it loads. Waiting is always through esperar, which lets the main
 * looper deliver Volley and Picasso results. Offline cases are made by clearing the active network
 * in Robolectric's ConnectivityManager.
 */
package com.valmelia.planetalibro

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InicioTest : ConServidor() {
    /**
     * The Robolectric application, passed to the app's helpers such as app_vars_get and
     * pl_get_books_folder.
     */
    val contexto: Context = RuntimeEnvironment.getApplication()

    fun inicio(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the author list is awaited, so tests that need another list wait for it again; nine
        // is the number of authors the test expects from the server, which groups its catalogue by
        // author uri and caps at the requested count.
        assertTrue(esperar { main.findViewById<RecyclerView>(R.id.lista_horizontal_autores).adapter?.itemCount == 9 })
        return main
    }

    fun listado(intent: Intent): Listado {
        // Checks the target first, so a wrong target fails here rather than by building Listado
        // from an unrelated intent.
        assertEquals(Listado::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(Listado::class.java, intent).setup().get()
    }

    /**
     * Null while no adapter is set, which keeps an esperar comparison polling instead of failing.
     */
    fun filas(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv_libro_list).adapter?.itemCount

    fun tocarPrimero(lista: RecyclerView) {
        // findViewHolderForAdapterPosition gives null until the RecyclerView has laid out row 0.
        assertTrue(esperar { lista.findViewHolderForAdapterPosition(0) != null })
        lista.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    /**
     * Depth-first search in child order; gives the first view of that class, or null when none is
     * found.
     */
    fun <T : View> buscarVista(v: View, clase: Class<T>): T? =
        if (clase.isInstance(v)) clase.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscarVista(g.getChildAt(it), clase) } }

    @Test
    fun inicio_muestra_una_cita_y_las_cuatro_listas_del_servidor() {
        val main = inicio()
        val cita = main.findViewById<TextView>(R.id.txt_cita).text.toString()
        assertTrue(cita, cita.startsWith("«"))
        // pl_cita_get picks its colour at random, so 500 draws collect the possible colours and
        // the card only has to hold one of them.
        val colores = (1..500).map { Color.parseColor(pl_cita_get().color) }.toSet()
        assertTrue(main.findViewById<CardView>(R.id.recuadro_cita).cardBackgroundColor.defaultColor in colores)
        // The server takes the top and newest lists from the whole catalogue but the recommended
        // one only from books flagged 1, hence 10, 10 and 5.
        for ((id, cant) in mapOf(R.id.lista_horizontal to 10, R.id.lista_horizontal_novedades to 10, R.id.lista_horizontal_recomendados to 5)) {
            assertTrue(esperar { main.findViewById<RecyclerView>(id).adapter?.itemCount == cant })
        }
        // The server logs path and query, and covers end in .jpg, so this counts the four list
        // requests, each asking for 15.
        assertEquals(4, servidor.peticiones.count { it.endsWith("?cant=15") })
    }

    @Test
    fun sin_conexion_avisa_y_no_pide_nada() {
        // A null active network is how the app is made to see no connection.
        shadowOf(contexto.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast())
        Thread.sleep(300)
        // With a condition that never holds, esperar runs all 200 rounds, about 10 s, giving any
        // late request time to reach the server.
        esperar { false }
        // Only .php list requests are ruled out here; image requests are not checked.
        assertTrue(servidor.peticiones.none { ".php" in it })
        assertNull(main.findViewById<RecyclerView>(R.id.lista_horizontal).adapter)
    }

    @Test
    fun ver_mas_abre_la_lista_entera_de_cada_seccion() {
        val main = inicio()
        // Each entry is the ver-más view, the expected title string and the expected row count.
        val secciones = listOf(Triple(R.id.txt_mas_leidos_ver_mas, R.string.los_mas_leidos, 10),
            Triple(R.id.txt_novedades_ver_mas, R.string.novedades, 10), Triple(R.id.txt_recomendados_mas, R.string.recomendados, 5))
        for ((id, titulo, cant) in secciones) {
            main.findViewById<ImageView>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each round reads the activity
            // just started by this click.
            val lista = listado(shadowOf(main).nextStartedActivity)
            assertEquals(main.getString(titulo), lista.supportActionBar!!.title)
            assertTrue(esperar { filas(lista) == cant })
            assertEquals(R.layout.libro_layout, libro_layout)
        }
    }

    @Test
    fun buscar_abre_el_listado_con_los_resultados_y_guarda_la_busqueda() {
        val main = inicio()
        // setQuery with submit true calls the activity's onQueryTextSubmit, as the search key
        // would.
        buscarVista(main.window.decorView, SearchView::class.java)!!.setQuery("Rebelión en", true)
        val intent = shadowOf(main).nextStartedActivity
        // The query is saved under ultima_busqueda as soon as it is submitted, before Listado
        // loads anything.
        assertEquals("Rebelión en", app_vars_get("ultima_busqueda", contexto))
        val lista = listado(intent)
        assertEquals("Rebelión en", lista.supportActionBar!!.title)
        // The server matches the lowercased query inside title, author name or author uri; this
        // query matches one book.
        assertTrue(esperar { filas(lista) == 1 })
        // An empty query must start no activity.
        main.onQueryTextSubmit("")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun buscar_sin_resultados_carga_la_pagina_de_amazon() {
        val main = inicio()
        // No book matches, so the server answers a one-item list with uri sin-libros; the test
        // expects Listado to show the web view for it.
        main.buscar_libro("zzz")
        val lista = listado(shadowOf(main).nextStartedActivity)
        assertTrue(esperar { lista.findViewById<WebView>(R.id.webview_amazon) != null })
        val url = shadowOf(lista.findViewById<WebView>(R.id.webview_amazon)).lastLoadedUrl
        // The store search must end with the query after the word ebook.
        assertTrue(url, url.startsWith("https://www.amazon.com/") && url.endsWith("&k=ebook+zzz"))
    }

    @Test
    fun la_cita_abre_su_libro_y_alli_se_comparte() {
        val main = inicio()
        val cita = main.findViewById<TextView>(R.id.txt_cita)
        cita.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The quote text is the quoted sentence, then the book, then the author, with no book line
        // when the quote has none; so the searched title is the last or the second to last line.
        val lineas = cita.text.split("\n")
        val buscado = intent.getStringExtra("title")!!
        assertTrue(buscado == lineas.last() || buscado == lineas[lineas.size - 2])
        assertTrue(intent.getStringExtra("script")!!.endsWith("&grabar=no"))
        // Only created: the search's answer, delivered on the main looper, may replace the layout.
        val lista = Robolectric.buildActivity(Listado::class.java, intent).create().get()
        val citaListado = lista.findViewById<TextView>(R.id.txt_cita)
        assertEquals(cita.text.toString(), citaListado.text.toString())
        // Listado must show the same card colour, not draw a new random one.
        assertEquals(main.findViewById<CardView>(R.id.recuadro_cita).cardBackgroundColor,
            lista.findViewById<CardView>(R.id.recuadro_cita).cardBackgroundColor)
        citaListado.performClick()
        // Tapping the quote in Listado shares its text through a chooser wrapping the send intent.
        val elegir = shadowOf(lista).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        assertEquals(cita.text.toString(), elegir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun un_autor_abre_sus_libros() {
        val main = inicio()
        tocarPrimero(main.findViewById(R.id.lista_horizontal_autores))
        val intent = shadowOf(main).nextStartedActivity
        // The server ranks authors by the summed downloads of their books, so the first row is the
        // top author.
        assertEquals("https://lecturas-app.example/app_list_busqueda.php?q=george-orwell", intent.getStringExtra("script"))
        val lista = listado(intent)
        assertEquals("George Orwell", lista.supportActionBar!!.title)
        // The search for that author uri matches two books.
        assertTrue(esperar { filas(lista) == 2 })
    }

    @Test
    fun un_libro_abre_su_ficha() {
        val main = inicio()
        // inicio waited only for authors, so the top list gets its own wait.
        assertTrue(esperar { main.findViewById<RecyclerView>(R.id.lista_horizontal).adapter?.itemCount == 10 })
        tocarPrimero(main.findViewById(R.id.lista_horizontal))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Libro_ver::class.java.name, intent.component?.className)
        // The top list is sorted by download count, so its first row is the book with uri 1984.
        assertEquals("1984", intent.getStringExtra("uri"))
        val ficha = Robolectric.buildActivity(Libro_ver::class.java, intent).setup().get()
        assertEquals("1984", ficha.supportActionBar!!.title)
        assertEquals("1984", ficha.findViewById<TextView>(R.id.libro_ver_title).text.toString())
        assertEquals("George Orwell", ficha.findViewById<TextView>(R.id.author_name).text.toString())
        assertEquals("El Gran Hermano te vigila.", ficha.findViewById<TextView>(R.id.descripcion).text.toString())
    }

    @Test
    fun el_menu_abre_la_web_el_correo_compartir_y_ajustes() {
        val main = inicio()
        val correoApp = ComponentName("correo", "correo.Enviar")
        // Robolectric's package manager knows no mail app, so one handling mailto with
        // ACTION_SENDTO is registered for the feedback intent to resolve.
        shadowOf(contexto.packageManager).addActivityIfNotPresent(correoApp)
        shadowOf(contexto.packageManager).addIntentFilterForActivity(correoApp, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        main.onOptionsItemSelected(RoboMenuItem(R.id.menuweb))
        assertEquals("https://libreria-app.example", shadowOf(main).nextStartedActivity.dataString)
        main.onOptionsItemSelected(RoboMenuItem(R.id.menuFeedback))
        val correo = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, correo.action)
        assertArrayEquals(arrayOf("soporte@libreria-app.example"), correo.getStringArrayExtra(Intent.EXTRA_EMAIL))
        main.onOptionsItemSelected(RoboMenuItem(R.id.compartir_app))
        // Sharing goes through a chooser; the text is on the wrapped intent.
        val compartir = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(main.getString(R.string.txt_compartir_app), compartir.getStringExtra(Intent.EXTRA_TEXT))
        main.onOptionsItemSelected(RoboMenuItem(R.id.ajustes))
        assertEquals(Ajustes::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun las_portadas_quedan_en_cache_y_se_ven_sin_conexion() {
        val main = inicio()
        // Every cover request is answered with this one PNG from the folder named by stubs.dir.
        val portada = File(System.getProperty("stubs.dir"), "portada.png").readBytes()
        val carpeta = File(pl_get_books_folder(contexto), "Planetalibro")
        // Each cover is cached as its book uri plus .jpg in the Planetalibro folder inside the
        // books folder; l[0] is the uri column.
        assertTrue(esperar { servidor.libros.all { File(carpeta, it[0] + ".jpg").exists() } })
        for (l in servidor.libros) assertArrayEquals(portada, File(carpeta, l[0] + ".jpg").readBytes())
        // A file plus a saved record makes one book in Mis libros without asking the server.
        File(pl_get_books_folder(contexto), "dracula.epub").writeText("epub")
        Libro("https://libreria-app.example/ebooks/images/covers/dracula.jpg", "Drácula", "Bram Stoker", "dracula", "", "").putShared(contexto)
        // Offline from here on, so the cover can only come from the cache.
        shadowOf(contexto.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_mi_biblioteca))
        val lista = listado(shadowOf(main).nextStartedActivity)
        val rv = lista.findViewById<RecyclerView>(R.id.rv_libro_list)
        assertTrue(esperar { (rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.cover)?.drawable as? BitmapDrawable) != null })
        val imagen = (rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.cover).drawable as BitmapDrawable).bitmap
        // The test expects this colour at the centre of the cached image, proving the bitmap came
        // from the file.
        assertEquals(Color.rgb(0x8d, 0x6e, 0x63), imagen.getPixel(imagen.width / 2, imagen.height / 2))
    }
}
