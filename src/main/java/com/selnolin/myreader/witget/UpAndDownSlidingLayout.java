/*
 * Slides a content view over two panels by changing its layout margins, taking the children at
 * index 0, 1 and 2 as bottom panel, top panel and content. A view passed to setScrollEvent sends
 * its touches to onTouch. There, the first move past the touch slop fixes a direction mode, and
 * later moves set the content's topMargin or bottomMargin, clamped between minus the panel height
 * and 0. On release, half the panel height or the fling speed decides show or hide. AsyncTasks
 * then step the margin 30 px every 15 ms and update the shared topHidden, bottomHidden and
 * scrolling flags.
 */
package com.selnolin.myreader.witget;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * 上下滑动布局
 */

public class UpAndDownSlidingLayout extends RelativeLayout implements View.OnTouchListener {
    /**
     * 滑动模式
     */
    public static final int STATE_IDLE = 0;
    /**
     * Mode values chosen by updateScrollState on the first qualifying move of a gesture;
     * STATE_IDLE is set on each press.
     */
    public static final int STATE_SLIDE_TOP_DOWN = 4;
    public static final int STATE_SLIDE_TOP_UP = 2;
    public static final int STATE_SLIDE_BOTTOM_UP = 3;
    public static final int STATE_SLIDE_BOTTOM_DOWN = 1;
    /**
     * 滚动的相关
     */
    private int touchSlop;
    /**
     * Display size read once in the constructor; screenHeight becomes the content view's fixed
     * height in onLayout.
     */
    private int screenWidth;
    private int screenHeight;
    private float moveX;
    private float moveY;
    /**
     * Raw screen coordinates of the press; every move and release distance is measured from them.
     */
    private float downX;
    private float downY;
    /**
     * Raw y at release, stored by onTouch before the shouldOpen and shouldClose checks read it.
     */
    private float upY;
    /**
     * 滚动的状态
     */
    private boolean scrolling;
    // 下部面板是否完全隐藏
    private boolean bottomHidden;
    // 上部面板是否完全隐藏
    private boolean topHidden;
    /**
     * 内容布局
     */
    private View contentView;
    /**
     * Params shared by the touch handler and both slide tasks; each change moves the content only
     * once it is applied through setLayoutParams.
     */
    private RelativeLayout.LayoutParams contentParams;
    /**
     * 底部布局
     */
    private View bottomView;
    /**
     * Only the panel heights are read from these params; they bound how far the content margins
     * may go.
     */
    private MarginLayoutParams bottomParams;
    /**
     * 顶部布局
     */
    private View topView;
    private MarginLayoutParams topParams;

    /**
     * 上下滑按钮
     */
    private View touchedView;

    /**
     * 速度控制器
     */
    private VelocityTracker velocityTracker;
    /**
     * 滑动的速度
     */
    public static final int FLING_VELOCITY = 200;

    /**
     * Direction of the current drag; STATE_IDLE means none has been chosen since the last press.
     */
    private int mode;

