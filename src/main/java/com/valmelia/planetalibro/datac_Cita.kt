/*
 * Holds one quote with its book, author and display color.
 */
package com.valmelia.planetalibro

data class datac_Cita(
        var cita:String,
        var libro:String,
        var autor:String,
        var color:String
    )
