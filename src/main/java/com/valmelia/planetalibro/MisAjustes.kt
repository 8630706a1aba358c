/*
 * Wraps one private SharedPreferences file to read and write a Kindle mail address and a download
 * folder. Each setter saves with apply, which writes to disk in the background but updates memory
 * at once, so a following get sees the new value.
 */
package com.valmelia.planetalibro

import android.content.Context
import android.content.SharedPreferences

public class MisAjustes(context:Context) {

    val PREFERENCE_NAME: String = "SharedPreference"
    val PREFERENCE_KINDLE_MAIL: String ="kindle_mail"
    val PREFERENCE_DOWNLOAD_FOLDER: String = "download_folder"
    val  preferencia: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,Context.MODE_PRIVATE)


    fun get_kindle_mail(): String? {

        // Returns "@kindle.com" until a value has been stored.
        return preferencia.getString(PREFERENCE_KINDLE_MAIL,"@kindle.com")

    }

    fun set_kindle_mail(kindle_mail:String) {
        var editor = preferencia.edit()
        editor.putString(PREFERENCE_KINDLE_MAIL,kindle_mail)
        editor.apply()
    }




    fun get_download_folder(): String? {
        return preferencia.getString(PREFERENCE_DOWNLOAD_FOLDER,"")
    }

    fun set_download_folder(download_folder:String) {

        var editor = preferencia.edit()
        editor.putString(PREFERENCE_DOWNLOAD_FOLDER, download_folder)
        editor.apply()
    }


}
