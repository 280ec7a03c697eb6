/*
 * Extension helpers that show and hide views, with or without an alpha fade, and that show alerts
 * and toasts. ViewUtils exposes the same helpers as static methods. Each visibility helper first
 * cancels any running animation. A cancelled ViewPropertyAnimator skips its end action, so a
 * pending fade-out cannot later set the view to GONE after it has been shown.
 */
package app.util

import android.content.Context
import android.content.DialogInterface
import android.text.Spanned
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.nordelia.viva.R

fun View.fadeIn(duration: Long, onEnd: Runnable? = null) {
  animate().cancel()
  // A view that is already fully shown returns here, and onEnd is not run in that case.
  if (visibility == View.VISIBLE && alpha == 1f) {
    return
  }
  if (duration == 0L) {
    this.alpha = 1f
    this.show()
    post(onEnd)
  } else {
    this.visibility = View.VISIBLE
    // The duration is scaled by how much opacity is left to gain: a duration of 300 from alpha 0.4
    // gives 0.6 × 300 = 180 ms.
    val alphaDiff = 1f - this.alpha
    // A 100 ms delay is added only when the fade starts from fully transparent.
    val startDelay = if (alpha == 0f) 100L else 0L
    animate()
      .alpha(1f)
      .setDuration((duration * alphaDiff).toLong())
      .setStartDelay(startDelay)
      .withEndAction(onEnd)
      .start()
  }
}

fun View.fadeOut(duration: Long, onEnd: Runnable? = null) {
  animate().cancel()
  // A view that is INVISIBLE or GONE returns here without running onEnd.
  if (visibility != View.VISIBLE) {
    return
  }
  if (duration == 0L) {
    this.alpha = 0f
    this.hide()
    post(onEnd)
  } else {
    animate().cancel()
    animate()
      .alpha(0f)
      .setDuration((duration * this.alpha).toLong())
      .withEndAction { onFadeOutEnd(onEnd) }
      .start()
  }
}

/**
 * Runs only when the fade-out finishes normally. It sets the view to GONE, so it gives up its
 * layout space, and then runs the caller's callback.
 */
private fun View.onFadeOutEnd(onEnd: Runnable?) {
  visibility = View.GONE
  onEnd?.run()
}

fun View.hide() {
  animate().cancel()
  visibility = View.GONE
}

fun View.show() {
  animate().cancel()
  visibility = View.VISIBLE
}

fun View.setInvisible() {
  visibility = View.INVISIBLE
}

fun TextView.showSpannedText(text: Spanned) {
  animate().cancel()
  visibility = View.VISIBLE
  this.text = text
}

fun TextView.showText(text: String) {
  animate().cancel()
  visibility = View.VISIBLE
  this.text = text
}

fun Context.showAlert(title: String?, message: String?) {
  val builder: AlertDialog.Builder = AlertDialog.Builder(this)
  if (title != null) {
    builder.setTitle(title)
  }
  if (message != null) {
    builder.setMessage(message)
  }
  // The click handler does nothing; the dialog dismisses itself when its positive button is
  // pressed.
  builder.setPositiveButton(this.getString(R.string.ok)) { di, i -> ignoreClick(di, i) }
  builder.show()
}

private fun ignoreClick(di: DialogInterface, i: Int) {}

fun Context.showToast(message: String){
  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
}

/** The helpers above under the names that callers use from Java and Kotlin alike. */
object ViewUtils {
  /**
   * Several of these names are aliases for the same helper: show and showView, hide and hideView,
   * and the three alert names.
   */
  @JvmStatic fun show(view: View) = view.show()
  @JvmStatic fun hide(view: View) = view.hide()
  @JvmStatic fun showView(view: View) = view.show()
  @JvmStatic fun hideView(view: View) = view.hide()
  @JvmStatic fun showToast(context: Context, message: String) = context.showToast(message)
  @JvmStatic fun makeInvisible(view: View) = view.setInvisible()
  @JvmStatic fun setText(view: TextView, text: Spanned) = view.showSpannedText(text)
  @JvmStatic fun underline(text: CharSequence) = AppUtils.underline(text)
  @JvmStatic fun hideKeyboardOnFocusLoss(context: Context?, view: View): View.OnFocusChangeListener =
    AppUtils.hideKeyboardOnFocusLoss(context, view)
  @JvmStatic fun showAlert(context: Context, title: String?, message: String?) = context.showAlert(title, message)
  @JvmStatic fun showAlertDialog(context: Context, title: String?, message: String?) = context.showAlert(title, message)
  @JvmStatic fun showDialog(context: Context, title: String?, message: String?) = context.showAlert(title, message)
  /**
   * Keeps the view's current typeface family and only adds the bold style.
   */
  @JvmStatic fun styleTitle(view: TextView) = view.setTypeface(view.typeface, android.graphics.Typeface.BOLD)
}
