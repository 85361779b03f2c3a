/*
 * Shows the user's orders in a paged list and lets an order whose status code is 1 or 2 be paid
 * from its row. The adapter builds one OrderItemView per order and a bare View for filler
 * positions of view type -1, binding text, price and picture from the orders struct. A click on a
 * payable row goes through payForItem, which hands a PayInfo to the PayManager singleton and
 * remembers the row in selectedIndex. The manager is registered in onCreate, given activity
 * results in onActivityResult and released in onDestroy. A successful payment re-requests the
 * first page, and a failed one shows its message as a toast.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import app.analytics2.AnalyticsEvents;
import app.dialog.LoadingDialog;
import app.home.widget.OrderItemView;
import app.pay.PayManager;
import app.support.ImageLoader;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructOrder;
import tv.galsania.edu.art.widget.PageRecyclerView;

public class OrderListFragment extends PageListFragment {
    /**
     * Single data source for the page: getData() returns it, and both the adapter and payForItem
     * read rows from it by position.
     */
    public StructOrder orders = new StructOrder();

    @Inject
    public WindowManager windowManager;

    /**
     * Position of the row last sent to payment. It is set in payForItem and read back in
     * onPaySuccess.
     */
    public int selectedIndex;

    public PayManager paymentManager = PayManager.getInstance();

    /**
     * One holder class serves both real order rows and filler views; onClick ignores fillers.
     */
    public class OrderViewHolder extends PageRecyclerView.PageViewHolder
            implements View.OnClickListener {
        public ImageView imageView;

        public TextView titleView;

        public TextView orderNumView;

        public TextView timeView;

        public TextView statusView;

        public TextView priceView;

        public ImageView payIconView;

        public View topView;

        public View bottomView;

        public OrderViewHolder(PageRecyclerView v, View itemView) {
            super(v, itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            orderNumView = (TextView) itemView.findViewById(R.id.order_num);
            timeView = (TextView) itemView.findViewById(R.id.order_time);
            statusView = (TextView) itemView.findViewById(R.id.state);
            priceView = (TextView) itemView.findViewById(R.id.price);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            payIconView = (ImageView) itemView.findViewById(R.id.pay);
            topView = itemView.findViewById(R.id.top);
            bottomView = itemView.findViewById(R.id.bottom);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes orders directly, so list positions and struct items must
            // stay aligned.
            int position = getLayoutPosition();
            // view type -1 marks a filler item
            if (adapter.getItemViewType(position) == -1) {
                return;
            }

            StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) orders.getItem(position);
            // Integer.valueOf throws NumberFormatException if the status code is not a decimal
            // integer.
            int status = Integer.valueOf(item.order_statuscode);
            // orders with status 1 or 2 can still be paid
            if (status == 1 || status == 2) {
                payForItem(position);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            super.onFocusChange(v, hasFocus);
            // The top and bottom parts of the row are marked selected while it has focus and
            // cleared when focus leaves.
            topView.setSelected(hasFocus);
            bottomView.setSelected(hasFocus);
        }
    }

    public class OrderAdapter extends PageRecyclerView.PageAdapter {
        public OrderAdapter(PageRecyclerView v) {
            super(v);
        }

        @Override
        public PageRecyclerView.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View goodsItem;
            // Fillers get a bare View with the same layout params as a real row, so they take its
            // width but show no content.
            if (viewType == -1) {
                goodsItem = new View(getActivity());
            } else {
                goodsItem = new OrderItemView(getActivity());
            }

            // The width is the display width minus gap_huge on each side, so a 1920-pixel display
            // with a 60-pixel gap gives 1800 pixels; the height wraps the content.
            goodsItem.setLayoutParams(new ViewGroup.LayoutParams(
                    windowManager.getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.gap_huge) * 2, 
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
            return new OrderViewHolder(pageView, goodsItem);
        }

        @Override
        public void onBindViewHolder(PageRecyclerView.PageViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Fillers have no order behind them, so binding stops before orders.getItem is called.
            if (type == -1) {
                return;
            }

            StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) orders.getItem(position);
            OrderViewHolder h = (OrderViewHolder) holder;
            
            // Each label comes from a string resource with the value appended, such as the
            // order-number label followed by order_id.
            h.orderNumView.setText(getString(R.string.order_num) + item.order_id);
            h.timeView.setText(getString(R.string.order_time) + item.order_creatime);
            h.titleView.setText(item.tvname);
            h.statusView.setText(item.order_status);
            int status = Integer.valueOf(item.order_statuscode);
            // INVISIBLE rather than GONE keeps the icon's space, so payable and other rows lay out
            // alike.
            h.payIconView.setVisibility((status == 1 || status == 2) ? View.VISIBLE : View.INVISIBLE);
            h.priceView.setText(item.order_price + getString(R.string.order_price_unit));

            ImageLoader.displayUrlSized(getActivity(), h.imageView, item.picture, R.dimen.order_image_width, R.dimen.order_image_height);
        }

        @Override
        public int getDataCount() {
            // The item count is delegated to the fragment's getTotalCount().
            return getTotalCount();
        }
    }

    @Override
    public StructBase getData() {
        return orders;
    }

    @Override
    public String getCountText(int count) {
        return getString(R.string.list_order, count);
    }

    @Override
    public void initList() {
        pageView.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(getActivity(), 1, 3, 0));
        adapter = new OrderAdapter(pageView);
        pageView.setAdapter(adapter);
    }

    /**
     * The status check is repeated because the method is public and can be reached without
     * onClick's guard. For example, an item with status code "2" and price "12.5" is paid as
     * PayInfo(1, id, name, desc, 12.5) and logged to analytics as 1250.
     */
    public final void payForItem(int position) {

        StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) orders.getItem(position);
        int status = Integer.valueOf(item.order_statuscode);
        if (status == 1 || status == 2) {
            PayManager.PayInfo payinfo = new PayManager.PayInfo(1, item.order_id, item.tvname, item.goods_desc, Double.valueOf(item.order_price));
            paymentManager.pay(payinfo);

            // Set after pay() is called, so onPaySuccess reads this row back with
            // orders.getItem(selectedIndex).
            selectedIndex = position;

            AnalyticsEvents.onPrepareToBuy(getActivity(), item.tvid, item.tvname, AnalyticsEvents.BuySource.FromOrder,
                    (int) (Double.valueOf(item.order_price) * 100));
        }
    }

    @Override
    public void onEmpty() {
        loadingView.showEmptyMessage(R.string.error_no_order, true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and released in onDestroy, so the listener lives as long as the
        // fragment rather than its view.
        paymentManager.register(this, paymentListener);

        LoadingDialog progressDialog = new LoadingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_message, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is passed to the payment manager after the superclass has seen it.
        paymentManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy(), mirroring the register() call in onCreate.
        paymentManager.release();

        super.onDestroy();
    }

    public PayManager.OnPayListener paymentListener = new PayManager.OnPayListener() {
        @Override
        public void onPaySuccess(PayManager.PayInfo info) {
            StructOrder.StructBean.OrderBean order = (StructOrder.StructBean.OrderBean) orders.getItem(selectedIndex);

            // requestFirst() is called on the orders struct, so the list is requested again from
            // its first page after a payment.
            orders.requestFirst();
        }

        @Override
        public void onPayFail(String msg) {
            // The manager's failure message is shown unchanged in a short toast.
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    };
}
