package util

import rmg.droid.montecarlo.R

/**
 * An animation as a pair of animator resources: the view leaves with the first, comes back with
 * the second.
 */
enum class AnimationType(val outAnimator: Int, val inAnimator: Int) {
    /**
     * The view flips out fast, then back in with the matching fast flip.
     */
    FLIP_FAST(R.animator.flip_out_fast, R.animator.flip_in_fast)
}
