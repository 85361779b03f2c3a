/*
 * Shows the home page inside a paged layout: a horizontal four-row grid of icon, landscape and
 * portrait tiles built from the cached home struct. On attach, one result listener is registered
 * on the home, recent and logout structs, lazy requests are started and submitHomeList is tried at
 * once; later results for home or recent retry it, and a successful logout re-requests recent.
 * submitHomeList fills the adapter only once home data is new and recent has returned, then
 * focuses the first tile if nothing in the list holds focus. Left and right keys go through the
 * layout manager's onInterceptFocusSearch, which bridges tiles of different sizes, while
 * onFocusChange scales the focused tile and records its position for getPageView.
 */
package tv.galsania.edu.art.widget;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import app.list.RequestStruct;
import app.support.StructCache;
import app.home.widget.HomeItemView;
import app.home.widget.PageChildLayout;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructHomeNew;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructRecent;

public class ScrollerHome extends PageChildLayout implements View.OnFocusChangeListener, View.OnClickListener
{
    public RecyclerView recyclerView;
    /**
     * Each struct is taken from the StructCache singleton when the view is built; resultListener
     * tells results apart by comparing against these references.
     */
    public StructHomeNew homeStruct = StructCache.getInstance().getHomeNew();
    public StructRecent recentStruct = StructCache.getInstance().getRecent();
    public StructLogout logoutStruct = StructCache.getInstance().getLogout();
    /**
     * Adapter position of the tile that last gained focus, 0 until one does; getPageView returns
     * it so focus can come back to the same tile.
     */
    public int focusedIndex;
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener()
    {
        @Override
        public void onResult(RequestStruct requestStruct, RequestStruct.ResultCode code, String msg)
        {
            // A result from recentStruct passes even when it failed, so a failed recent request
            // still leads to a refresh attempt; other structs pass only on success.
            if(code == RequestStruct.ResultCode.Success || requestStruct == recentStruct)
            {
                if(requestStruct == homeStruct || requestStruct == recentStruct)
                {
                    try
                    {
                        // Exceptions from the refresh are printed and swallowed so they don't
                        // escape the result callback.
                        refreshHomeList(ScrollerHome.this);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(requestStruct == logoutStruct)
                {
                    // After a successful logout recent is requested again; its result then comes
                    // back through this listener and refreshes the list.
                    recentStruct.request();
                }
            }
        }
    };

    public static void refreshHomeList(ScrollerHome home)
    {
        home.submitHomeList();
    }

    public ScrollerHome(Context context)
    {
        this(context, null);
    }

    public ScrollerHome(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScrollerHome(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context)
    {
        // Inflating with this as root attaches layout_home to this view and returns this, so
        // bindViews searches this view's own tree.
        View view = FrameLayout.inflate(context, R.layout.layout_home, this);
        bindViews(view);
    }

    public final void bindViews(View view)
    {
        // When this page is added to a ScrollerLayout, that layout's addView makes it focusable
        // again, after this constructor has run.
        setFocusable(false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // Horizontal grid with 4 spans, so items fill 4 rows and the list scrolls sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4, GridLayoutManager.HORIZONTAL, false)
        {
            // Moves focus across items of different types that don't line up in the grid
            @Override
            public View onInterceptFocusSearch(View focused, int direction)
            {
                // Focus from a view that isn't a HomeItemView is handled as if it came from
                // position 0.
                int focusItem = 0;
                if(focused instanceof HomeItemView)
                {
                    focusItem = recyclerView.getChildAdapterPosition(((HomeItemView) focused).viewHolder.itemView);
                }
                if(focusItem < recyclerView.getAdapter().getItemCount())
                {
                    int viewType = recyclerView.getAdapter().getItemViewType(focusItem);
                    // View types are indexes into ItemType.values(), the same mapping used by the
                    // span lookup, onCreateViewHolder and onBindViewHolder.
                    StructHomeNew.ItemType itemType = StructHomeNew.ItemType.values()[viewType];
                    if(itemType == StructHomeNew.ItemType.ItemIcon)
                    {
                        if(direction == View.FOCUS_RIGHT)
                        {
                            // From any icon, right always goes to position 4. If findViewHolderForAdapterPosition(4) gives null,
                            // the method ends at the final return null. Every holder here
                            // implements Focusable; any other holder type would fail this cast.
                            Focusable focusable = (Focusable) ScrollerHome.this.recyclerView.findViewHolderForAdapterPosition(4);
                            if(focusable != null)
                            {
                                return focusable.getFocusTarget();
                            }
                        }
                    }
                    else if(itemType == StructHomeNew.ItemType.ItemPortrait)
                    {
                        if(direction == View.FOCUS_RIGHT)
                        {
                            // Right from a portrait goes to the next adapter position, whatever
                            // row it lies in.
                            focusItem++;
                            if(focusItem < recyclerView.getAdapter().getItemCount())
                            {
                                Focusable focusable = (Focusable) ScrollerHome.this.recyclerView.findViewHolderForAdapterPosition(focusItem);
                                if(focusable != null)
                                {
                                    return focusable.getFocusTarget();
                                }
                            }
                        }
                        else if(direction == View.FOCUS_LEFT)
                        {
                            // Assumes a portrait never sits at position 0; if one did, getItemViewType(-1) would
                            // reach items.get(-1).
                            int preViewType = ScrollerHome.this.recyclerView.getAdapter().getItemViewType(focusItem - 1);
                            StructHomeNew.ItemType preType = StructHomeNew.ItemType.values()[preViewType];
                            if(preType == StructHomeNew.ItemType.ItemIcon)
                            {
                                Focusable focusable = (Focusable) ScrollerHome.this.recyclerView.findViewHolderForAdapterPosition(0);
                                if(focusable != null)
                                {
                                    return focusable.getFocusTarget();
                                }
                            }
                            else if(preType == StructHomeNew.ItemType.ItemLandscape)
                            {
                                // Left from a portrait that follows a landscape goes two positions
                                // back, e.g. a portrait at 7 with a landscape at 6 goes to 5;
                                // after another portrait no target is chosen here.
                                Focusable focusable = (Focusable) ScrollerHome.this.recyclerView.findViewHolderForAdapterPosition(focusItem - 2);
                                if(focusable != null)
                                {
                                    return focusable.getFocusTarget();
                                }
                            }
                        }
                    }
                    else if(itemType == StructHomeNew.ItemType.ItemLandscape)
                    {
                        if(direction == View.FOCUS_LEFT)
                        {
                            int preViewType = recyclerView.getAdapter().getItemViewType(focusItem - 1);
                            StructHomeNew.ItemType preType = StructHomeNew.ItemType.values()[preViewType];
                            if(preType == StructHomeNew.ItemType.ItemIcon)
                            {
                                Focusable focusable = (Focusable) ScrollerHome.this.recyclerView.findViewHolderForAdapterPosition(0);
                                if(focusable != null)
                                {
                                    return focusable.getFocusTarget();
                                }
                            }
                        }
                    }
                }
                // Null lets RecyclerView run its normal focus search; it is also reached whenever
                // the wanted holder is not laid out.
                return null;
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Each tile spans its ItemType's span in rows, since spans run across the
                // horizontal scroll; before an adapter is set every position spans 1.
                if(recyclerView.getAdapter() != null)
                {
                    int type = recyclerView.getAdapter().getItemViewType(position);
                    return StructHomeNew.ItemType.values()[type].span;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // Half the dimension on every side, so two neighbouring tiles are parted by the
                // whole value; it is looked up again on each call.
                int space = getResources().getDimensionPixelSize(R.dimen.gap_neg_normaler) / 2;
                outRect.set(space, space, space, space);
            }
        });
        recyclerView.setAdapter(new HomeAdapter());
    }

    @Override
    public View getPageView()
    {
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        if(layoutManager != null)
        {
            // findViewByPosition gives null when that tile is not laid out;
            // ScrollerLayout.requestFocusIn then falls back to the page's first focusable view.
            return layoutManager.findViewByPosition(focusedIndex);
        }
        return null;
    }

    public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public List<StructHomeNew.Item> items;

        public HomeAdapter()
        {
            // Ids come from each item's getItemId, letting RecyclerView match holders to items
            // across the notifyDataSetChanged in submitList; this has to be set before the adapter
            // is attached, which the constructor ensures.
            setHasStableIds(true);
        }

        public void submitList(List<StructHomeNew.Item> newItems)
        {
            // The given list reference is kept, and every item is rebound.
            items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position)
        {
            return items.get(position).getItemId();
        }

        @Override
        public int getItemCount()
        {
            // Zero until the first submitList; RecyclerView only asks for positions below this
            // count, so items isn't read while null.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).getItemViewType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            StructHomeNew.ItemType type = StructHomeNew.ItemType.values()[viewType];
            switch(type)
            {
                case ItemIcon:
                {
                    // Layouts are inflated with attachToRoot false because RecyclerView adds the
                    // holder views itself.
                    View iconView = LayoutInflater.from(getContext()).inflate(R.layout.layout_home_icon, parent, false);
                    return new IconViewHolder(iconView);
                }
                case ItemLandscape:
                {
                    View landscapeView = LayoutInflater.from(getContext()).inflate(R.layout.layout_home_landscape, parent, false);
                    return new LandscapeViewHolder(landscapeView);
                }
                case ItemPortrait:
                {
                    View portraitView = LayoutInflater.from(getContext()).inflate(R.layout.layout_home_portrait, parent, false);
                    return new PortraitViewHolder(portraitView);
                }
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            int viewType = getItemViewType(position);
            StructHomeNew.ItemType type = StructHomeNew.ItemType.values()[viewType];
            switch(type)
            {
                case ItemIcon:
                {
                    StructHomeNew.IconItem item = (StructHomeNew.IconItem) items.get(position);
                    IconViewHolder iconHolder = (IconViewHolder) holder;
                    iconHolder.itemView.setIndex(item.index);
                    // Icon index 0 to 3 picks one of four images; any other index sets none,
                    // leaving whatever a recycled view showed before.
                    switch (item.index)
                    {
                        case 0:
                            iconHolder.itemView.setImage(R.drawable.ic_home_history);
                            break;
                        case 1:
                            iconHolder.itemView.setImage(R.drawable.ic_home_bought);
                            break;
                        case 2:
                            iconHolder.itemView.setImage(R.drawable.ic_home_category);
                            break;
                        case 3:
                            iconHolder.itemView.setImage(R.drawable.ic_home_mine);
                            break;
                    }
                    break;
                }
                case ItemLandscape:
                {
                    StructHomeNew.LandscapeItem item = (StructHomeNew.LandscapeItem) items.get(position);
                    LandscapeViewHolder landscapeHolder = (LandscapeViewHolder) holder;
                    landscapeHolder.itemView.setImage(item.data.image);
                    landscapeHolder.itemView.setMidText(item.data.name);
                    // course_type 2 targets live_url and any other value targets id; course_type 1
                    // gives type 0 and anything else type 1, e.g. course_type 2 gives live_url
                    // with type 1.
                    landscapeHolder.itemView.setTarget(item.data.course_type == 2 ? item.data.live_url : item.data.id, item.data.name);
                    landscapeHolder.itemView.setType(item.data.course_type == 1 ? 0 : 1);
                    break;
                }
                case ItemPortrait:
                {
                    StructHomeNew.PortraitItem item = (StructHomeNew.PortraitItem) items.get(position);
                    PortraitViewHolder portraitHolder = (PortraitViewHolder) holder;
                    portraitHolder.itemView.setImage(item.data.image);
                    portraitHolder.itemView.setMidText(item.data.name);
                    portraitHolder.itemView.setTarget(item.data.course_type == 2 ? item.data.live_url : item.data.id, item.data.name);
                    portraitHolder.itemView.setType(item.data.course_type == 1 ? 0 : 1);
                    break;
                }
            }
        }

    }

    /**
     * Each holder wraps the R.id.item view inside its inflated layout, registers ScrollerHome as
     * its focus listener and hands it the list and holder; getFocusTarget returns that inner view,
     * not the holder's root.
     */
    public class IconViewHolder extends RecyclerView.ViewHolder implements Focusable
    {
        public HomeIconItem itemView;

        public IconViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = (HomeIconItem) itemView.findViewById(R.id.item);
            this.itemView.setOnFocusChangeListener(ScrollerHome.this);
            this.itemView.setHolder(recyclerView, this);
        }

        @Override
        public View getFocusTarget()
        {
            return itemView;
        }
    }

    /**
     * Same wiring as IconViewHolder for a landscape tile.
     */
    public class LandscapeViewHolder extends RecyclerView.ViewHolder implements Focusable
    {
        public HomeLandscapeItem itemView;

        public LandscapeViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = (HomeLandscapeItem) itemView.findViewById(R.id.item);
            this.itemView.setOnFocusChangeListener(ScrollerHome.this);
            this.itemView.setHolder(recyclerView, this);
        }

        @Override
        public View getFocusTarget()
        {
            return itemView;
        }
    }

    /**
     * Same wiring as IconViewHolder for a portrait tile.
     */
    public class PortraitViewHolder extends RecyclerView.ViewHolder implements Focusable
    {
        public HomePortraitItem itemView;

        public PortraitViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = (HomePortraitItem) itemView.findViewById(R.id.item);
            this.itemView.setOnFocusChangeListener(ScrollerHome.this);
            this.itemView.setHolder(recyclerView, this);
        }

        @Override
        public View getFocusTarget()
        {
            return itemView;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Left and right key presses go through the list's focusSearch, which consults
        // onInterceptFocusSearch first; when a view is found the key is consumed, otherwise the
        // event goes on to super and so to the enclosing layout.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            View view = recyclerView.focusSearch(findFocus(), View.FOCUS_LEFT);
            if(view != null)
            {
                view.requestFocus();
                return true;
            }
        }
        else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            View view = recyclerView.focusSearch(findFocus(), View.FOCUS_RIGHT);
            if(view != null)
            {
                view.requestFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(hasFocus)
        {
            if(v instanceof HomeItemView)
            {
                focusedIndex = recyclerView.getChildAdapterPosition(((HomeItemView) v).viewHolder.itemView);
            }
            // bringToFront makes the tile draw after its siblings so the 1.05 scale overlaps
            // neighbours rather than being covered; forceLayout marks this view for the next
            // layout pass.
            v.bringToFront();
            forceLayout();
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
            animator.scaleX(1.05f);
            animator.scaleY(1.05f);
            animator.start();
        }
        else
        {
            // Losing focus animates the tile back to normal size.
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
            animator.scaleX(1f);
            animator.scaleY(1f);
            animator.start();
        }
    }

    @Override
    public void onClick(View v)
    {

    }

    public final void submitHomeList()
    {
        // Publishes only when home data is new and recent has returned, so whichever of the two
        // arrives last fills the list.
        if(!homeStruct.isNew())
        {
            return;
        }
        if(!recentStruct.isReturned())
        {
            return;
        }
        ((HomeAdapter) recyclerView.getAdapter()).submitList(homeStruct.getHomeList());
        // Posted so it runs after the layout caused by notifyDataSetChanged, when children exist;
        // it takes focus only if nothing in the list holds it.
        recyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(recyclerView.getChildCount() > 0 && recyclerView.findFocus() == null)
                {
                    recyclerView.getChildAt(0).requestFocus();
                }
            }
        });
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Listeners are added before any lazy request so its result is not missed; submitHomeList
        // then covers data already in the cache.
        homeStruct.addOnResultListener(resultListener);
        recentStruct.addOnResultListener(resultListener);
        logoutStruct.addOnResultListener(resultListener);
        if(recentStruct.isLazy())
        {
            recentStruct.request();
        }
        if(homeStruct.isLazy())
        {
            homeStruct.request();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.galsania.edu.art.countdown_tick");
        filter.addAction("tv.galsania.edu.art.countdown_finish");
        try
        {
            // Exceptions are printed and swallowed so attaching the view doesn't fail because of
            // the list.
            submitHomeList();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Removing the listeners stops the cached structs from calling back into, and keeping a
        // reference to, a detached view.
        homeStruct.removeOnResultListener(resultListener);
        recentStruct.removeOnResultListener(resultListener);
        logoutStruct.removeOnResultListener(resultListener);
        super.onDetachedFromWindow();
    }

    /**
     * Lets focus code reach the inner item view of any holder from this adapter without knowing
     * its type.
     */
    public interface Focusable
    {
        View getFocusTarget();
    }
}
