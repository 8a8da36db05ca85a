package gal.tic.gapp.customItems

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import app.gapp.LocaleHelper

open class BaseActivity : AppCompatActivity() {
	override fun attachBaseContext(newBase : Context?){
		// Each activity context passes through LocaleHelper.wrap first. A null base context throws
		// here.
		super.attachBaseContext(LocaleHelper.wrap(newBase!!))
	}
	val profilePrefs : SharedPreferences
		get() = getSharedPreferences("perfil", MODE_PRIVATE)
	fun toggleKeyboard(){
		// This only toggles while the keyboard is shown, so the call hides it and never opens it.
		if(isKeyboardVisible){
			(getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
		}
	}
	// The keyboard counts as shown when it covers more than 15% of the root view
	val isKeyboardVisible : Boolean
		get() {
			val r = Rect()
			val contentView = findViewById<View>(android.R.id.content)
			contentView.getWindowVisibleDisplayFrame(r)
			val screenHeight = contentView.rootView.height
			// Example: a root height of 2000 and a visible bottom of 1600 leave 400, which is
			// above 300, so the keyboard counts as visible.
			return (screenHeight - r.bottom).toDouble() > screenHeight * 0.15
		}

	// The action bar's Up arrow leaves the screen as the back key does (the manifest names no parents).
	override fun onSupportNavigateUp() : Boolean {
		onBackPressed()
		return true
	}

	companion object {
		const val DEFAULT_LIMIT = 50
	}
}
