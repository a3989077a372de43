/*
 * Stand-in for the views that the kotlin-android-extensions plugin generated for
 * controller_device_type (the plugin runs in no Kotlin served here): finds the view by id.
 */
package kotlinx.android.synthetic.main.controller_device_type

import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.R
import kotlinx.android.extensions.LayoutContainer

val LayoutContainer.deviceTypeList: RecyclerView get() = containerView!!.findViewById(R.id.deviceTypeList)
