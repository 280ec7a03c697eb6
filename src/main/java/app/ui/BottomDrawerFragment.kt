/*
 * Slides a drawer panel up from the bottom edge and back out by rewriting ConstraintSet anchors on
 * the fragment's ConstraintLayout root and animating each change with a 200 ms AutoTransition.
 * open stores the listener and calls show; the close button and hide both go through hideDrawer.
 * Transition callbacks tie the slide to the optional DrawerCompartmentView, which is shown as the
 * slide-in starts and hidden once the slide-out ends. Subclasses adjust the layout through the
 * onShowConstraints and onHideConstraints hooks.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.DrawerCompartmentView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

open class BottomDrawerFragment : Fragment() {
    private var listener: DeviceActions? = null
    private var drawerView: DrawerCompartmentView? = null

    /**
     * Ignores args and always returns true; it can only run after onViewCreated, because show
     * casts the fragment's view.
     */
    open fun open(args: Bundle, listener: DeviceActions): Boolean {
        this.listener = listener;

        show();
        return true;
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_bottom_drawer, container, false);

        return v;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached closed: the drawer shows nothing and takes no touch until show.
        view.visibility = View.INVISIBLE

        requireView().findViewById<RecyclerView?>(ResourceIds.drawerList)?.layoutManager =
            LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<ImageButton>(ResourceIds.drawerCloseButton).setOnClickListener {
            hideDrawer();
        }
    }


    open fun hide() {
        hideDrawer();
    }

    /**
     * Empty hooks, called after the base constraints are set and before they are applied, so a
     * subclass can add or override constraints for its own views.
     */
    protected open fun onShowConstraints(layout: ConstraintLayout, set: ConstraintSet) {}
    protected open fun onHideConstraints(layout: ConstraintLayout, set: ConstraintSet) {}

    /**
     * The compartment is shown as the slide-in starts, not when it ends, so its content moves in
     * with the panel.
     */
    protected open fun addShowListener(transition: Transition) {
        transition.addListener(object : TransitionAdapter() {
            override fun onTransitionStart(transition: Transition) {
                super.onTransitionStart(transition)
                getDrawerView()?.show();
            }
        })
    }

    fun getDrawerView(): DrawerCompartmentView? {
        return drawerView;
    }

    /**
     * Set from outside this class; while it is null, both transition listeners skip the
     * compartment call.
     */
    fun setDrawerView(view: DrawerCompartmentView?) {
        this.drawerView = view;
    }


    /**
     * Cleanup waits for onTransitionEnd so the panel finishes sliding off before the root becomes
     * invisible and stops taking touches.
     */
    protected open fun addHideListener(transition: Transition) {
        transition.addListener(object : TransitionAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                val activ = BottomNavigationController.getInstance();
                activ.setVisible2(true);

                getDrawerView()?.hide();
                view?.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Throws if the view is not yet created or the layout root is not a ConstraintLayout; the root
     * is made visible before the constraints change so the slide-in can be seen.
     */
    protected fun show(set: ConstraintSet = ConstraintSet()) {
        val container = view as ConstraintLayout;
        container.visibility = View.VISIBLE
        set.clone(container);
        // The base repositioning runs only when both the title and the list exist; the close
        // button is then looked up without a null check, so such layouts must contain it.
        if (container.findViewById<AppCompatTextView?>(ResourceIds.drawerTitle) != null && container.findViewById<RecyclerView?>(
                ResourceIds.drawerList
            ) != null
        ) {
            // In ConstraintSet, side 3 is TOP, 4 is BOTTOM and 0 is the parent; clearing both
            // vertical anchors drops the hidden-state connections first.
            set.clear(container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id, 3)
            set.clear(container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id, 4)
            set.clear(container.findViewById<RecyclerView>(ResourceIds.drawerList).id, 3)
            set.clear(container.findViewById<RecyclerView>(ResourceIds.drawerList).id, 4)
            // Resulting stack from the bottom up: list bottom on the parent bottom, title bottom
            // on the list top, close button bottom 20 px above the title top.
            set.connect(
                container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id,
                4,
                container.findViewById<RecyclerView>(ResourceIds.drawerList).id,
                3
            )
            set.connect(
                container.findViewById<RecyclerView>(ResourceIds.drawerList).id,
                4,
                0,
                4
            )

            set.clear(container.findViewById<ImageButton>(ResourceIds.drawerCloseButton).id, 3)
            set.connect(
                container.findViewById<ImageButton>(ResourceIds.drawerCloseButton).id,
                4,
                container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id,
                3,
                20
            )


        }
        onShowConstraints(container, set)

        // Posting defers the animation to the container's message queue; beginDelayedTransition
        // must precede applyTo for the change to animate.
        container.post {
            val anim: TransitionSet = AutoTransition()
            anim.setDuration(200L)
            addShowListener(anim)
            TransitionManager.beginDelayedTransition(
                container,
                anim
            )
            set.applyTo(container)
        }
    }

    protected fun getListener(): DeviceActions? {
        return listener
    }

    protected fun setListener(listener: DeviceActions?) {
        this.listener = listener
    }

    protected fun hideDrawer() {
        // Mirrors show with a fresh set and the same 200 ms transition, and has the same
        // requirement that the root be a created ConstraintLayout.
        val container = view as ConstraintLayout;
        val set = ConstraintSet();
        set.clone(container);
        if (container.findViewById<AppCompatTextView?>(ResourceIds.drawerTitle) != null
            && container.findViewById<RecyclerView?>(ResourceIds.drawerList) != null
        ) {

            set.clear(container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id, 3)
            set.clear(container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id, 4)
            set.clear(container.findViewById<RecyclerView>(ResourceIds.drawerList).id, 3)
            set.clear(container.findViewById<RecyclerView>(ResourceIds.drawerList).id, 4)
            // Hidden stack: the title's top sits on the parent bottom and the list hangs under it,
            // so both lie below the visible area, with the close button sent there too.
            set.connect(
                container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id,
                3,
                0,
                4
            )
            set.connect(
                container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id,
                4,
                container.findViewById<RecyclerView>(ResourceIds.drawerList).id,
                3
            )
            set.connect(
                container.findViewById<RecyclerView>(ResourceIds.drawerList).id,
                3,
                container.findViewById<AppCompatTextView>(ResourceIds.drawerTitle).id,
                4
            )

            set.clear(container.findViewById<ImageButton>(ResourceIds.drawerCloseButton).id, 4)
            set.connect(
                container.findViewById<ImageButton>(ResourceIds.drawerCloseButton).id,
                3,
                0,
                4
            )
        }
        onHideConstraints(container, set)

        container.post {
            val anim: TransitionSet = AutoTransition();
            anim.setDuration(200L);
            addHideListener(anim)
            TransitionManager.beginDelayedTransition(container, anim)
            set.applyTo(container);
        }
    }

    /**
     * No-op base for Transition.TransitionListener, so the anonymous listeners above override only
     * the callback they need.
     */
    abstract class TransitionAdapter : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionStart(transition: Transition) {}
        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionResume(transition: Transition) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
