/*
 * Stand-in for the views that the kotlin-android-extensions plugin generated for
 * layout_shop_item (the plugin runs in no Kotlin served here): each finds its view by id.
 */
package kotlinx.android.synthetic.main.layout_shop_item.view

import android.view.View
import android.widget.TextView
import com.lorrara.writercontroller.R

val View.shopId: TextView get() = findViewById(R.id.shopId)
val View.status: TextView get() = findViewById(R.id.status)
