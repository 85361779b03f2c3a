/*
 * Shows the detail screen for one course and lets the user play, buy, favourite or browse it.
 * reload reads the course id from the intent and builds three requests: course details,
 * add-favourite and delete-favourite. All three report to the shared resultListener, which tells
 * them apart by reference. refreshView either shows a loading state and fires the course request,
 * or fills the views once data is present. Clicks are routed through onClick; free purchases go
 * through a StructBuy request and paid ones through PayManager. The login and player screens
 * report back through onActivityResult with request codes 1 and 10.
 */
package tv.galsania.edu.art.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.TrackedFragmentActivity;
import app.analytics2.AnalyticsEvents;
import app.dialog.DownloadDialog;
import app.dialog.IntroDialog;
import app.dialog.LoadingDialog;
import app.dialog.PartListDialog;
import app.home.widget.RelativeItemView;
import app.list.RequestStruct;
import app.support.ImageLoader;

import app.pay.PayManager;

import java.text.DecimalFormat;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.player.CoursePlayerActivityNew;
import tv.galsania.edu.art.struct.impl.StructAddFavourite;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructDelFavourite;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.widget.LoadingView;

@ContentView(R.layout.activity_course)
public class CourseActivity extends TrackedFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {
    @InjectView(R.id.bg)
    public View background;
    @InjectView(R.id.title)
    public TextView title;
    @InjectView(R.id.download)
    public TextView download;
    @InjectView(R.id.play)
    public ImageView play;
    @InjectView(R.id.image)
    public ImageView image;
    @InjectView(R.id.buy)
    public ImageView buy;
    @InjectView(R.id.select_parts)
    public ImageView selectParts;
    @InjectView(R.id.favourite)
    public ImageView favourite;
    @InjectView(R.id.teacher)
    public TextView teacher;
    @InjectView(R.id.parts)
    public TextView parts;
    @InjectView(R.id.price)
    public TextView price;
    @InjectView(R.id.discount)
    public TextView discount;
    @InjectView(R.id.counts)
    public TextView countsView;
    @InjectView(R.id.label_counts)
    public TextView labelCounts;
    @InjectView(R.id.suitable)
    public TextView suitable;
    @InjectView(R.id.intro)
    public TextView intro;
    @InjectView(R.id.intro_area)
    public ScrollView introArea;
    @InjectView(R.id.online_time)
    public TextView onlineTime;
    @InjectView(R.id.online_area)
    public View onlineArea;
    @InjectView(R.id.relative)
    public RecyclerView relative;

    @InjectView(R.id.loading)
    public LoadingView loadingView;
    @InjectView(R.id.content)
    public View content;

    /**
     * Singleton pay manager, registered in onCreateEvent and released in onDestroyEvent.
     */
    public PayManager payManager = PayManager.getInstance();

    /**
     * A successful payment re-requests the course so that has_pay comes from the server; a failure
     * only toasts the text it is given.
     */
    public PayManager.OnPayListener payListener = new PayManager.OnPayListener() {
        @Override
        public void onPaySuccess(PayManager.PayInfo payInfo) {
            course.request();
        }

        @Override
        public void onPayFail(String checkResult) {
            Toast.makeText(getApplicationContext(), checkResult, Toast.LENGTH_SHORT).show();
        }
    };

    public RelativeAdapter adapter;

    /**
     * courseId and the three request fields below are replaced on every reload.
     */
    public String courseId;

    public StructCourse course;
    public StructAddFavourite addFavourite;
    public StructDelFavourite delFavourite;


    /**
     * Runs on the RoboGuice create event. The listeners and adapter are set up before reload,
     * because reload's refreshView may request data or notify the adapter at once.
     */
    private void onCreateEvent(@Observes OnCreateEvent event) {

        background.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackground());

        LoadingDialog loadingDialog = new LoadingDialog();

