/*
 * Fetches a JSON array of authors from the given script through the app's shared Volley queue and
 * shows them in a RecyclerView. Calling getListFromServer starts the request. parseData then runs
 * on the response, adds Autor items with image URLs built from each uri, and installs the layout
 * manager and an AutorAdapter. A tap on an author passes its uri and name to pl_buscar_libro.
 */
package com.valmelia.planetalibro

import android.content.Context
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray

public class cListaAutores(recycler_view:RecyclerView,lscript:String,dir:String,contexto: Context ) {

    val recyclerView = recycler_view
    val listado_script = lscript
    val orientacion = dir
    /**
     * Only ever appended to, so repeated responses on one instance add to the existing items.
     */
    var autores = ArrayList<Autor>()
    var lcontext = contexto


    fun getListFromServer():Int {
        if (orientacion=="horizontal") {
            libro_layout = R.layout.libro_layoutv
        }else{
            libro_layout = R.layout.libro_layout
        }
        val stringReq = StringRequest(
                Request.Method.GET, listado_script,
                Response.Listener { response -> parseData(response) },
                Response.ErrorListener {
                    Toast.makeText(lcontext, "Problemas conectando al servidor", Toast.LENGTH_LONG).show()
                }
        )
        // The app's one queue is reused. The request is asynchronous, so the size returned is
        // taken before parsing and is 0 on a fresh instance.
        val queue = app_cola_peticiones(lcontext)

        queue.add(stringReq)
        return autores.size
    }

    fun parseData( result: String) {
        // If pl_is_valid_json returns 0, the view is left untouched and no adapter is set.
        if (pl_is_valid_json(result)==0) {
            return
        }
        val json = JSONArray(result)


            for (i in 0..json.length()-1){
                var  jsonObject = json.getJSONObject(i)
                val uri = jsonObject.getString("uri")
                val name = jsonObject.getString("author_name")
                var datos_autor = Autor(uri,name)
                // "sin-autores" acts as an end marker: entries before it are kept and the rest are
                // dropped. If it comes first, the adapter gets an empty list.
                if (datos_autor.uri == "sin-autores") break
                datos_autor.autor_imagen = "https://libreria-app.example/ebooks/images/authors/" + datos_autor.uri + ".jpg"
                autores.add(datos_autor)
            }


        // The layout is horizontal whatever orientacion was passed in.
        this.recyclerView.layoutManager = LinearLayoutManager(this.lcontext, LinearLayoutManager.HORIZONTAL, false)
        this.recyclerView.adapter = AutorAdapter(autores) { autor_clicked: Autor -> autorItemClicked(autor_clicked) }

    }

    private fun autorItemClicked(autor: Autor) {
        pl_buscar_libro(autor.uri,autor.name,this.lcontext)
    }




}
