/*
 * Shows a list of Libro items in a RecyclerView, inflating libro_layoutv for each row and filling
 * its cover, title and author from the book at that position. onBindViewHolder hands each holder
 * both the book and the adapter's clickListener, so tapping a row passes that row's book back to
 * whoever built the adapter.
 */
package com.valmelia.planetalibro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class ListaHorizontalAdapter(
    val libroList: ArrayList<Libro>,
    val clickListener: (Libro) -> Unit
) :
    RecyclerView.Adapter<ListaHorizontalAdapter.ViewHolder>() {
    /**
     * A holder is reused for different books as the list scrolls, so bindItems sets the text,
     * image and click listener again on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.title)

        init {
            // This listener lasts only until the first bindItems call, because setOnClickListener
            // there replaces it with the book callback.
            itemView.setOnClickListener {
                Toast.makeText(itemView.context, "current_position = $current_position", Toast.LENGTH_LONG).show()
            }
        }

        fun bindItems(libro: Libro, clickListener: (Libro) -> Unit) {
            val cover = itemView.findViewById(R.id.cover) as ImageView
            val title = itemView.findViewById(R.id.libro_ver_title) as TextView
            val author_name = itemView.findViewById(R.id.author_name) as TextView

            title.text = libro.title
            author_name.text = libro.author_name

            // Picasso fetches the cover from the book's cover value and draws it into this row's
            // ImageView once it arrives.
            Picasso.get().load(libro.cover).into(cover)

            itemView.setOnClickListener {
                clickListener(libro)
            }
        }

        fun ImageView.loadUrl(holder: ViewHolder?, url: String) {
            Picasso.get().load(url).into(this)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListaHorizontalAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.libro_layoutv, parent, false)
        return ListaHorizontalAdapter.ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ListaHorizontalAdapter.ViewHolder, position: Int) {
        // RecyclerView only asks for positions from 0 to getItemCount() - 1, so position always
        // indexes into libroList.
        val itemLibro = libroList[position]
        holder.bindItems(itemLibro, clickListener)
    }

    override fun getItemCount(): Int {
        return libroList.size
    }
}
