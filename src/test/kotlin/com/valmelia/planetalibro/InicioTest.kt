package com.valmelia.planetalibro

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InicioTest : ConServidor() {

    @Test
    fun inicio_muestra_una_cita_y_las_cuatro_listas_del_servidor() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cita = main.findViewById<TextView>(R.id.txt_cita).text.toString()
        assertTrue(cita, cita.startsWith("«"))
        val colores = (1..500).map { android.graphics.Color.parseColor(pl_cita_get().color) }.toSet()
        assertTrue(main.findViewById<CardView>(R.id.recuadro_cita).cardBackgroundColor.defaultColor in colores)
        val esperadas = mapOf(R.id.lista_horizontal to 10, R.id.lista_horizontal_novedades to 10,
            R.id.lista_horizontal_autores to 9, R.id.lista_horizontal_recomendados to 5)
        for ((id, cant) in esperadas) {
            assertTrue(esperar { main.findViewById<RecyclerView>(id).adapter?.itemCount == cant })
        }
        assertEquals(4, servidor.peticiones.count { it.endsWith("?cant=15") })
    }

    @Test
    fun sin_conexion_avisa_y_no_pide_nada() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast())
        Thread.sleep(300)
        esperar { false }
        assertTrue(servidor.peticiones.isEmpty())
        assertEquals(null, main.findViewById<RecyclerView>(R.id.lista_horizontal).adapter)
    }
}
