package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.SpiderSolitaireGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * The spider pack zone.
 * This class allows to add or remove cards to the pack "image" display.
 */
public class SpiderPackZoneView extends FrameLayout implements View.OnTouchListener {
    /**
     * The spider pack zone identifier.
     */
    public static final int packZoneId = R.id.packZone;

    /**
     * The game view.
     */
    private WeakReference<GameScreen> presenterRef;

    /**
     * <code>true</code> if should be aligned to left.
     */
    private boolean leftAligned;

    /**
     * Constructor.
     *
     * @param context the application context.
     */
    public SpiderPackZoneView(final Context context) {
        super(context);
        bindPresenter(context);
    }

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param attrs   the input attributes set.
     */
    public SpiderPackZoneView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bindPresenter(context);
    }

    /**
     * Constructor.
     *
     * @param context  the application context.
     * @param attrs    the input attributes set.
     * @param defStyle the default style used.
     */
    public SpiderPackZoneView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        bindPresenter(context);
    }

    /**
     * Constructor.
     *
     * @param context     the application context.
     * @param attrs       the input attributes set.
     * @param defStyle    the default style used.
     * @param defStyleRes the default style resource used.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpiderPackZoneView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        bindPresenter(context);
    }

    /**
     * Bind game view from context.
     *
     * @param context the context.
     */
    private void bindPresenter(final Context context) {
        // presenterRef stays null when the context is not a GameViewProvider.
        if (context instanceof GameViewProvider) {
            // The context is the game activity.
            presenterRef = new WeakReference<>(((GameViewProvider) context).getGameView());
        }
    }

    /**
     * Set the left aligned mode.
     *
     * @param leftAligned <code>true</code> if left aligned.
     */
    public final void setLeftAligned(final boolean leftAligned) {
        // The flag is stored for populatePack, so it must be set before the pack is populated to
        // affect card placement.
        this.leftAligned = leftAligned;
        if (leftAligned) {
            final int leftPadding = getPaddingLeft();
            // Left and right padding are swapped so the inner spacing mirrors the right-aligned
            // layout.
            setPadding(getPaddingRight(), getPaddingTop(), leftPadding, getPaddingBottom());

            final ViewGroup.MarginLayoutParams layoutPack = (ViewGroup.MarginLayoutParams) getLayoutParams();
            final int leftMargin = layoutPack.leftMargin;
            final int rightMargin = layoutPack.rightMargin;

            // The copied params carry no rules, so the zone is anchored again to the parent's
            // top-left corner.
            final RelativeLayout.LayoutParams packParams = new RelativeLayout.LayoutParams(layoutPack);
            packParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            packParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            packParams.leftMargin = rightMargin;
            packParams.rightMargin = leftMargin;

            setLayoutParams(packParams);
        }
        // The background is applied whether or not the zone is left aligned.
        setBackgroundResource(ThemeActivity.tableBackResource(presenterRef != null ? presenterRef.get() : null));
    }

    /**
     * Find the pack zone for the activity.
     *
     * @param activity the activity.
     * @return the pack zone.
     */
    public static SpiderPackZoneView findPackZone(final Activity activity) {
        return (SpiderPackZoneView) activity.findViewById(packZoneId);
    }

    /**
     * Populate the pack of cards.
     *
     * @param gameContext the current game context.
     */
    public final void populatePack(final SpiderSolitaireGameContext gameContext) {
        // Reset the pack content.
        removeAllViews();

        // Card dimensions.
        final int cardHeight = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_height);
        final int cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_width);
        // One card image is shown per remaining pass. Zero passes leaves the pack empty with no
        // touch listener.
        final int nbPassesLeft = gameContext.getNumDealsLeft();
        for (int stepNo = 0; stepNo < nbPassesLeft; ++stepNo) {
            // Compute layout parameters.
            final ImageView imageView = new ImageView(getContext());
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    cardWidth, cardHeight);
            if (DeviceUtils.isLandscape(getContext())) {
                final int topHeight = getContext().getResources().getDimensionPixelSize(R.dimen.spider_pack_zone_height)
                        - getPaddingTop() - getPaddingBottom() - cardHeight;
                // The free height is split into 4 steps, so five images, steps 0 to 4, fit. With
                // zone 600, no padding and card 200, the top margins are 0, 100, ... 400.
                params.topMargin = (topHeight / 4) * stepNo;
                params.gravity = Gravity.CENTER_HORIZONTAL;
            } else {
                if (leftAligned) {
                    // When left aligned, the images fan out leftward from the right edge instead
                    // of rightward from the left.
                    params.rightMargin = stepNo * cardWidth / 2;
                    params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                } else {
                    params.leftMargin = stepNo * cardWidth / 2;
                    params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }
            }
            imageView.setImageResource(ThemeActivity.cardBackResource(presenterRef != null ? presenterRef.get() : null));
            imageView.setLayoutParams(params);
            addView(imageView);

            // Only the last added card of the pack reacts to touches.
            if (stepNo == nbPassesLeft - 1) {
                imageView.setOnTouchListener(this);
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent motionEvent) {
        final GameScreen game = presenterRef != null ? presenterRef.get() : null;
        // While the game is not interactive, touches are consumed with no feedback. With no game
        // bound, feedback still shows but nothing is triggered.
        if ((game != null) && !game.isInteractive()) {
            return true;
        }

        if (v instanceof ImageView) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    final ImageView imageView = (ImageView) v;
                    ViewUtils.setLightGrayFilter(imageView, true);
                    imageView.setImageResource(ThemeActivity.cardBackResource(game));
                    break;
                case MotionEvent.ACTION_UP:
                    final ImageView imageView2 = (ImageView) v;
                    ViewUtils.setLightGrayFilter(imageView2, false);
                    imageView2.setImageResource(ThemeActivity.cardBackResource(game));

                    // Only act if the touch was released over the view.
                    final int[] locArray = new int[2];
                    // getRawX and getRawY are screen coordinates, so the bounds are taken on
                    // screen as well.
                    v.getLocationOnScreen(locArray);
                    final Rect viewBounds = new Rect(locArray[0],
                            locArray[1],
                            locArray[0] + v.getWidth(),
                            locArray[1] + v.getHeight());
                    if ((game != null)
                            && (viewBounds.contains((int) motionEvent.getRawX(),
                            (int) motionEvent.getRawY()))) {
                        game.drawStock();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    final ImageView imageView3 = (ImageView) v;
                    ViewUtils.setLightGrayFilter(imageView3, false);
                    imageView3.setImageResource(ThemeActivity.cardBackResource(game));
                    break;
                default:
                    break;
            }
            // Returning true on ACTION_DOWN is what keeps the later ACTION_UP coming to this
            // listener.
            return true;
        } else {
            // Touches on any other view type are not consumed.
            return false;
        }
    }
}
