/*
 * Shows the home data's limited list as a paged grid and keeps each item's countdown current. The
 * shared StructHome from StructCache supplies the items, and a result listener passes successful
 * responses to the grid and gives the home the bound CountDownService as its timer. The service
 * reports progress by broadcasts that carry a position and a remaining time. The receiver writes
 * these into the matching item and rebinds only that grid cell. The listener, receiver and binding
 * are set up in onCreateEvent and released in onDestroyEvent, so the two steps must stay paired.
 */
package tv.galsania.edu.art.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.activity.PagedGridActivity;
import app.list.RequestStruct;
import app.support.StructCache;
import app.home.widget.ListItemView;

import java.util.List;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.CountDownService;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructHome;

public class LimitedListActivity extends PagedGridActivity {
    /**
     * Taken from the shared cache, so other screens that read the home see this same object and
     * its listener list.
     */
    public StructHome home = StructCache.getInstance().getHome();
    public CountDownService countDownService;

    /**
     * The countdowns of the limited list run in CountDownService while this screen is bound to it.
     */
    public ServiceConnection countDownConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to CountDownService.LocalBinder, so the service must return that
            // binder type to this bind call.
            countDownService = ((CountDownService.LocalBinder) binder).getService();
            // Handing over the timer here covers the case where the home data arrived before the
            // binding finished; resultListener covers the reverse order.
            home.setTimer(countDownService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service connects again, resultListener passes null to home.setTimer.
            countDownService = null;
        }
    };

    @Override
    public int getTotalCount() {
        // The grid shows no items until the home reports isNew; 0 is returned without reading the
        // list.
        if (home.isNew()) {
            return home.getLimitedList().size();
        }
        return 0;
    }

    @Override
    public void bindItem(ListItemView item, int index) {
        StructHome.StructBean.TypeBean.ItemBean bean = home.getLimitedList().get(index);
        // picture_color is parsed as base-16 text, e.g. "ff8800" gives 16746496; text that is not
        // hex throws NumberFormatException.
        item.setColor(Integer.valueOf(bean.picture_color, 16));
        item.setImage(bean.picture);
        item.setTarget(bean.tvid, bean.name);
    }

    @Override
    public StructBase getRequest() {
        return home;
    }

    @Override
    public void onCreateEvent(@Observes OnCreateEvent event) {
        super.onCreateEvent(event);
        setTitleText(R.string.title_limited);
        // Added after super.onCreateEvent so refreshed home results reach this grid. It is removed
        // in onDestroyEvent because the cached home outlives the activity.
        home.addOnResultListener(resultListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.galsania.edu.art.countdown_tick");
        filter.addAction("tv.galsania.edu.art.countdown_finish");
        registerReceiver(countdownReceiver, filter);
        // BIND_AUTO_CREATE creates the service if it is not running; countDownService stays null
        // until onServiceConnected runs.
        bindService(new Intent(this, CountDownService.class), countDownConnection, BIND_AUTO_CREATE);
    }

    @SuppressWarnings("unused")
    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        home.removeOnResultListener(resultListener);
        unregisterReceiver(countdownReceiver);
        unbindService(countDownConnection);
    }

    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct struct, RequestStruct.ResultCode code, String json) {
            if (code == RequestStruct.ResultCode.Success) {
                // Passes the current service, which is still null if the binding has not connected
                // yet.
                home.setTimer(countDownService);
                onRequestResult(json);
            }
        }
    };

    // Rebinds the grid item at the given position.
    public void refreshItem(int index) {
        // The grid's view at this index is cast to ListItemView; here the index is the position
        // sent in the countdown broadcast.
        bindItem((ListItemView)gridView.getItemView(index), index);
    }

    public BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is also the default when the broadcast carries no position extra.
            int index = -1;
            if ("tv.galsania.edu.art.countdown_tick".equals(intent.getAction())) {
                index = intent.getIntExtra("position", -1);
                long remain = intent.getLongExtra("remain", 0);
                List<StructHome.StructBean.TypeBean.ItemBean> list = home.getLimitedList();
                if (list == null) {
                    return;
                }

                StructHome.StructBean.TypeBean.ItemBean bean = list.get(index);
                // A tick with no time left changes nothing; only the finish broadcast zeroes the
                // item and marks it over.
                if (remain <= 0) {
                    return;
                }
                bean.current_remain = remain;
            } else if ("tv.galsania.edu.art.countdown_finish".equals(intent.getAction())) {
                index = intent.getIntExtra("position", -1);
                List<StructHome.StructBean.TypeBean.ItemBean> list = home.getLimitedList();
                if (list == null) {
                    return;
                }

                StructHome.StructBean.TypeBean.ItemBean bean = list.get(index);
                bean.current_remain = 0;
                bean.over = true;
            } else {
                return;
            }
            // Reached only for the two countdown actions after the item was updated, because
            // unknown actions return above.
            refreshItem(index);
        }
    };
}
