/*
 * Hosts the music screens in one fragment container under a shared Toolbar, and receives the
 * bottom bar's tab callbacks. onCreate wires the bar and, optionally, the toolbar's back action.
 * It then resets the toolbar and places the radio screen as the starting fragment. Fragments call
 * back into the public methods here to collapse or expand the toolbar and to push new screens.
 */
package rmg.droid.montecarlo.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.competition.CompetitionFragment
import library.DetailFragment
import library.LibraryFragment
import app.ui.program.ProgramFragment
import radio.RadioFragment
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.Item
import rmg.droid.rmgcore.ui.custom.Toolbar

class MusicActivity : AppCompatActivity(), CustomBottomNavigation.BottomListener {

    fun collapseToolbar() {
        findViewById<Toolbar>(R.id.toolbar).collapse()
    }

    fun expandToolbar() {
        findViewById<Toolbar>(R.id.toolbar).expand()
    }

    /**
     * Adds the detail on top of the current screen and shows the toolbar back button. goBack
     * hides that button again.
     */
    fun openDetail(item: Item) {
        findViewById<Toolbar>(R.id.toolbar).showBackButton()
        val fragment = DetailFragment.create(item)
        this.supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment, fragment::class.java.name)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Adds on top of whatever the container holds rather than replacing it, and records a back
     * stack entry, so Back removes only this fragment; the tag is the fragment's class name.
     */
    fun addFragment(fragment: Fragment) {
        this.supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment, fragment::class.java.name)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Adds only when the container is empty, so a recreated activity keeps the fragment the
     * manager restored. commitAllowingStateLoss lets this run after state is saved without
     * throwing. It is not put on the back stack, so Back on it leaves the activity.
     */
    fun showInitialFragment(fragment: Fragment) {
        findViewById<Toolbar>(R.id.toolbar).hideBackButton()
        val fragmentManager = this.supportFragmentManager
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            fragmentManager
                .beginTransaction()
                .add(R.id.container, fragment, fragment::class.java.name)
                .commitAllowingStateLoss()
        }
    }

    fun setCollapseListener(collapseListener: (() -> Unit)?) {
        findViewById<Toolbar>(R.id.toolbar).setOnCollapseListener(collapseListener)
    }

    /**
     * Pops the top entry through normal back handling, then hides the back button; it is reachable
     * only when onCreate registered it as the toolbar's back listener.
     */
    private fun goBack() {
        onBackPressed()
        findViewById<Toolbar>(R.id.toolbar).hideBackButton()
    }

    /**
     * Every tab callback pushes a new fragment through addFragment, so repeated taps stack screens
     * that Back unwinds one at a time. Unlike the other three, Home does not reset the toolbar.
     */
    override fun onHomeSelected() {
        findViewById<Toolbar>(R.id.toolbar).hideBackButton()
        findViewById<Toolbar>(R.id.toolbar).expand()
        addFragment(RadioFragment.create())
    }

    override fun onSearchSelected() {
        findViewById<Toolbar>(R.id.toolbar).reset()
        findViewById<Toolbar>(R.id.toolbar).hideBackButton()
        findViewById<Toolbar>(R.id.toolbar).expand()
        addFragment(ProgramFragment.create(""))
    }

    override fun onLibrarySelected() {
        findViewById<Toolbar>(R.id.toolbar).reset()
        findViewById<Toolbar>(R.id.toolbar).hideBackButton()
        findViewById<Toolbar>(R.id.toolbar).expand()
        addFragment(LibraryFragment.create())
    }

    override fun onProfileSelected() {
        findViewById<Toolbar>(R.id.toolbar).reset()
        findViewById<Toolbar>(R.id.toolbar).hideBackButton()
        findViewById<Toolbar>(R.id.toolbar).expand()
        addFragment(CompetitionFragment.create())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_music)
        findViewById<CustomBottomNavigation>(R.id.bottomNavigation).setBottomListener(this)
        // The toolbar's back action is hooked up only when the drawer_enabled resource is true.
        if (resources.getBoolean(R.bool.drawer_enabled)) {
            findViewById<Toolbar>(R.id.toolbar).setBackListener(::goBack)
        }
        findViewById<Toolbar>(R.id.toolbar).reset()
        // Going through showInitialFragment means a recreated activity keeps its restored fragment
        // and this new instance is not added.
        showInitialFragment(RadioFragment.create())
    }
}
