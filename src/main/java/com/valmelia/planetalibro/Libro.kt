/*
 * Models a book: the constructor takes the fields a list row shows, and the many extra
 * ebooks_books_* and format fields start at zero, empty or null until a caller sets them.
 * putShared saves title, author name and cover to the private "UserBooks" preferences file under
 * keys built from uri plus a suffix. getShared reads the same keys back into this object.
 * getShared returns 1 only after putShared has saved that uri, and 0 otherwise.
 */
package com.valmelia.planetalibro

import android.content.Context
import android.content.SharedPreferences

class Libro(var cover: String,var title: String,var author_name:String,
            var uri:String, var descripcion: String , var book_file_path : String) {
    /**
     * No constructor argument sets these fields, so they keep these defaults until code outside
     * this class assigns them.
     */
    var ebooks_books_id :Int = 0
    var ebooks_books_title :String = ""
    var ebooks_books_subtitle :String = ""
    var ebooks_books_author :Int = 0
    var ebooks_books_editor_english  :Int = 0
    var ebooks_books_category  :Int = 0
    var ebooks_books_date = ""
    var ebooks_books_datePublicationdigital : String? = null
    var ebooks_books_imgcover_inf :String =""
    var ebooks_books_imgcover_abs :String =""
    var ebooks_books_file :String =""
    var ebooks_books_txt_abs  : String = ""
    var ebooks_books_txt_inf :String = ""
    var ebooks_books_file_english :String = ""
    var ebooks_books_file_alternative :String = ""
    var ebooks_books_file_audiobook :String = ""
    var ebooks_books_publisher :Int = 0
    var ebooks_books_download_rank :Int = 0
    var views :Int = 0
    var descargar :Int = 0
    var read_online :Int? = 0
    var ebooks_books_labels :String = ""
    var ebooks_books_webAlternative :String = ""
    var ebooks_books_ebookdate :String? = null
    var ebooks_books_ebookversion :String = ""
    var ebooks_books_updated :String? = null
    var ebooks_books_doc_type :String = ""
    var ebooks_books_last_download :String? = null
    var ebooks_books_video :String = ""
    var ebooks_books_megaupload :String =""
    var ebooks_format_mobi :Int? = 0
    var ebooks_books_price :Double = 0.0
    var ebooks_books_author2 :Int = 0
    var dompub_status :Int = 0
    var dompub :Int? = 0
    var ebooks_books_lang :String = ""
    var server :String = ""
    var texto_online :String = ""
    var videos :String =""
    var ebooks_format_pdf :Int? = 0
    var ebooks_format_epub :Int? = 0
    var ebooks_format_doc :Int? = 0

    /**
     * Keys are the uri plus a suffix; for uri "abc" they are "abc_title", "abc_author_name" and
     * "abc_cover". apply() queues the write without blocking, so these fields are not persisted
     * when it returns.
     */
    fun putShared(contexto:Context) {
        val sharedPreferences: SharedPreferences = contexto.getSharedPreferences("UserBooks", Context.MODE_PRIVATE)
        val sharedPref = sharedPreferences.edit()
        sharedPref.putString(uri+"_title",title)
        sharedPref.putString(uri+"_author_name",author_name)
        sharedPref.putString(uri+"_cover",cover)
        sharedPref.apply()
    }

    /**
     * The uri parameter shadows the property of the same name, so the keys come from the argument
     * and not from this.uri.
     */
    fun getShared(uri:String,contexto:Context):Int {
        val sharedPreferences: SharedPreferences = contexto.getSharedPreferences("UserBooks", Context.MODE_PRIVATE)
        // Only the title key is checked; if the author or cover key is absent, that field is set
        // to "".
        if (sharedPreferences.contains(uri+"_title") ) {
            // The default is the uri itself, so a title that reads as null falls back to the key's
            // own uri.
            title = sharedPreferences.getString(uri+"_title",uri).toString()
            author_name = sharedPreferences.getString(uri+"_author_name","").toString()
            cover = sharedPreferences.getString(uri+"_cover","").toString()
            // 1 means this object's title, author_name and cover now hold the stored values; 0
            // leaves them unchanged.
            return 1
        } else {
            return 0
        }
    }
}
