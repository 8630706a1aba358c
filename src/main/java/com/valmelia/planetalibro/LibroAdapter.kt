/*
 * Shows a list of Libro objects in a RecyclerView, inflating libro_layout for each row. Each row
 * gets the book's title and author. The cover comes from a saved local image if one exists, else
 * from the cover URL when online, else from a bundled drawable. Tapping a row passes its Libro to
 * the clickListener the caller supplies.
 */
package com.valmelia.planetalibro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.io.File
import java.util.ArrayList

/**
 * Top-level state shared by the whole package, written on each bind.
 */
var current_libro : Libro? = null
var current_position : Int = 0

class LibroAdapter(

    val libroList: ArrayList<Libro>, val clickListener: (Libro) -> Unit
) : RecyclerView.Adapter<LibroAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(libro_layout,parent,false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(libroList[position],clickListener)
        val libro = libroList[position]
        // Rows bind in scrolling order, so these hold the last row bound, not the one the user
        // tapped.
        current_position = position
        current_libro = libro
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // This empty listener is replaced by the one that bindItems sets.
            itemView.setOnClickListener { }
        }

        fun loadUrl(imageView: ImageView, holder: ViewHolder, url: String) {
            Picasso.get().load(url)
                .into(imageView)
        }

        fun bindItems(libro: Libro, clickListener: (Libro) -> Unit) {
            val imageView:ImageView = itemView.findViewById(R.id.cover)
            val textV : TextView = itemView.findViewById(R.id.libro_ver_title)
            val authorV : TextView = itemView.findViewById(R.id.author_name)
            val vcontext : Context = itemView.context
            // For uri "x" this is "<books folder>/Planetalibro/x.jpg".
            val imgPath = pl_get_books_folder(vcontext)+"/Planetalibro/"+libro.uri+".jpg"
            val imgFile = File(imgPath)
            textV.text = libro.title
            authorV.text = libro.author_name
            // With an empty cover the image view is cleared, so a recycled row shows no other cover.
            if (libro.cover != "") {
                // A saved file takes priority and needs no network.
                if (imgFile.exists()) {
                    Picasso.get().load("file://"+imgPath)
                        .into(imageView)
                } else if(app_isonline(itemView.context)) {
                    Picasso.get().load(libro.cover)
                        .into(imageView)
                } else {
                    Picasso.get().load(R.drawable.epub300)
                        .into(imageView)
                }
            } else {
                Picasso.get().cancelRequest(imageView)
                imageView.setImageDrawable(null)
            }
            // The listener is set again on every bind so a recycled row reports the book it now
            // shows, not an earlier one.
            itemView.setOnClickListener {
                clickListener(libro)
            }
        }
    }
    override fun getItemCount(): Int {
        return libroList.size
    }
}
