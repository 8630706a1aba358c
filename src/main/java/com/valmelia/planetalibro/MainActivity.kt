/*
 * Builds the home screen: an ad banner, a tappable quote card and four horizontal book and author
 * lists, which are filled from the server only when the device is online. Each "see more" icon,
 * the quote card and a submitted search all open Listado with a script URL and a title as extras,
 * so Listado decides what to load from those two values. The options menu registers this activity
 * as the search box's query listener. The other menu items hand off to the browser, the settings
 * screen, an email client or a share chooser.
 */
package com.valmelia.planetalibro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Package-level mutable layout ids; cListaAutores.getListFromServer reassigns libro_layout, so its
 * current value depends on which list last made that call.
 */
var autor_layout :Int = R.layout.autor_layoutv
var libro_layout: Int = R.layout.libro_layoutv

/**
 * Implementing OnQueryTextListener lets onCreateOptionsMenu register the activity itself on the
 * search view.
 */
class MainActivity : AppCompatActivity(),SearchView.OnQueryTextListener  {
    private val channelId = "com.valmelia.planetalibro"
    private val description = "Notificacion"
    /**
     * Stays null until onCreateOptionsMenu inflates the menu and assigns it.
     */
    private var search: SearchView? = null

    public lateinit var notificationChannel : NotificationChannel
    public lateinit var builder : Notification.Builder
    public lateinit var notificationManager : NotificationManager

    public lateinit var mAdView : AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        var context = this.applicationContext
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_planetalibro_logo_blanco) //set icon to your desired image.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From here on, context is the activity rather than the application context, so the online
        // check, the lists and the toast all receive the activity.
        context = this

        //banner
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        var adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

//CITA
        val datacCita = pl_cita_get( "","")
        val txtCita = findViewById<TextView>(R.id.txt_cita)
        txtCita?.text = datacCita.cita
        findViewById<CardView>(R.id.recuadro_cita)?.setCardBackgroundColor(Color.parseColor(datacCita.color))
        txtCita.setOnClickListener(){
            val intent = Intent(this, Listado::class.java)
            // Searches by book title when one is set and otherwise by author; for example, libro
            // "" and autor "X" give the title "X". The search string is URL-encoded as UTF-8
            // before grabar=no is appended.
            var title = if (datacCita.libro != "") datacCita.libro else datacCita.autor
            intent.putExtra("script", "https://libreria-app.example/app_list_busqueda.php?q=" + URLEncoder.encode(title,"utf-8") + "&grabar=no")
            intent.putExtra("title", title )
            intent.putExtra("cita_txt", datacCita.cita )
            intent.putExtra("cita_color", datacCita.color)
            startActivity(intent)
        }

