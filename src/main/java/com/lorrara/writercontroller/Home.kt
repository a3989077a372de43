/*
 * Hosts one Conductor router that switches between the login screen and the device-type list,
 * framed by a toolbar and a navigation drawer. The login state stored in PrefHelper picks the
 * first screen, decides whether the drawer may open, and fills the drawer header with the
 * username. Screens call back into the activity to set the toolbar icon and title, show a
 * snackbar, or report a successful login. The activity registers itself with App, so a token
 * expiry logs the user out and returns to the login screen on the UI thread.
 */
package com.lorrara.writercontroller

import android.os.Bundle
import android.content.Intent
import android.graphics.Color
import android.view.MenuItem
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.Snackbar.SnackbarLayout
import com.lorrara.writercontroller.admin.DeviceTypeListController
import com.lorrara.writercontroller.common.PrefHelper
import com.lorrara.writercontroller.common.TokenExpireListener
import com.lorrara.writercontroller.login.LoginController
import org.koin.android.ext.android.inject

class Home : AppCompatActivity(), TokenExpireListener {
  private lateinit var router: Router

  private val prefHelper: PrefHelper by inject()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_home)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener {
      when (it.itemId) {
        R.id.logout -> {
          // setRoot clears the back stack, so Back cannot lead to a screen that needs a login.
          router.setRoot(RouterTransaction.with(LoginController()))
          prefHelper.logout()
        }
      }
      // Every item closes the drawer, including items that have no action here.
      findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
      true
    }
    (application as App).tokenExpireListener = this
    // attachRouter restores any saved back stack, so a root is set only on a fresh start.
    router = Conductor.attachRouter(this, findViewById<FrameLayout>(R.id.container), savedInstanceState)
    if (!router.hasRootController()) {
      if (prefHelper.isLogin()) {
        router.setRoot(RouterTransaction.with(DeviceTypeListController()))
      } else {
        router.setRoot(RouterTransaction.with(LoginController()))
      }
    }
  }

  override fun onResume() {
    super.onResume()
    initUserInfo()
  }

  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  /**
   * Controllers get the first chance at menu items. The home button opens the drawer only when a
   * user is logged in, but it is consumed either way.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
    router.onOptionsItemSelected(item) -> true
    item.itemId == android.R.id.home -> {
      if (prefHelper.isLogin()) {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
      }
      true
    }
    else -> super.onOptionsItemSelected(item)
  }

  override fun onBackPressed() {
    // The activity's own Back handling runs only when the router has nothing to pop.
    if (!router.handleBack()) super.onBackPressed()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Results go only to the controller tagged WriterListController. If that controller is not on
    // the stack, the result is dropped.
    router.getControllerWithTag("WriterListController")
        ?.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Runs on every resume and after login. getHeaderView(0) is the drawer's first header view.
   */
  private fun initUserInfo() {
    if (prefHelper.isLogin()) {
      findViewById<NavigationView>(R.id.navView).getHeaderView(0).findViewById<AppCompatTextView>(R.id.username).text =
          prefHelper.getUsername()
    }
  }

  fun onLoginSuccess() {
    initUserInfo()
    // Replacing the top controller removes the login screen, so Back does not return to it.
    router.replaceTopController(RouterTransaction.with(DeviceTypeListController()))
  }

  /**
   * Tints the menu icon white for the home slot. A tap on it goes through onOptionsItemSelected,
   * which opens the drawer.
   */
  fun showMenu(title: String) {
    supportActionBar?.apply {
      ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_black_24dp, null)?.let {
        val drawable = DrawableCompat.wrap(it)
        DrawableCompat.setTint(drawable, Color.WHITE)
        setHomeAsUpIndicator(drawable)
      }
      setDisplayHomeAsUpEnabled(true)
      this.title = title
    }
  }

  fun showBackup(title: String) {
    supportActionBar?.apply {
      // This is the same as showMenu but with a back arrow. Unless a controller consumes the home
      // item, a tap still takes the drawer branch.
      ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back_black_24dp, null)?.let {
        val drawable = DrawableCompat.wrap(it)
        DrawableCompat.setTint(drawable, Color.WHITE)
        setHomeAsUpIndicator(drawable)
      }
      setDisplayHomeAsUpEnabled(true)
      this.title = title
    }
  }

  fun showSnackbar(text: String) {
    val root = findViewById<FrameLayout>(R.id.container)
    // The text is empty because the built-in label is hidden and a custom view is shown in its
    // place.
    val snackbar = Snackbar.make(root, "", Snackbar.LENGTH_LONG)
    // Hide the default text and show a custom layout with an OK button instead
    val snackbarView = snackbar.view as SnackbarLayout
    snackbarView.findViewById<TextView>(R.id.snackbar_text).visibility = View.INVISIBLE
    val snackView = LayoutInflater
        .from(this)
        .inflate(R.layout.layout_snackbar, null)
    snackView.findViewById<TextView>(R.id.title).text = text
    snackView.findViewById<Button>(R.id.ok).setOnClickListener {
      snackbar.dismiss()
    }
    // Converts 8dp to pixels for the screen density, so a density of 2.0 gives 16 pixels of
    // padding.
    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
    snackbarView.setPadding(padding, padding, padding, padding)
    // Index 0 places the custom view ahead of the snackbar's existing children.
    snackbarView.addView(snackView, 0)
    // The indefinite duration keeps the snackbar on screen until OK is tapped.
    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE)
    snackbar.show()
  }

  override fun onTokenExpired() {
    // Logout changes views through the router, so the work is posted to the UI thread whichever
    // thread reports the expiry.
    runOnUiThread {
      prefHelper.logout()
      router.setRoot(RouterTransaction.with(LoginController()))
    }
  }
}
