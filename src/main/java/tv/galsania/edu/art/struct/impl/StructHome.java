/*
 * Loads the home screen data, a list of sections each holding course items, and shapes it for a
 * list view. onGetBean stores the reply and the time it arrived; the section getters pick one
 * section by type_id, getHomeList builds four icon rows plus tiles from section 100, and setTimer
 * starts countdowns for section 0 on a CountDownService. The Item classes give each row a view
 * type and an id.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import tv.galsania.edu.art.service.CountDownService;
import tv.galsania.edu.art.struct.base.StructBase;

public class StructHome extends StructBase {
    public StructBean mBean;
    public long mTimeStamp;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    /**
     * Returns the list of the first section whose type_id equals typeID, or null when no reply has
     * arrived, type_list is null or no section matches; null sections are skipped.
     */
    private List<StructBean.TypeBean.ItemBean> getTypeList(int typeID) {
        if (mBean == null) return null;
        for (int i = 0; mBean.type_list != null && i < mBean.type_list.size(); i++) {
            StructBean.TypeBean type = mBean.type_list.get(i);
            if (type != null && type.type_id == typeID) {
                return type.list;
            }
        }
        return null;
    }

    public List<Item> getHomeList() {
        List<Item> items = new ArrayList<Item>();
        items.add(new IconItem(0));
        items.add(new IconItem(1));
        items.add(new IconItem(2));
        items.add(new IconItem(3));

        // With no reply yet the method returns null, not the four icons added above.
        if (mBean == null) return null;
        List<StructBean.TypeBean.ItemBean> zixun = null;
        // Unlike getTypeList this loop does not stop at a match, so if several sections have
        // type_id 100 the last one supplies the tiles.
        for (int i = 0; mBean.type_list != null && i < mBean.type_list.size(); i++) {
            StructBean.TypeBean type = mBean.type_list.get(i);
            if (type != null && type.type_id == 100) {
                zixun = type.list;
            }
        }
        // Every third entry, at index 0, 3, 6 and so on, becomes a portrait tile and the rest
        // become landscape. Five entries give P L L P L. Without type_id 100 only the icons stay.
        for (int i = 0; zixun != null && i < zixun.size(); i++) {
            if (i % 3 == 0)
                items.add(new PortraitItem(zixun.get(i)));
            else
                items.add(new LandscapeItem(zixun.get(i)));
        }

        return items;
    }

    /**
     * Sections are chosen by fixed type ids: 0 here, 100 for getSubscribeList (the type
     * getHomeList draws tiles from), 1 for getOtherList and 10016 for getPianoList.
     */
    public List<StructBean.TypeBean.ItemBean> getLimitedList() {
        return getTypeList(0);
    }

    public List<StructBean.TypeBean.ItemBean> getSubscribeList() {
        return getTypeList(100);
    }

    public List<StructBean.TypeBean.ItemBean> getOtherList() {
        return getTypeList(1);
    }

    public List<StructBean.TypeBean.ItemBean> getPianoList() {
        return getTypeList(10016);
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.homeUrl(getSessionId());
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
        // Stamped when the bean is stored, so getTimeStamp and setTimer measure from receipt of
        // the reply; before any reply it is 0.
        mTimeStamp = System.currentTimeMillis();
    }

    public void setTimer(CountDownService service) {
        if (service == null) return;
        // Timers are rebuilt only when updateTimestamp returns true for this stamp, and all
        // running timers are cancelled first so none from an older reply remain.
        if (service.updateTimestamp(getTimeStamp())) {
            service.cancelAll();

            List<StructBean.TypeBean.ItemBean> list = getLimitedList();
            for (int i = 0; list != null && i < list.size(); i++) {
                StructBean.TypeBean.ItemBean item = list.get(i);
                // Starts a timer, keyed by the item's position in the limited list, when
                // timesec_expired is nonzero and discount is below 100: discount "80" with
                // timesec_expired 3600 calls startTimer(i, 3600). discount must parse as an int,
                // or parseInt throws NumberFormatException.
                if (item.timesec_expired != 0 && Integer.parseInt(item.discount) < 100) {
                    service.startTimer(i, item.timesec_expired);
                }
            }
        }
    }

    public static class StructBean extends ResponseBean {

        public List<TypeBean> type_list;

        public static class TypeBean {
            public List<ItemBean> list;
            public String name;
            public int type_id;

            public static class ItemBean {
                public int buyinfo;
                public long current_remain;
                public String discount;
                public int is_forenotice;
                public String level;
                public String name;
                public String num_pay;
                public String num_watch;
                public String online_time;
                public String original_price;
                public boolean over;
                public String picture;
                public String picture_color;
                public double price;
                public String supervise;
                public String teacher_id;
                public String teacher_name;
                public long timesec_expired;
                public String total_eposide;
                public String tvid;
            }
        }
    }

    public interface Item {
        public int getItemViewType();

        public long getItemId();
    }

    /**
     * getItemViewType returns the ordinal, 0 for icons, 1 for portrait and 2 for landscape, not
     * span; span holds 1, 4 and 2 respectively.
     */
    public enum ItemType {
        ItemIcon(1),
        ItemPortrait(4),
        ItemLandscape(2);

        public int span;

        ItemType(int span_) {
            span = span_;
        }
    }

    public static class IconItem implements Item {
        public int index;

        public IconItem(int index_) {
            index = index_;
        }


        @Override
        public int getItemViewType() {
            return ItemType.ItemIcon.ordinal();
        }

        @Override
        public long getItemId() {
            return (((long) getItemViewType()) << 32) + index;
        }
    }

    public static class PortraitItem implements Item {

        public StructBean.TypeBean.ItemBean data;

        public PortraitItem(StructBean.TypeBean.ItemBean data_) {
            data = data_;
        }


        @Override
        public int getItemViewType() {
            return ItemType.ItemPortrait.ordinal();
        }

        @Override
        public long getItemId() {
            // The view type fills the high 32 bits and tvid the low part: tvid "57" gives (1 <<
            // 32) + 57 = 4294967353. A null or non-numeric tvid makes Long.parseLong throw
            // NumberFormatException.
            return (((long) getItemViewType()) << 32) + Long.parseLong(data.tvid);
        }
    }

    public static class LandscapeItem implements Item {

        public StructBean.TypeBean.ItemBean data;

        public LandscapeItem(StructBean.TypeBean.ItemBean data_) {
            data = data_;
        }


        @Override
        public int getItemViewType() {
            return ItemType.ItemLandscape.ordinal();
        }

        @Override
        public long getItemId() {
            // Same layout with view type 2, so tvid "57" gives 8589934649, apart from the portrait
            // id for the same tvid.
            return (((long) getItemViewType()) << 32) + Long.parseLong(data.tvid);
        }
    }
}