        buy.setOnClickListener(this);
        selectParts.setOnClickListener(this);
        favourite.setOnClickListener(this);
        play.setOnClickListener(this);
        introArea.setOnClickListener(this);

        // The download view reacts to gaining focus rather than to clicks; see onFocusChange.
        download.setOnFocusChangeListener(this);

        relative.setHasFixedSize(true);
        relative.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RelativeAdapter();
        relative.setAdapter(adapter);

        play.requestFocus();

        // Must pair with payManager.release in onDestroyEvent.
        payManager.register(this, payListener);

        reload();
    }


    /**
     * Detaches the shared listener from every live request so that late results do not update a
     * destroyed activity.
     */
    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        if (course != null) {
            course.removeOnResultListener(resultListener);
        }
        if (addFavourite != null) {
            addFavourite.removeOnResultListener(resultListener);
        }
        if (delFavourite != null) {
            delFavourite.removeOnResultListener(resultListener);
        }
        payManager.release();
    }

    /**
     * Course results always go to refreshView, whatever the result code. Favourite results update
     * the icon and the local has_collected flag, so the next toggleFavourite picks the opposite
     * request. StructBuy requests are created per purchase, so they are matched by type.
     */
    public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct struct, RequestStruct.ResultCode result, String message) {
            if (struct == course) {
                refreshView(message);
            } else if (struct == addFavourite) {
                int id;
                if (result == RequestStruct.ResultCode.Success) {
                    id = R.string.detail_add_favourite_success;
                    favourite.setImageResource(R.drawable.ic_course_favourite_del);
                    course.mBean.data.info.has_collected = true;
                } else {
                    id = R.string.detail_add_favourite_failure;
                }
                Toast.makeText(CourseActivity.this, id, Toast.LENGTH_SHORT).show();
            } else if (struct == delFavourite) {
                int id;
                if (result == RequestStruct.ResultCode.Success) {
                    id = R.string.detail_del_favourite_success;
                    favourite.setImageResource(R.drawable.ic_course_favourite);
                    course.mBean.data.info.has_collected = false;
                } else {
                    id = R.string.detail_del_favourite_failure;
                }
                Toast.makeText(CourseActivity.this, id, Toast.LENGTH_SHORT).show();
            } else if (struct instanceof StructBuy) {
                // Each StructBuy is used once, so the listener removes itself before acting.
                struct.removeOnResultListener(this);
                if (result == RequestStruct.ResultCode.Success) {
                    markPaid(AnalyticsEvents.PayType.ByZero);
                }
            }
        }

    };


    /**
     * Needs a loaded course, since it reads course.mBean. It returns quietly when login is needed,
     * and it ignores repeat clicks while the chosen request is still fetching.
     */
    public final void toggleFavourite() {
        if (!checkLogin()) return;
        if (course.mBean.data.info.has_collected) {
            if (!delFavourite.isFetching()) {
                delFavourite.request();

                //report

                StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
                AnalyticsEvents.onDelFavouriteCourse(this, info.tvid, info.name);
            }
        } else {
            if (!addFavourite.isFetching()) {
                addFavourite.request();

                //report
                StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
                AnalyticsEvents.onAddFavouriteCourse(this, info.tvid, info.name);
            }
        }
    }

    /**
     * Only updates the local flag and redraws; with has_pay 1, refreshView hides the buy button.
     */
    public final void markPaid(AnalyticsEvents.PayType payType) {
        course.mBean.data.info.has_pay = 1;
        refreshView(null);
    }

    /**
     * Has three outcomes. A lazy course shows the loader and starts the request, a course with
     * data fills the views, and any other state leaves the screen unchanged.
     */
    public final void refreshView(String message) {
        if (course.isLazy()) {
            content.setVisibility(View.INVISIBLE);
            loadingView.showLoadingState();

            course.request();
        } else if (course.isNew()) {
            content.setVisibility(View.VISIBLE);
            loadingView.hideStatus();

            ImageLoader.displayUrl(CourseActivity.this, image, course.mBean.data.info.picture);
            teacher.setText(course.mBean.data.info.teacher_name);
            // total_episode arrives as a string and must be numeric, or parseInt throws. For
            // example, with update 8 and total 12, the "updating" suffix is appended.
            int total = Integer.parseInt(course.mBean.data.info.total_episode);
            int update = course.mBean.data.info.update_episode;
            parts.setText(getString(R.string.course_parts_updated, update, total));
            if (total > update)
                parts.append(getString(R.string.course_updating));
            // course_type 2 is shown as a subscription, with a different buy icon and count label,
            // a visible online time, and num_pay as the count instead of watchers.
            buy.setImageResource(course.mBean.data.info.course_type == 2 ? R.drawable.ic_course_subscribe : R.drawable.ic_course_buy);
            favourite.setImageResource(course.mBean.data.info.has_collected ? R.drawable.ic_course_favourite_del : R.drawable.ic_course_favourite);
            labelCounts.setText(course.mBean.data.info.course_type == 2 ? R.string.course_subscribe_num : R.string.course_num);
            onlineArea.setVisibility(course.mBean.data.info.course_type == 2 ? View.VISIBLE : View.GONE);
            if (course.mBean.data.info.course_type == 2) {
                StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
                onlineTime.setText(info.online_time);
            }

            countsView.setText(""
                    + (course.mBean.data.info.course_type == 2 ? course.mBean.data.info.num_pay :
                    course.mBean.data.info.watchers) +
                    getString(R.string.course_count_unit));
            intro.setText(course.mBean.data.info.introduction);
            suitable.setText(course.mBean.data.info.for_crowd);

            // whether existing pay
            if (course.mBean.data.info.has_pay == 1) {
                buy.setVisibility(View.GONE);
            } else {
                buy.setVisibility(View.VISIBLE);
            }
            // price and discount are numeric strings; discount is a percentage, where 100 means
            // full price.
            String priceText = course.mBean.data.info.price;
            double priceValue = Double.valueOf(priceText);
            double discountPercent = Double.valueOf(course.mBean.data.info.discount);

            // At full price, one orange price is shown and the discount badge is hidden; INVISIBLE
            // keeps its layout space.
            if (discountPercent == 100) {

                SpannableString origin = new SpannableString("¥" + priceText + getString(R.string.course_price_unit));
                origin.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, origin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                price.setText(origin);

                discount.setVisibility(View.INVISIBLE);
            } else {
                // For a discounted course, the original price is struck through in small grey text
                // and the reduced price is appended in orange. For example, price "50" with
                // discount "80" gives 50 × 0.8 = 40, shown as "¥40".
                SpannableString origin = new SpannableString("¥" + priceText + getString(R.string.course_price_unit));
                origin.setSpan(new StrikethroughSpan(), 0, origin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                origin.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), 0, origin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                origin.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_tiny)), 0, origin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                price.setText(origin);

                // "#.##" keeps at most two decimals and drops trailing zeros; for example, 33.333
                // becomes "33.33" and 40.0 becomes "40".
                DecimalFormat df = new DecimalFormat("#.##");
                SpannableString cur = new SpannableString("¥" + df.format(priceValue * (discountPercent / 100)) + getString(R.string.course_price_unit));
                cur.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, cur.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                price.append(" ");
                price.append(cur);

                // The badge value is the percent divided by 10 and truncated; for example, 85
                // gives 8.
                discount.setText(getString(R.string.course_discount, (int) (discountPercent / 10)));
                discount.setVisibility(View.VISIBLE);
            }

            // The adapter reads course.mBean directly, so it has to be notified once data arrives.
            adapter.notifyDataSetChanged();

            play.requestFocus();
        }
    }


    /**
     * The amount is price × discount / 100; for example, "120" at "50" gives 60. A zero amount is
     * claimed through a StructBuy request, and any other amount goes to PayManager.
     */
    public final void purchase() {
        double amt = Double.valueOf(course.mBean.data.info.price) * Double.valueOf(course.mBean.data.info.discount) / 100;
        if (amt == 0) {
            StructBuy buyRequest = new StructBuy(0, course.mBean.data.info.tvid, false);
            buyRequest.request();
            buyRequest.addOnResultListener(resultListener);
        } else {
            payManager.pay(new PayManager.PayInfo(0, course.mBean.data.info.tvid, course.mBean.data.info.name, course.mBean.data.info.introduction, amt));
        }
        //report
        AnalyticsEvents.onPrepareToBuy(this, course.mBean.data.info.tvid, course.mBean.data.info.name, AnalyticsEvents.BuySource.FromDetail, (int) (amt * 100));
    }

    /**
     * When login is needed, it opens LoginActivity with request code 1 and returns false, so
     * callers must stop. onActivityResult re-requests the course after a successful login.
     */
    public final boolean checkLogin() {

        boolean notLogin = new StructLogin().needLogin();
        if (notLogin) {
            startActivityForResult(new Intent(CourseActivity.this, LoginActivity.class), 1);
        }
        return !notLogin;
    }

    /**
     * Called from onCreateEvent and from onNewIntent after setIntent, so it always reads the
     * latest intent. Old requests are detached first, so their results can no longer reach
     * resultListener.
     */
    public final void reload() {
        if (course != null) {
            course.removeOnResultListener(resultListener);
        }
        if (addFavourite != null) {
            addFavourite.removeOnResultListener(resultListener);
        }
        if (delFavourite != null) {
            delFavourite.removeOnResultListener(resultListener);
        }

        courseId = getIntent().getStringExtra("id");
        String titleStr = getIntent().getStringExtra("title");

        course = new StructCourse(courseId);
        addFavourite = new StructAddFavourite(courseId);
        delFavourite = new StructDelFavourite(courseId);

        course.addOnResultListener(resultListener);
        addFavourite.addOnResultListener(resultListener);
        delFavourite.addOnResultListener(resultListener);

        title.setText(titleStr);

        refreshView(null);
    }

    /**
     * The click is reported whether or not the login check passed.
     */
    public final void onBuyClicked() {
        //whetern login
        if (checkLogin())
            purchase();


        //report
        StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
        AnalyticsEvents.onClickBuy(this, info.tvid, info.name);
    }


    /**
     * Every result is forwarded to payManager first. Code 10 comes from the player and code 1 from
     * login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        payManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (data != null) {
                StructCourse c = (StructCourse) data.getSerializableExtra("data");
                // Player results are merged only into a course that already has data: the paid
                // state, the last watch position and each video's progress.
                if (c != null && course != null && course.isNew()) {
                    StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
                    StructCourse.StructBean.DataBean newData = c.mBean.data;
                    info.has_pay = newData.info.has_pay;
                    info.last_watch_info.timesec = newData.info.last_watch_info.timesec;
                    info.last_watch_info.vid = newData.info.last_watch_info.vid;

                    // Walks the returned list and writes the current list at the same positions,
                    // so it relies on both lists having matching order and at least this length.
                    int len = newData.video_list.size();
                    for (int i = 0; i < len; ++i) {
                        course.mBean.data.video_list.get(i).learn_progress = newData.video_list.get(i).learn_progress;
                    }

                    refreshView(null);
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A successful login refetches the course so that user-specific fields such as
                // has_pay and has_collected refresh.
                course.request();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Play shows a toast only for a loaded course with no videos; otherwise it reuses the
        // part-selection path, which returns early while the course is still loading.
        if (v == play) {
            if (course.isNew() && course.mBean.data.video_list.size() == 0) {
                Toast.makeText(this, R.string.course_empty_video, Toast.LENGTH_SHORT).show();
            } else {
                onClick(selectParts);
            }
        } else if (v == buy) {
            onBuyClicked();
        } else if (v == selectParts) {
            if (!course.isNew() || course.mBean.data.video_list.size() == 0) return;
            Bundle bundle = new Bundle();
            bundle.putSerializable("course", course);
            PartListDialog dialog = new PartListDialog(this, course);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any out-of-range selection ends the handler without playing.
                    int index = ((PartListDialog) dialog).getSelectedIndex();
                    if (index < 0 || index >= course.mBean.data.video_list.size()) return;


                    StructCourse.StructBean.DataBean.VideoBean video =
                            course.mBean.data.video_list.get(index);

                    // A video that is unpaid and not free, or that needs login, first requires
                    // login. After login, an unpaid, non-free video opens purchase unless is_test
                    // is set; a free video that needs login just plays.
                    if ((course.mBean.data.info.has_pay == 0 && video.if_free == 0) || video.need_login == 1) {
                        if (!checkLogin()) return;
                        if (!course.mBean.data.info.is_test && course.mBean.data.info.has_pay == 0 && video.if_free == 0) {
                            purchase();
                            return;
                        }
                    }

                    Intent intent = new Intent(CourseActivity.this, CoursePlayerActivityNew.class);
                    intent.putExtra("index", index);
                    intent.putExtra("data", course);
                    // The seek time is in milliseconds and resumes 10 s before the saved progress.
                    // For example, progress 125 with duration 600 gives 115000, progress 5 gives
                    // 0, and progress 599 with duration 600 is near the end, so playback restarts
                    // at 0.
                    intent.putExtra("seek", video.learn_progress + 1 < video.duration ? Math.max(0, video.learn_progress - 10) * 1000 : 0);
                    // Request code 10 matches the merge branch in onActivityResult.
                    startActivityForResult(intent, 10);

                    StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
                    AnalyticsEvents.onStartPlayCourse(CourseActivity.this, info.tvid, info.name, video.video_id, video.name, index);
                }
            });
            dialog.show();
        } else if (v == favourite) {
            toggleFavourite();
        } else if (v == introArea) {
            IntroDialog dialog = new IntroDialog(this, course.mBean.data.info.name, course.mBean.data.info.introduction);
            dialog.show();
        }
    }


    /**
     * The check is posted so that the dialog opens only if download still holds focus after
     * pending events run, not when focus merely passes over it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == download) {
            if (hasFocus) {
                download.post(new Runnable() {
                    @Override
                    public void run() {
                        if (download.hasFocus()) {
                            new DownloadDialog(CourseActivity.this).show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before reload, which reads getIntent.
        setIntent(intent);
        reload();
    }

    /**
     * Pairs with onPageStart in onResume to time the page.
     */
    @Override
    public void onPause() {
        AnalyticsEvents.onPageEnd(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        AnalyticsEvents.onPageStart(this);
        super.onResume();
    }

    public class RelativeViewHolder extends RecyclerView.ViewHolder {

        public RelativeItemView cardView;

        public RelativeViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always builds a RelativeItemView.
            cardView = (RelativeItemView) itemView;
        }
    }

    public class RelativeAdapter extends RecyclerView.Adapter<RelativeViewHolder> {

        @Override
        public RelativeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RelativeViewHolder(new RelativeItemView(CourseActivity.this));
        }

        @Override
        public void onBindViewHolder(RelativeViewHolder holder, int position) {
            StructCourse.StructBean.DataBean.RelativeBean data =
                    course.mBean.data.relative.get(position);

            holder.cardView.setImage(data.picture);
            // picture_color is a hex string without a prefix; for example, "ff8800" parses to
            // 16746496.
            holder.cardView.setColor(Integer.parseInt(data.picture_color, 16));
            holder.cardView.setMidText(data.name);
            holder.cardView.setTarget(data.tvid, data.name);
        }

        @Override
        public int getItemCount() {
            if (course.isNew()) {
                return Math.min(3, course.mBean.data.relative.size());
            }
            return 0;
        }
    }
}