//Mas leidos
        val mas_leidos = findViewById<ImageView>(R.id.txt_mas_leidos_ver_mas)
        // Each "see more" handler asks for the full script without the cant=15 parameter that the
        // matching preview list sends.
        mas_leidos.setOnClickListener(){
            val intent = Intent(this, Listado::class.java)
            intent.putExtra("script", "https://libreria-app.example/app_list_libros_top.php")
            intent.putExtra("title", getString(R.string.los_mas_leidos))

            startActivity(intent)
        }

        val novedades_click =   findViewById<ImageView>(R.id.txt_novedades_ver_mas)
        novedades_click.setOnClickListener(){
        val intent = Intent(this, Listado::class.java)
        intent.putExtra("script", "https://libreria-app.example/app_list_libros_novedades.php")
        intent.putExtra("title", getString(R.string.novedades) )

        startActivity(intent)

    }

        val recomendados_click =   findViewById<ImageView>(R.id.txt_recomendados_mas)
        recomendados_click.setOnClickListener(){
            val intent = Intent(this, Listado::class.java)
            intent.putExtra("script", "https://libreria-app.example/app_list_libros_recomendados.php")
            intent.putExtra("title", getString(R.string.recomendados) )

            startActivity(intent)

        }


    // Without a connection, only a toast is shown and the four RecyclerViews stay empty.
    var online = app_isonline(context)
    if (online){
    //Mas Leidos
    val lista_mas_leidos = findViewById<RecyclerView>(R.id.lista_horizontal)
    val miLista_mas_leidos = cListaLibros(lista_mas_leidos,"https://libreria-app.example/app_list_libros_top.php?cant=15","horizontal",context)
    miLista_mas_leidos.getListFromServer()

    //Novedades
    val lista_novedades = findViewById<RecyclerView>(R.id.lista_horizontal_novedades)
    val miLista_novedades = cListaLibros(lista_novedades,"https://libreria-app.example/app_list_libros_novedades.php?cant=15","horizontal",context)
    miLista_novedades.getListFromServer()

    //Autores
    val lista_autores = findViewById<RecyclerView>(R.id.lista_horizontal_autores)
    // getListFromServer only queues the request and returns; parseData later attaches the adapter
    // and the horizontal layout manager.
    val miLista_autores = cListaAutores(lista_autores,"https://libreria-app.example/app_list_autores_top.php?cant=15","horizontal",context)
    miLista_autores.getListFromServer()

        //Recomendados
        val lista_recomendados = findViewById<RecyclerView>(R.id.lista_horizontal_recomendados)
        val miLista_recomendados = cListaLibros(lista_recomendados,"https://libreria-app.example/app_list_libros_recomendados.php?cant=15","horizontal",context)
        miLista_recomendados.getListFromServer()
    }else{
        Toast.makeText(context,"No hay conexión a Internet", Toast.LENGTH_LONG).show()
    }

    } //END ONCREATE


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

            // The non-null assertion and the cast require menu_main to contain app_bar_search with
            // a SearchView action view; otherwise this throws.
            val item = menu!!.findItem(R.id.app_bar_search)
            search = item.actionView as SearchView
            search!!.inputType = InputType.TYPE_CLASS_TEXT
            // Submitted queries then reach onQueryTextSubmit and, from there, buscar_libro.
            search!!.setOnQueryTextListener(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
         when (item?.itemId) {
             R.id.menu_mi_biblioteca -> (pl_mi_biblioteca_mostrar(this))
             R.id.menuweb -> 
             {
                 val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://libreria-app.example"))
                 startActivity(browserIntent)
                 }
             R.id.ajustes -> 
             {
                 startActivity(Intent(this, Ajustes::class.java))
                 }
             R.id.menuFeedback -> 
             {
                 val intent = Intent(Intent.ACTION_SENDTO)
                 intent.data = Uri.parse("mailto:") // only email apps should handle this
                 intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("soporte@libreria-app.example"))
                 intent.putExtra(Intent.EXTRA_SUBJECT, "PlanetaLibro App - Sugerencias/Problemas")
                 // The email intent starts only if some app resolves it, so a device without an
                 // email client does nothing instead of throwing ActivityNotFoundException.
                 if (intent.resolveActivity(packageManager) != null) {
                     startActivity(intent)
                 }
             }
             R.id.compartir_app -> 
             {
                 val sendIntent: Intent = Intent().apply {
                     action = Intent.ACTION_SEND
                     putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_compartir_app))
                     type = "text/plain"
                 }
                 // createChooser shows the app picker every time, not a remembered default.
                 val shareIntent = Intent.createChooser(sendIntent, getString(R.string.txt_compartir_app_title))
                 startActivity(shareIntent)
             }
         }
    return super.onOptionsItemSelected(item)
    }
    /**
     * Sends a HEAD request and treats a positive Content-Length as proof that the file exists.
     * Below API level N the length is never read, so the result is false. A missing header gives
     * -1, which is also false. A length above Int.MAX_VALUE can wrap negative in toInt and so
     * report false.
     */
    fun mp_file_exist(file_url: String):Boolean {
        val url = URL(file_url)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "HEAD"

        val contentLength:Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conn.contentLengthLong.toInt()
        } else {
    0
        }
        return contentLength > 0
    }
/**
 * Returning false lets the SearchView carry on with its default submit handling after Listado is
 * started.
 */
override fun onQueryTextSubmit(query: String): Boolean {
        buscar_libro(query)
        return false
    }

    /**
     * An empty query does nothing. Otherwise the raw text is saved as ultima_busqueda and used as
     * the title, while its UTF-8 URL-encoded form goes into the script URL and the busqueda extra;
     * for example, "la casa" becomes "la+casa".
     */
    fun buscar_libro(s_buscar: String) {
        val context = this
        val intent = Intent(context, Listado::class.java)

        if (s_buscar != "") {
            var search_convertido = URLEncoder.encode(s_buscar,"utf-8")

            app_vars_set("ultima_busqueda", s_buscar, context)
            intent.putExtra("script","https://libreria-app.example/app_list_busqueda.php?q=" + search_convertido)
            intent.putExtra("title", s_buscar)
            intent.putExtra("busqueda", search_convertido)

        startActivity(intent)
        }
    }

/**
 * Returning false leaves each keystroke to the SearchView's default behaviour, so nothing is
 * filtered while typing.
 */
override fun onQueryTextChange(newText: String): Boolean {
        return false
    }


}