    public UpAndDownSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        // Minimum movement in pixels before a drag counts as a scroll, scaled for the device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 获取滑动的速度。
     *
     * @return 滑动速度，以每秒钟移动了多少像素值为单位。
     */
    private int getScrollVelocity() {
        // Units of 1000 ms give pixels per second, and abs drops the sign, so an upward fling of
        // -350 returns 350, which beats FLING_VELOCITY. This needs a live tracker, so it must run
        // before releaseVelocityTracker in the same gesture.
        velocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) velocityTracker.getYVelocity();
        return Math.abs(velocity);
    }
    /**
     * 暂停当前线程。
     *
     * @param millis 指定当前线程睡眠多久，以毫秒为单位
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early and is reported to the crash service instead of
            // propagating.
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * 取消 touchedView 的按下和焦点状态。
     */
    private void clearTouchedView() {

        // touchedView stays null until setScrollEvent is called.
        if (touchedView != null) {
            touchedView.setPressed(false);

            touchedView.setFocusable(false);
            touchedView.setFocusableInTouchMode(false);
        }
    }

    /**
     * 上部面板是否完全隐藏。
     *
     * @return 上部面板完全隐藏时返回true,否则返回false。
     */
    public boolean isTopHidden() {
        return topHidden;
    }

    /**
     * 下部面板是否完全隐藏。
     *
     * @return 下部面板完全隐藏时返回true,否则返回false。
     */
    public boolean isBottomHidden() {
        return bottomHidden;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Children are looked up only when the bounds change. The casts need at least three
        // children whose params support margins, the third using RelativeLayout params.
        if (changed) {
            // 初始化各个控件以及它们的布局参数
            bottomView = getChildAt(0);
            bottomParams = (MarginLayoutParams) bottomView.getLayoutParams();

            topView = getChildAt(1);

            topParams = (MarginLayoutParams) topView.getLayoutParams();

            contentView = getChildAt(2);
            contentParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();

            // Fixing the content height to the screen height keeps its size constant while the
            // margins shift it.
            contentParams.height = screenHeight;
            contentView.setLayoutParams(contentParams);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Every event, including the press, is fed to the tracker, which is created lazily here
        // and recycled on release.
        createVelocityTracker(event);

        switch (event.getAction()) {
            // A press resets mode but not scrolling; scrolling is cleared only when a slide task
            // finishes.
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // 未滑动
                mode = STATE_IDLE;
                break;
            case MotionEvent.ACTION_MOVE: {

                moveX = event.getRawX();
                moveY = event.getRawY();
                int xDistance = (int) (moveX - downX);
                // Distances are measured from the press, not the previous move, so each move sets
                // the margin absolutely.
                int yDistance = (int) (moveY - downY);

                updateScrollState(xDistance, yDistance);

                switch (mode) {
                    case STATE_SLIDE_TOP_DOWN:
                        // Content starts pulled up by the top panel height and follows the finger;
                        // with height 200, a drag of 80 gives -120.
                        contentParams.topMargin = -topParams.height + yDistance;
                        clampTopMargin();
                        contentView.setLayoutParams(contentParams);
                        break;
                    case STATE_SLIDE_BOTTOM_UP:
                        // yDistance is negative here, so bottom height 160 and yDistance -60 give
                        // -100.
                        contentParams.bottomMargin = -bottomParams.height - yDistance;
                        clampBottomMargin();
                        contentView.setLayoutParams(contentParams);
                        // 接着也更新 topMargin
                    case STATE_SLIDE_TOP_UP:
                        // An upward drag makes yDistance negative, so 50 px up gives topMargin
                        // -50, clamped at -topParams.height.
                        contentParams.topMargin = yDistance;
                        clampTopMargin();
                        contentView.setLayoutParams(contentParams);
                        break;
                    case STATE_SLIDE_BOTTOM_DOWN:
                        // A 40 px downward drag gives bottomMargin -40.
                        contentParams.bottomMargin = -yDistance;
                        clampBottomMargin();
                        contentView.setLayoutParams(contentParams);
                        break;
                }

            }
            break;
            case MotionEvent.ACTION_UP:
                upY = event.getRawY();
                int distance = (int) (upY - downY);

                // A drag that chose a mode settles to fully open or closed. The should* checks
                // read the tracker, so they run before it is released below.
                if (scrolling) {
                    switch (mode) {
                        case STATE_SLIDE_TOP_DOWN:
                            if (shouldOpenTop()) {
                                showTopPanel();
                            } else {
                                hideTopPanel();
                            }
                            break;
                        case STATE_SLIDE_BOTTOM_UP:
                            if (shouldOpenBottom()) {
                                showBottomPanel();
                            } else {
                                hideBottomPanel();
                            }
                            break;
                        case STATE_SLIDE_TOP_UP:
                            if (shouldCloseTop()) {
                                hideTopPanel();
                            } else {
                                showTopPanel();
                            }
                            break;
                        case STATE_SLIDE_BOTTOM_DOWN:
                            if (shouldCloseBottom()) {
                                hideBottomPanel();
                            } else {
                                showBottomPanel();
                            }
                            break;
                        default:
                            break;
                    }

                } else if (distance < touchSlop) {
                    // Reached when no scroll began and the signed distance is under the slop, as
                    // on a tap; a hidden bottom panel is checked before a hidden top one.
                    if (bottomHidden) {
                        showBottomPanel();
                    } else if (topHidden) {
                        showTopPanel();
                    }
                }

                // Released only on ACTION_UP; other actions such as cancel fall to default and
                // keep the tracker for the next gesture.
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        // Returning true consumes every event, so the registered view gets no touch handling of
        // its own.
        return true;
    }

    /**
     * 将内容布局的 topMargin 限制在 -topParams.height 到 0 之间。
     */
    private void clampTopMargin() {

        // At 0 the content is flush with the top; at -topParams.height it is shifted up by the
        // panel height.
        if (contentParams.topMargin > 0) {
            contentParams.topMargin = 0;
        } else if (contentParams.topMargin < -topParams.height) {
            contentParams.topMargin = -topParams.height;
        }
    }

    /**
     * Keeps bottomMargin within -bottomParams.height..0, as clampTopMargin does for the top
     * margin.
     */
    private void clampBottomMargin() {
        if (contentParams.bottomMargin > 0) {
            contentParams.bottomMargin = 0;
        } else if (contentParams.bottomMargin < -bottomParams.height) {
            contentParams.bottomMargin = -bottomParams.height;
        }
    }

    /**
     * 回收 {@link VelocityTracker}
     */
    private void releaseVelocityTracker() {
        // After this, velocityTracker is null until the next event recreates it.
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * 是否允许上部面板显示。
     *
     * @return 条件是下滑距离超过顶部面板高度的一半，或滑动速度够快，返回true，否则返回false。
     */
    private boolean shouldOpenTop() {
        // With a 200 px panel, releasing 120 px below the press passes, since 120 > 100; integer
        // division rounds odd halves down.
        return upY - downY > topParams.height / 2 || getScrollVelocity() > FLING_VELOCITY;
    }

    /**
     * 是否允许底部面板显示。
     *
     * @return 条件是上滑距离超过底部面板高度的一半，或滑动速度够快，返回true，否则返回false。
     */
    private boolean shouldOpenBottom() {
        // downY - upY is positive for an upward drag, mirroring shouldOpenTop.
        return downY - upY > bottomParams.height / 2 || getScrollVelocity() > FLING_VELOCITY;
    }

    /**
     * 是否应该隐藏顶部面板。
     *
     * @return 条件是上滑距离超过顶部面板高度的一半，或滑动速度够快，返回true，否则返回false。
     */
    private boolean shouldCloseTop() {
        return downY - upY > topParams.height / 2 || getScrollVelocity() > FLING_VELOCITY;
    }

    /**
     * 是否应该隐藏底部面板。
     *
     * @return 条件是下滑距离超过底部面板高度的一半，或滑动速度够快，返回true，否则返回false。
     */
    private boolean shouldCloseBottom() {
        return upY - downY > bottomParams.height / 2 || getScrollVelocity() > FLING_VELOCITY;
    }

    /**
     * 每当手指滑动时判断用户的滑动方向
     *
     * @param xDistance 手指横向滑动的距离
     * @param yDistance 手指纵向滑动的距离
     */
    private void updateScrollState(int xDistance, int yDistance) {

        // Both hidden flags start false, so until a slide task sets one, the last branch handles
        // every drag; a hidden bottom panel is checked first.
        if (bottomHidden) {
            // 上滑,马上就打开bottomView了
            if (!scrolling && Math.abs(yDistance) >= touchSlop && yDistance < 0) {
                // Set once per gesture; later moves skip every branch because scrolling is already
                // true.
                scrolling = true;
                mode = STATE_SLIDE_BOTTOM_UP;
            }
        } else if (topHidden) {
            //下滑，准备打开topView
            if (!scrolling && Math.abs(yDistance) >= touchSlop && yDistance > 0) {
                scrolling = true;
                mode = STATE_SLIDE_TOP_DOWN;
            }
        } else {
            //下滑，准备隐藏bottomView
            if (!scrolling && Math.abs(yDistance) >= touchSlop && yDistance > 0 && Math.abs(xDistance) < touchSlop) {
                // This branch also needs horizontal travel under the slop, so a diagonal drag
                // selects no mode.
                scrolling = true;
                mode = STATE_SLIDE_BOTTOM_DOWN;

                // Passing 0 removes the top alignment, anchoring the content to the bottom edge
                // where bottomMargin moves it.
                contentParams.addRule(ALIGN_PARENT_TOP, 0);
                contentParams.addRule(ALIGN_PARENT_BOTTOM);
                contentView.setLayoutParams(contentParams);

                // Only the panel being uncovered is shown; the other is GONE.
                bottomView.setVisibility(View.VISIBLE);
                topView.setVisibility(View.GONE);
                //上滑，准备隐藏topView
            } else if (!scrolling && Math.abs(yDistance) >= touchSlop && yDistance < 0 && Math.abs(xDistance) < touchSlop) {
                scrolling = true;
                mode = STATE_SLIDE_TOP_UP;

                //解除底部对齐，设置top对齐
                contentParams.addRule(ALIGN_PARENT_BOTTOM, 0);
                // Mirror of the bottom case: top anchoring lets topMargin drive the content.
                contentParams.addRule(ALIGN_PARENT_TOP);
                contentView.setLayoutParams(contentParams);

                bottomView.setVisibility(View.GONE);
                topView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 顶部面板滑动的动画任务。
     */
    class TopSlideTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... speed) {

            // topMargin 按 speed[0] 逐步变化，最终停在 0 或 -topParams.height
            int topMargin = contentParams.topMargin;
            // Starting at -150 with speed 30, the loop publishes -120, -90, -60, -30 and 0; the
            // next step reaches 30, is clamped to 0 and breaks.
            while (true) {
                topMargin = topMargin + speed[0];
                if (topMargin < -topParams.height) {
                    topMargin = -topParams.height;
                    break;
                } else if (topMargin > 0) {
                    topMargin = 0;
                    break;
                }
                publishProgress(topMargin);
                // Steps run on the background thread, while each published value is applied on the
                // UI thread by onProgressUpdate.
                sleepQuietly(15);
            }
            // The sign of the speed sets the flag: positive ends at 0 and clears topHidden,
            // negative ends at -topParams.height and sets it.
            if (speed[0] > 0) {
                topHidden = false;
            } else {
                topHidden = true;
            }
            // Clearing scrolling lets the next gesture choose a mode again.
            scrolling = false;
            return topMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            contentParams.topMargin = topMargin[0];
            contentView.setLayoutParams(contentParams);
            // 此时 touchedView 依然是落焦点状态，所以要取消掉
            clearTouchedView();
        }

        @Override
        protected void onPostExecute(Integer topMargin) {
            // The overshooting step breaks before publishing, so the clamped end value is applied
            // here.
            contentParams.topMargin = topMargin;
            contentView.setLayoutParams(contentParams);


        }
    }

    /**
     * 底部面板滑动的动画任务。
     */
    class BottomSlideTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... speed) {
            // Same stepping as TopSlideTask, applied to bottomMargin between -bottomParams.height
            // and 0.
            int bottomMargin = contentParams.bottomMargin;
            while (true) {
                bottomMargin = bottomMargin + speed[0];
                if (bottomMargin < -bottomParams.height) {
                    bottomMargin = -bottomParams.height;
                    break;
                } else if (bottomMargin > 0) {
                    bottomMargin = 0;
                    break;
                }

                publishProgress(bottomMargin);
                sleepQuietly(15);
            }

            // Positive speed ends at 0 and clears bottomHidden; negative ends at the lower bound
            // and sets it.
            if (speed[0] > 0) {
                bottomHidden = false;
            } else {
                bottomHidden = true;
            }

            scrolling = false;
            return bottomMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... bottomMargin) {
            contentParams.bottomMargin = bottomMargin[0];
            contentView.setLayoutParams(contentParams);
            clearTouchedView();
        }

        @Override
        protected void onPostExecute(Integer bottomMargin) {
            contentParams.bottomMargin = bottomMargin;
            contentView.setLayoutParams(contentParams);
        }
    }

    /**
     * 显示顶部面板。
     */
    public void showTopPanel() {
        // Each call starts a new task, moving 30 px per 15 ms step toward margin 0.
        new TopSlideTask().execute(30);
    }

    /**
     * 显示底部面板。
     */
    public void showBottomPanel() {
        new BottomSlideTask().execute(30);
    }

    /**
     * 隐藏顶部面板。
     */
    public void hideTopPanel() {
        // Negative speed steps toward -topParams.height and marks the top panel hidden.
        new TopSlideTask().execute(-30);
    }

    /**
     * 设置触摸滑动事件监听器。
     *
     * @param view
     */
    public void setScrollEvent(View view) {
        // A later call replaces touchedView, but the earlier view keeps this listener.
        touchedView = view;
        view.setOnTouchListener(this);
    }

    /**
     * 隐藏底部面板。
     */
    public void hideBottomPanel() {
        new BottomSlideTask().execute(-30);
    }

    /**
     * 如果手指正在屏幕上滑动，则不断追加滑动数据到 VelocityTracker 实例中。
     *
     * @param event
     */
    private void createVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }
}
