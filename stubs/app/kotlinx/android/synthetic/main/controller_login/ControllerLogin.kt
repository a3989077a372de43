/*
 * Stand-in for the views that the kotlin-android-extensions plugin generated for
 * controller_login (the plugin runs in no Kotlin served here): each finds its view by id.
 */
package kotlinx.android.synthetic.main.controller_login

import android.widget.Button
import android.widget.EditText
import com.lorrara.writercontroller.R
import kotlinx.android.extensions.LayoutContainer

val LayoutContainer.username: EditText get() = containerView!!.findViewById(R.id.username)
val LayoutContainer.password: EditText get() = containerView!!.findViewById(R.id.password)
val LayoutContainer.signIn: Button get() = containerView!!.findViewById(R.id.signIn)
