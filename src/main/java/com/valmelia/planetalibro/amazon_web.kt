/*
 * Declares an activity whose only override returns the superclass panel view unchanged.
 */
package com.valmelia.planetalibro

import android.view.View

import androidx.appcompat.app.AppCompatActivity

class amazon_web : AppCompatActivity() {
    override fun onCreatePanelView(featureId: Int): View? {
        return super.onCreatePanelView(featureId)
    }
}
