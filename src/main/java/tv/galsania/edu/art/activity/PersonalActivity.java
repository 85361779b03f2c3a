/*
 * Hosts the personal area: four radio buttons and a view pager of four fragments, kept in step
 * with each other. Focusing a button checks it, and the group's change callback posts
 * syncPageRunnable, which moves the pager to the checked button's child index. Swiping the pager
 * checks the matching button in turn. Fragments are built on demand and cached by position, and a
 * focused button gets a short scale pulse.
 */
package tv.galsania.edu.art.activity;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import app.activity.TrackedFragmentActivity;
import app.ui.fragment.FavouriteFragment;
import app.ui.fragment.NoticeFragment;
import app.ui.fragment.OrderListFragment;
import app.ui.fragment.ProfileFragment;

import roboguice.context.event.OnCreateEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.widget.MyRadioButton;
import tv.galsania.edu.art.widget.MyRadioGroup;

@ContentView(R.layout.activity_personal)
public class PersonalActivity extends TrackedFragmentActivity implements View.OnFocusChangeListener,
        MyRadioGroup.OnCheckedIdChangeListener {

    @InjectView(R.id.bg)
    public View backgroundView;
    @InjectView(R.id.radios)
    public MyRadioGroup radioGroup;
    @InjectView(R.id.radio_profile)
    public MyRadioButton profileRadio;
    @InjectView(R.id.radio_favourite)
    public MyRadioButton favouriteRadio;
    @InjectView(R.id.radio_message)
    public MyRadioButton messageRadio;
    @InjectView(R.id.radio_order)
    public MyRadioButton orderRadio;
    @InjectView(R.id.pages)
    public ViewPager pager;
    /**
     * Filled by getItem so each position keeps one fragment instance.
     */
    public SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    private void onCreateEvent(@Observes OnCreateEvent event) {
        backgroundView.setBackgroundDrawable(((EduApplication)getApplicationContext()).getBackground());
        profileRadio.setOnFocusChangeListener(this);
        favouriteRadio.setOnFocusChangeListener(this);
        messageRadio.setOnFocusChangeListener(this);
        orderRadio.setOnFocusChangeListener(this);

        radioGroup.setOnCheckedChangeListener(this);
        // When this request succeeds, onFocusChange checks the profile button, which leads the
        // pager to page 0.
        profileRadio.requestFocus();

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = fragments.get(position);
                if (fragment == null) {
                    fragment = createFragment(position);
                    if (fragment != null) {
                        fragments.put(position, fragment);
                    }
                }
                return fragment;
            }

            public Fragment createFragment(int type) {
                // Positions 0 to 3 follow the button order profile, favourite, message, order.
                // This order must match the radio group's children, because syncPageRunnable uses
                // child indexes.
                switch (type) {
                    case 0:
                        return new ProfileFragment();
                    case 1:
                        return new FavouriteFragment();
                    case 2:
                        return new NoticeFragment();
                    case 3:
                        return new OrderListFragment();
                    default:
                        break;
                }
                return null;
            }

        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps pages back to buttons. The check fires onCheckedIdChanged, which posts a
                // sync to the page already shown.
                switch (position) {
                    case 0:
                        radioGroup.check(R.id.radio_profile);
                        break;
                    case 1:
                        radioGroup.check(R.id.radio_favourite);
                        break;
                    case 2:
                        radioGroup.check(R.id.radio_message);
                        break;
                    case 3:
                        radioGroup.check(R.id.radio_order);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onCheckedIdChanged(MyRadioGroup group, int checkedId) {
        // Removing the runnable before posting merges several quick checks into one pager move,
        // made for the last checked button.
        pager.removeCallbacks(syncPageRunnable);
        pager.post(syncPageRunnable);
    }

    // Shows the page matching the checked radio button.
    public Runnable syncPageRunnable = new Runnable() {
        @Override
        public void run() {
            // The page index is the checked button's position among the group's children, e.g. the
            // third child selects page 2; any other child placed before the buttons would shift
            // these indexes.
            pager.setCurrentItem(radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())));
        }
    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Focus alone checks the button, so moving across the buttons with the remote switches
            // pages without a click.
            radioGroup.check(v.getId());
            final View view = v;
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
            // Grows the focused button to 105% over 150 ms, then shrinks it back over another 150
            // ms.
            anim.scaleX(1.05f).scaleY(1.05f).setDuration(150L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
                    anim.scaleX(1f).scaleY(1f).setDuration(150L).withEndAction(null).start();
                }
            }).start();
        }
    }
}
