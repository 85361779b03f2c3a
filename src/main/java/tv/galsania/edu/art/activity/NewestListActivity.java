/*
 * Shows the home data's subscribe list as a paged grid whose items carry a newest badge. It reads
 * the shared StructHome and listens for its results, so a successful refresh reaches the grid
 * through onRequestResult. The listener is added on create and removed on destroy because the home
 * object outlives the screen.
 */
package tv.galsania.edu.art.activity;

import app.activity.PagedGridActivity;
import app.list.RequestStruct;
import app.support.StructCache;
import app.home.widget.ListItemView;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructHome;

public class NewestListActivity extends PagedGridActivity {
    public StructHome home = StructCache.getInstance().getHome();

    @Override
    public int getTotalCount() {
        // Reports no items until the home data is marked new, so the subscribe list is not read
        // before then.
        if (home.isNew()) {
            return home.getSubscribeList().size();
        }
        return 0;
    }

    @Override
    public void bindItem(ListItemView item, int index) {
        StructHome.StructBean.TypeBean.ItemBean bean = home.getSubscribeList().get(index);
        item.setColor(Integer.valueOf(bean.picture_color, 16));
        item.setImage(bean.picture);
        item.setMidText(bean.name);
        // Every item in this list gets the badge; there is no check per item.
        item.showNewestBadge();
        item.setTarget(bean.tvid, bean.name);
    }

    @Override
    public StructBase getRequest() {
        return home;
    }

    @Override
    public void onCreateEvent(@Observes OnCreateEvent event) {
        super.onCreateEvent(event);
        setTitleText(R.string.title_newest);
        home.addOnResultListener(resultListener);
    }

    @SuppressWarnings("unused")
    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        // Without this removal the cached home would keep calling into a destroyed screen.
        home.removeOnResultListener(resultListener);
    }

    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct struct, RequestStruct.ResultCode code, String json) {
            if (code == RequestStruct.ResultCode.Success) {
                onRequestResult(json);
            }
        }
    };

}
