/*
 * Fills a RecyclerView with Libro items, either from a dot-separated string of URIs resolved one
 * by one through getShared, or from a JSON array fetched with a Volley GET request to
 * listado_script and parsed in parseData. Both paths append to the shared libros list and then set
 * a new LibroAdapter over it, so repeated calls add to earlier entries. Tapping an item opens
 * Libro_ver with the book's fields as extras.
 */
package com.valmelia.planetalibro

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray

class cListaLibros(val recyclerView: RecyclerView, val listado_script: String, val orientacion:String, contexto: Context) {

    var libros = ArrayList<Libro>()
    var lcontext=contexto

    fun getLibrosFromDevice(slistaLibros:String):Int{

        // For "a.b." the split gives "a", "b" and "", and the check below skips the empty piece.
        var splitlistaLibros: List<String> = slistaLibros.split(".")
        for (libroUri in splitlistaLibros) {
            if (libroUri!="") {
                val libro = Libro("","","", libroUri,"","")
                // A 0 from getShared ends the method at once, keeping the books already added but
                // leaving the adapter unset.
                val resultado:Int= libro.getShared(libroUri,lcontext)
                if (resultado==0){
                   return 0
                }
                libros.add(libro)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(lcontext)
        recyclerView.adapter = LibroAdapter(libros) { libro -> libroItemClicked(libro) }

        return 1
    }

    fun getListFromServer():Int
    {
        if (orientacion=="horizontal") {
            // A "horizontal" orientation selects the libro_layoutv layout id, and any other value
            // selects libro_layout.
            libro_layout = R.layout.libro_layoutv
        }else
            libro_layout = R.layout.libro_layout

        val stringRequest = StringRequest(
            Request.Method.GET, listado_script,
            Response.Listener { response ->
                parseData(response)
            },
            Response.ErrorListener() {
                Toast.makeText(lcontext,"Problemas conectando al servidor", Toast.LENGTH_LONG).show()
            })
        // The request runs asynchronously, so the size returned below counts only books added
        // before this call, and parseData fills the list later.
        app_cola_peticiones(lcontext).add(stringRequest)
        return libros.size
    }

    fun parseData(response:String) {
        // Invalid JSON leaves both the list and the adapter unchanged.
        if (pl_is_valid_json(response) == 0) return
        val array = JSONArray(response)
        for (i in 0..array.length()-1) {
            val objectLibro = array.getJSONObject(i)
            // getString throws JSONException when a key is missing, which stops the whole parse.
            val cover: String = objectLibro.getString("cover")
            val title: String = objectLibro.getString("title")
            val author_name: String = objectLibro.getString("author_name")
            val uri:String= objectLibro.getString("uri")
            val descripcion:String = objectLibro.getString("descripcion")
            val book_file_path:String = objectLibro.getString("book_file_path")

            val libro = Libro(cover,title, author_name, uri,descripcion, book_file_path)
            // A "sin-libros" entry marks the end of the list
            if (libro.uri=="sin-libros") break
            libros.add(libro)
            // The cover is cached under the book's uri.
            app_img_cache_put(libro.cover,libro.uri,lcontext)
        }

        // Server lists are always laid out horizontally, whatever orientacion holds.
        recyclerView.layoutManager = LinearLayoutManager(lcontext,LinearLayoutManager.HORIZONTAL,false)
        recyclerView.adapter = LibroAdapter(libros) { libro -> libroItemClicked(libro) }
    }

    private fun libroItemClicked(libro: Libro) {
        val intent = Intent(lcontext,Libro_ver::class.java)
        intent.putExtra("uri", libro.uri)
        intent.putExtra("cover", libro.cover)
        intent.putExtra("title", libro.title)
        intent.putExtra("author_name", libro.author_name)
        intent.putExtra("descripcion", libro.descripcion)
        intent.putExtra("book_file_path", libro.book_file_path)
        lcontext.startActivity(intent)
    }
}
