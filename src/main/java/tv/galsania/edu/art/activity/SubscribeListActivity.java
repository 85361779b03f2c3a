/*
 * A grid page of subscribed items, built from the shared home struct in StructCache.
 * PagedGridActivity sizes the grid through getTotalCount, fills each cell through bindItem, and
 * gets its request from getRequest. subscribeListener is attached on the RoboGuice create event
 * and removed on the destroy event, and it forwards successful results to onRequestResult.
 */
package tv.galsania.edu.art.activity;

import app.activity.PagedGridActivity;
import app.list.RequestStruct;
import app.list.RequestStruct.OnResultListener;
import app.list.RequestStruct.ResultCode;
import app.home.widget.ListItemView;
import app.support.StructCache;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructHome;

public class SubscribeListActivity extends PagedGridActivity {

    public StructHome subscribeData = StructCache.getInstance().getHome();

    @Override
    public void onCreateEvent(@Observes OnCreateEvent event) {
        super.onCreateEvent(event);
        setTitleText(R.string.title_subscribe);
        subscribeData.addOnResultListener(subscribeListener);
    }

    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        subscribeData.removeOnResultListener(subscribeListener);
    }

    @Override
    public int getTotalCount() {
        // Returns 0 until the struct reports isNew, so an unloaded struct renders an empty grid.
        if (subscribeData.isNew()) {
            return subscribeData.getSubscribeList().size();
        } else {
            return 0;
        }
    }

    @Override
    public void bindItem(ListItemView view, int index) {
        StructHome.StructBean.TypeBean.ItemBean bean = subscribeData.getSubscribeList().get(index);
        // picture_color is parsed as hex, e.g. "ff8800" becomes 16746496; a non-hex string, or
        // eight digits with the top bit set such as "ffffffff", throws NumberFormatException.
        view.setColor(Integer.valueOf(bean.picture_color, 16));
        view.setImage(bean.picture);
        view.setLeftText(getResources().getString(R.string.item_subscribe_count, bean.num_watch));
        view.setRightText(getResources().getString(R.string.item_online_time, bean.online_time));
        view.showSubscribeBadge();
        // The target carries tvid and name, so tapping a cell can identify the item.
        view.setTarget(bean.tvid, bean.name);
    }

    @Override
    public StructBase getRequest() {
        return subscribeData;
    }

    public OnResultListener subscribeListener = new OnResultListener() {

        @Override
        public void onResult(RequestStruct request, ResultCode resultCode, String message) {
            // Only success reaches the grid; failures and other codes are ignored here.
            if (resultCode == ResultCode.Success) {
                onRequestResult(message);
            }
        }

    };

}
