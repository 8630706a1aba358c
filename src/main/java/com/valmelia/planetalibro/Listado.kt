/*
 * Shows a vertical list of books for one listing, set up from intent extras: a server script, a
 * title, a function name, an optional quote and where to read from. Books come either from device
 * storage, reading each dot-separated key with getShared, or from an HTTP GET whose JSON reply
 * parseData turns into Libro objects. Both paths fill the shared libros list and then attach a
 * LibroAdapter. If reading from the device fails, the server is asked instead and its reply is
 * stored back. Tapping a book either offers an external reader or opens its detail screen,
 * depending on listado_funcion.
 */
package com.valmelia.planetalibro

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray

import java.net.URLEncoder

class Listado : AppCompatActivity() {
    /**
     * Set to true only when the device read fails, so parseData then saves each server book with
     * putShared.
     */
    var listado_grabar_datos = false
    /**
     * Filled by getLibrosFromDevice or parseData, and handed to LibroAdapter as the list it shows.
     */
    var libros = ArrayList<Libro>()
    var listado_script: String = ""
    var listado_title: String = ""
    var listado_funcion: String = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado)
        var actionBar = supportActionBar
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        val extras = intent.extras
        // toString() on a missing extra gives the text "null", not an empty string, so these three
        // fields are never null.
        listado_script = extras?.getString("script").toString()
        listado_title = extras?.getString("title").toString()
        listado_funcion = extras?.getString("funcion").toString()
        val listado_cita_txt = getIntent().getStringExtra("cita_txt") ?: ""
        val citaColor = getIntent().getStringExtra("cita_color") ?: ""
        val leerDesde = getIntent().getStringExtra("leer_desde") ?: ""
        val listaLibros = getIntent().getStringExtra("lista_libros") ?: ""
        val busqueda = getIntent().getStringExtra("busqueda")
        actionBar!!.setTitle(listado_title)
        // The quote card is shown only when a quote is passed, and it is tinted with the
        // cita_color extra.
        if (listado_cita_txt!="") {
            findViewById<TextView>(R.id.txt_cita).text = listado_cita_txt
            findViewById<CardView>(R.id.recuadro_cita).setCardBackgroundColor(Color.parseColor(citaColor))
        }
        else {
            val recuadro_cita: CardView = findViewById(R.id.recuadro_cita)
            recuadro_cita.visibility=View.GONE
        }

        // Sends the quote as plain text through the system share chooser.
        findViewById<TextView>(R.id.txt_cita).setOnClickListener{
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, listado_cita_txt)
            startActivity(Intent.createChooser(intent, getString(R.string.txt_compartir_cita)))
        }

        val rvLibroList = findViewById<RecyclerView>(R.id.rv_libro_list)
        // This layout manager is replaced when the adapter is attached in getLibrosFromDevice or
        // parseData.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvLibroList.layoutManager = layoutManager
        libro_layout = R.layout.libro_layout
        // If any stored book can't be read, listado_grabar_datos makes the server reply be written
        // back with putShared. The books read before that are dropped, so the server's list, which
        // holds them too, shows each book once.
        if (leerDesde=="device") {
            if(getLibrosFromDevice(listaLibros)==0) {
                listado_grabar_datos=true
                libros.clear()
                getLibrosFromServer()
            }
        }
        else {
            getLibrosFromServer()
        }
    }

    /**
     * With "libro-leer" the book's uri is saved as ultimo_libro_leido before the dialog opens, so
     * it is stored even if the user answers no. Any other function value opens the detail screen.
     */
    private fun libroItemClicked(libro: Libro) {
        if (listado_funcion=="libro-leer") {
            val suri = libro.uri
            app_vars_set("ultimo_libro_leido", suri, this)
            val builder = AlertDialog.Builder(this)
            with(builder)
            {
                setTitle(getString(R.string.leer_libro))
                setMessage(getString(R.string.desea_leer) + " '" + libro.title + "' " + getString(R.string.con_el_lector_de_libros_externo))
                setPositiveButton(android.R.string.yes) { dialog, which ->
                    val applicationContext: Context = this@Listado.applicationContext
                    // The reader is opened with the application context, not the activity.
                    pl_open_epub_reader(applicationContext)
                }
                setNegativeButton(android.R.string.no) { dialog, which ->
                }
                show()
            }
        } else {
            libro_ver_ficha(libro)
        }
    }

    /**
     * Returns 1 after building the list and attaching the adapter, or 0 as soon as one key can't
     * be read, in which case no adapter is set here. For example, ".a.b" splits into "", "a" and
     * "b", and the empty token is skipped.
     */
    fun getLibrosFromDevice(slistaLibros: String):Int {
        val tokens = slistaLibros.split(".")
        for (token in tokens) {
            if(token!="") {
                val new_libro = Libro("", "", "", token, "", "")
                if (new_libro.getShared(token, this) == 0)
                    return 0
                else
                    libros.add(new_libro)
            }
        }
        val rvLibroList = findViewById<RecyclerView>(R.id.rv_libro_list)
        rvLibroList.layoutManager = LinearLayoutManager(this)
        rvLibroList.adapter = LibroAdapter(libros) { libroItem -> libroItemClicked(libroItem) }
        return 1
    }

    /**
     * Volley runs the request in the background, so the size returned is the list size before the
     * reply is parsed, not the number of books fetched.
     */
    fun getLibrosFromServer():Int {
        var request = StringRequest(Request.Method.GET, listado_script,
            Response.Listener<String> { response: String ->
                parseData(response)
            },
            Response.ErrorListener { _: VolleyError? ->
                Toast.makeText(this, getString(R.string.problemas_conectando_al_servidor), Toast.LENGTH_LONG)
                    .show() //tell the user the server could not be reached
            }
        )
        app_cola_peticiones(this).add(request)
        return libros.size
    }

    fun parseData(response: String) {
        var sin_libros = false
        // Nothing is shown or changed when pl_is_valid_json returns 0.
        if(pl_is_valid_json(response)!=0) {
            val json_array = JSONArray(response)
            if (json_array.length() > 0) {
                for (i in 0..json_array.length() - 1) {
                    var json_object = json_array.getJSONObject(i)
                    // getString throws a JSONException if any of these keys is missing from an
                    // entry.
                    val cover = json_object.getString("cover")
                    val title = json_object.getString("title")
                    val author_name = json_object.getString("author_name")
                    val uri = json_object.getString("uri")
                    val descripcion = json_object.getString("descripcion")
                    val book_file_path = json_object.getString("book_file_path")
                    val libro = Libro(cover, title, author_name, uri, descripcion, book_file_path)
                    // A "sin-libros" entry ends the loop. Books read before it stay in libros but
                    // are not shown, and if listado_grabar_datos is set they have already been
                    // stored.
                    if (libro.uri == "sin-libros") {
                        sin_libros = true
                        break
                    } else {
                        if(listado_grabar_datos)
                            libro.putShared(this)
                        libros.add(libro)
                    }
                }
            }
            if(sin_libros) {
                // Replacing the whole layout removes the list, and the web view then searches with
                // the last saved search text, URL-encoded as UTF-8.
                setContentView(R.layout.activity_amazon_web)
                var busqueda = app_vars_get("ultima_busqueda", this)
                val webChromeClient = object : WebChromeClient() {
                }
                findViewById<WebView>(R.id.webview_amazon).setWebChromeClient(webChromeClient)
                findViewById<WebView>(R.id.webview_amazon).setWebViewClient(object : WebViewClient() {})
                findViewById<WebView>(R.id.webview_amazon).getSettings().javaScriptEnabled =
                    true
                findViewById<WebView>(R.id.webview_amazon).getSettings().loadWithOverviewMode =
                    true
                findViewById<WebView>(R.id.webview_amazon).getSettings().useWideViewPort =
                    true
                findViewById<WebView>(R.id.webview_amazon).loadUrl("https://www.amazon.com/s?i=stripbooks&camp=3638&creative=24630&linkCode=ur2&linkId=YOUR_LINK_ID&tag=YOUR_ASSOCIATE_TAG&k=ebook+"+URLEncoder.encode(busqueda, "utf-8"))
            } else {
                // The adapter is created only after all entries are added, so the whole list
                // appears at once.
                val rvLibroList = findViewById<RecyclerView>(R.id.rv_libro_list)
                rvLibroList.layoutManager = LinearLayoutManager(this)
                rvLibroList.adapter = LibroAdapter(libros) { libroItem -> libroItemClicked(libroItem) }

            }
        }
    }

    /**
     * Passes every field of the book as a separate string extra for the Libro_ver screen to read.
     */
    fun libro_ver_ficha(libro: Libro){
        var intent = Intent(this, Libro_ver::class.java).apply {
            putExtra("uri", libro.uri)
            putExtra("cover", libro.cover)
            putExtra("title", libro.title)
            putExtra("author_name", libro.author_name)
            putExtra("descripcion", libro.descripcion)
            putExtra("book_file_path", libro.book_file_path)
        }
        startActivity(intent)
    }
}
