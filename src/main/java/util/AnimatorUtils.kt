/*
 * Inflates an animation type's leaving and returning animators from their resource ids, and plays
 * an animator on a view. play binds the animator to the view and then starts it; playThen first
 * adds an end listener, then hands off to play.
 */
package util

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View

object AnimatorUtils {

    fun loadOutAnimator(context: Context, type: AnimationType): Animator =
        AnimatorInflater.loadAnimator(context, type.outAnimator)

    fun loadInAnimator(context: Context, type: AnimationType): Animator =
        AnimatorInflater.loadAnimator(context, type.inAnimator)

    /** Plays [animator] on [view] and runs [then] when it ends. */
    fun playThen(animator: Animator, view: View, then: () -> Unit) {
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // This also runs when the animation is cancelled, because cancelling ends it.
                then()
            }
        })
        play(animator, view)
    }

    fun play(animator: Animator, view: View) {
        animator.setTarget(view)
        animator.start()
    }
}
