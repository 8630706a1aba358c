/*
 * Feeds a list of Autor objects to a RecyclerView. Each row is inflated from autor_layout, and its
 * name and image are filled in, with Picasso loading the image link. A tap on a row passes that
 * row's Autor to the click callback. Binding also records the last bound author in a shared
 * top-level variable.
 */
package com.valmelia.planetalibro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

var current_autor: Autor? = null

class AutorAdapter(val autorList: ArrayList<Autor>, val clickListener: (Autor) -> Unit) :
        RecyclerView.Adapter<AutorAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutorAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(autor_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: AutorAdapter.ViewHolder, position: Int) {
        holder.bindItems(autorList[position], clickListener)
        // Holds the author of the row bound most recently, which follows scroll and binding order
        // rather than which row the user tapped.
        current_autor = autorList[position]
    }

    override fun getItemCount(): Int {
        return autorList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The listener is set again on every bind, so a recycled row reports the author it shows
         * now, not the one it first showed.
         */
        fun bindItems(autor: Autor, clickListener: (Autor) -> Unit) {

            val imagen = itemView.findViewById(R.id.autor_layout_imagen) as ImageView
            val name = itemView.findViewById(R.id.autor_layout_name) as TextView
            name.text = autor.name
            Picasso.get()
                    .load(autor.autor_imagen)
                    .into(imagen)
            itemView.setOnClickListener() {
                clickListener(autor)
            }
        }

        fun ImageView.loadUrl(holder: ViewHolder?, url: String) {
            Picasso.get()
                    .load(url)
                    .into(this)
        }

        init {
            // sin acción hasta que bindItems asigna el listener real
            itemView.setOnClickListener {
            }
        }
    }


}
