/*
 * Loads a flat feed of items and turns it into rows for a list view: four icon rows first, then
 * one tile per item in feed order, portrait when is_vertical is true and landscape otherwise. The
 * Item, ItemType and row classes mirror those in StructHome, but the tiles wrap
 * StructBean.ItemBean and take their ids from its id string.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructHomeNew extends StructBase {
    public StructBean mBean;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    public List<Item> getHomeList() {
        List<Item> items = new ArrayList<Item>();
        items.add(new IconItem(0));
        items.add(new IconItem(1));
        items.add(new IconItem(2));
        items.add(new IconItem(3));

        // Returns null before a reply arrives, dropping the icons added above; once mBean is set,
        // datas must not be null, as it is read without a check.
        if (mBean == null) return null;
        for (int i = 0; i < mBean.datas.size(); i++) {
            StructBean.ItemBean item = mBean.datas.get(i);
            if (item.is_vertical)
                items.add(new PortraitItem(item));
            else
                items.add(new LandscapeItem(item));
        }

        return items;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.homeNewUrl(getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    public static class StructBean extends ResponseBean {
        public List<ItemBean> datas;

        public static class ItemBean {
            public int course_type;
            public String id;
            public String image;
            public boolean is_vertical;
            public String live_url;
            public String name;
        }
    }

    public interface Item {
        public int getItemViewType();

        public long getItemId();
    }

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
            // Icon ids are the index under view type 0 in the high bits, so the four icons get ids
            // 0 to 3.
            return (((long) getItemViewType()) << 32) + index;
        }
    }

    public static class PortraitItem implements Item {

        public StructBean.ItemBean data;

        public PortraitItem(StructBean.ItemBean data_) {
            data = data_;
        }


        @Override
        public int getItemViewType() {
            return ItemType.ItemPortrait.ordinal();
        }

        @Override
        public long getItemId() {
            // id "12" gives (1 << 32) + 12 = 4294967308; a null or non-numeric id throws
            // NumberFormatException from Long.parseLong.
            return (((long) getItemViewType()) << 32) + Long.parseLong(data.id);
        }
    }

    public static class LandscapeItem implements Item {

        public StructBean.ItemBean data;

        public LandscapeItem(StructBean.ItemBean data_) {
            data = data_;
        }


        @Override
        public int getItemViewType() {
            return ItemType.ItemLandscape.ordinal();
        }

        @Override
        public long getItemId() {
            // View type 2 in the high bits keeps a landscape id apart from a portrait id built
            // from the same id string.
            return (((long) getItemViewType()) << 32) + Long.parseLong(data.id);
        }
    }
}
