/*
 * Builds one clickable, focusable tile of the home grid inside a RecyclerView. The constructor
 * inflates the layout that getLayoutId() names and looks up optional child views, so every setter
 * checks for null, since a subclass layout may leave any of them out. Callers fill the tile
 * through the setters for type, target, text, image, badges and colour. A click then opens a
 * course screen or a live player, depending on type. focusSearch overrides D-pad movement using
 * the adapter's item types, and it needs setHolder() to have been called first.
 */
package app.home.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.HistoryDao;
import app.db.HistoryInfo;
import app.support.ImageLoader;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.player.LivePlayerActivity;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.widget.ScrollerHome;

public class HomeItemView extends ShadowRelativeLayout implements View.OnClickListener {

    /**
     * Set through setHolder(); focusSearch dereferences it without a null check.
     */
    public RecyclerView recyclerView;
    public RecyclerView.ViewHolder viewHolder;

    /**
     * Passed to the launched screen as "id" for type 0 or as "url" for type 1.
     */
    public String target;
    public int type;
    public String title;

    /**
     * Set only by setImage(String); it is stored in the history record when a type 0 tile is
     * clicked.
     */
    public String imageUrl;

    public TextView promotionText;
    public TextView leftText;
    public TextView midText;
    public TextView rightText;
    public ImageView imageView;
    public View bar;
    public View background;

    public HomeItemView(Context context) {
        this(context, null);
    }

    public HomeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getLayoutId() is called from the constructor, so the override in a subclass picks the
        // inflated layout.
        View view = inflate(context, getLayoutId(), this);
        imageView = (ImageView) view.findViewById(R.id.image);
        promotionText = (TextView) view.findViewById(R.id.promotion);
        leftText = (TextView) view.findViewById(R.id.left);
        rightText = (TextView) view.findViewById(R.id.right);
        midText = (TextView) view.findViewById(R.id.mid);
        bar = view.findViewById(R.id.bar);
        background = view.findViewById(R.id.bg);
        if (bar != null) {
            // The bar stays hidden until an image is set or showBar(true) is called.
            bar.setVisibility(INVISIBLE);
        }
        setOnClickListener(this);
    }

    public void hidePromotion() {
        if (promotionText != null) {
            // INVISIBLE keeps the badge's space in the layout, unlike the GONE used by
            // setDiscount.
            promotionText.setVisibility(INVISIBLE);
        }
    }

    public void setHolder(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        this.recyclerView = recyclerView;
        this.viewHolder = holder;
    }

    public void setTarget(String target, String title) {
        this.target = target;
        this.title = title;
    }

    public void showNewestBadge() {
        if (promotionText != null) {
            promotionText.setText(R.string.item_newest);
            promotionText.setBackgroundResource(R.drawable.ic_promotion_red);
            promotionText.setVisibility(VISIBLE);
        }
    }

    public void showSubscribeBadge() {
        if (promotionText != null) {
            promotionText.setText(R.string.item_subscribe);
            promotionText.setBackgroundResource(R.drawable.ic_promotion_red);
            promotionText.setVisibility(VISIBLE);
        }
    }

    // Moves focus across the home grid according to the item types around the focused one
    @Override
    public View focusSearch(View focused, int direction) {
        // If focus is not on a HomeItemView, the lookup treats position 0 as the source.
        int position = 0;
        if (focused instanceof HomeItemView) {
            position = recyclerView.getChildAdapterPosition(((HomeItemView) focused).viewHolder.itemView);
        }
        // A position of -1, for a view not bound in the adapter, passes this check too.
        if (position < recyclerView.getAdapter().getItemCount()) {
            int viewType = recyclerView.getAdapter().getItemViewType(position);
            // The view type is used as an ordinal of ItemType, so the adapter's view types must
            // lie inside that enum's range or this throws.
            StructHome.ItemType type = StructHome.ItemType.values()[viewType];
            if (type == StructHome.ItemType.ItemIcon) {
                if (direction == View.FOCUS_RIGHT) {
                    // From an icon item, RIGHT goes to the focus target of the Focusable returned
                    // by recyclerView.findViewHolderForAdapterPosition(4). A null result falls through to the default search.
                    ScrollerHome.Focusable focusable = (ScrollerHome.Focusable) recyclerView.findViewHolderForAdapterPosition(4);
                    // Each holder looked up here must implement ScrollerHome.Focusable, or the
                    // cast throws.
                    if (focusable != null) {
                        return focusable.getFocusTarget();
                    }
                }
            } else if (type == StructHome.ItemType.ItemPortrait) {
                if (direction == View.FOCUS_RIGHT) {
                    // From a portrait item, RIGHT goes to the next position, but only while that
                    // position is below the adapter's getItemCount().
                    position += 1;
                    if (position < recyclerView.getAdapter().getItemCount()) {
                        ScrollerHome.Focusable focusable = (ScrollerHome.Focusable) recyclerView.findViewHolderForAdapterPosition(position);
                        if (focusable != null) {
                            return focusable.getFocusTarget();
                        }
                    }
                } else if (direction == FOCUS_LEFT) {
                    // LEFT depends on the previous item. An icon sends focus to item 0, a landscape
                    // item to the item at position - 2.
                    int preType = recyclerView.getAdapter().getItemViewType(position - 1);
                    // For a portrait item whose previous item is neither icon nor landscape, LEFT
                    // falls through to the default search.
                    StructHome.ItemType preItemType = StructHome.ItemType.values()[preType];
                    if (preItemType == StructHome.ItemType.ItemIcon) {
                        ScrollerHome.Focusable focusable = (ScrollerHome.Focusable) recyclerView.findViewHolderForAdapterPosition(0);
                        if (focusable != null) {
                            return focusable.getFocusTarget();
                        }
                    } else if (preItemType == StructHome.ItemType.ItemLandscape) {
                        ScrollerHome.Focusable focusable = (ScrollerHome.Focusable) recyclerView.findViewHolderForAdapterPosition(position - 2);
                        if (focusable != null) {
                            return focusable.getFocusTarget();
                        }
                    }
                }
            } else if (type == StructHome.ItemType.ItemLandscape) {
                if (direction == FOCUS_LEFT) {
                    // From a landscape item, LEFT goes to item 0 only when the previous item is an
                    // icon.
                    int preType = recyclerView.getAdapter().getItemViewType(position - 1);
                    StructHome.ItemType preItemType = StructHome.ItemType.values()[preType];
                    if (preItemType == StructHome.ItemType.ItemIcon) {
                        ScrollerHome.Focusable focusable = (ScrollerHome.Focusable) recyclerView.findViewHolderForAdapterPosition(0);
                        if (focusable != null) {
                            return focusable.getFocusTarget();
                        }
                    }
                }
            }
        }
        // Any direction or type not handled above uses the normal focus search.
        return super.focusSearch(focused, direction);
    }

    public int getLayoutId() {
        return R.layout.item_home;
    }

    @Override
    public void onClick(View v) {
        // Type 0 saves a history record before opening CourseActivity. Type 1 opens
        // LivePlayerActivity with target as its url. Any other type ignores the click.
        switch (type) {
            case 0:
                HistoryInfo historyInfo = new HistoryInfo(target, title, imageUrl);
                HistoryDao.getInstance(getContext()).insertOneInfo(historyInfo);
                Intent courseIntent = new Intent(getContext(), CourseActivity.class);
                courseIntent.putExtra("id", target);
                courseIntent.putExtra("title", title);
                getContext().startActivity(courseIntent);
                break;
            case 1:
                Intent livePlayer = new Intent(getContext(), LivePlayerActivity.class);
                livePlayer.putExtra("url", target);
                livePlayer.putExtra("title", title);
                getContext().startActivity(livePlayer);
                break;
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (midText != null) {
            // Mirrors focus into midText's selected state, so state-based styling of that text
            // follows the tile's focus.
            midText.setSelected(gainFocus);
        }
    }

    public void setColor(int color) {
        if (background != null) {
            // Forces full alpha. Example: 0x3366CC becomes 0xFF3366CC, and an alpha already in the
            // colour is overridden.
            background.setBackgroundColor(0xFF000000 | color);
        }
    }

    public void setDiscount(int discount) {
        // Example: a discount of 8 shows the badge and 10 or more hides it; the badge gets two
        // lines, the formatted discount and a smaller limited-time line.
        if (discount < 10) {
            String discountString = getResources().getString(R.string.item_discount, discount);
            String limitedTimeString = getResources().getString(R.string.item_limited_time);
            SpannableString timeText = new SpannableString(limitedTimeString);
            // The size span covers the whole limited-time string, so only that second line is
            // drawn at text_min size.
            timeText.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_min)), 0, limitedTimeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (promotionText != null) {
                promotionText.setText(discountString);
                promotionText.append("\n");
                promotionText.append(timeText);
                promotionText.setVisibility(VISIBLE);
                promotionText.setBackgroundResource(R.drawable.ic_promotion_green);
            }
        } else {
            if (promotionText != null) {
                promotionText.setVisibility(GONE);
            }
        }
    }

    /**
     * Loads a local resource at once, while setImage(String) below only stores the URL and leaves
     * loading to subclasses.
     */
    public void setImage(int resId) {
        if (imageView != null) {
            ImageLoader.newBuilder(getContext()).fromResource(resId).into(imageView);
        }
        if (bar != null) {
            bar.setVisibility(VISIBLE);
        }
    }

    public void setImage(String url) {
        this.imageUrl = url;

        if (bar != null) {
            bar.setVisibility(VISIBLE);
        }
    }

    public void setLeftText(CharSequence title) {
        if (leftText != null) {
            leftText.setVisibility(VISIBLE);
            leftText.setText(title);
        }
    }

    public void setMidText(CharSequence title) {
        if (midText != null) {
            midText.setVisibility(VISIBLE);
            midText.setText(title);

            if (leftText != null) {
                // Left and right texts become INVISIBLE rather than GONE, keeping their space. A
                // later setLeftText or setRightText makes them visible again, so call order
                // matters.
                leftText.setVisibility(INVISIBLE);
            }

            if (rightText != null) {
                rightText.setVisibility(INVISIBLE);
            }
        }
    }

    public void setRightText(CharSequence text) {
        if (rightText != null) {
            rightText.setVisibility(VISIBLE);
            rightText.setText(text);
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void showBar(boolean show) {
        if (bar != null) {
            bar.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }
}
