/*
 * Binds a mixed list of grid models to three kinds of RecyclerView rows: guide cards, section
 * headers and package notification banners. getItemViewType picks a row type from the model's
 * runtime class. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * holder and model and hands them to the per-type bind method. Guide card colors, icons and
 * overlay texts come from comparing each guide's linked user id with mCurrentUserId, which stays 0
 * until setCurrentUserId is called. newSpanSizeLookup makes headers and notifications fill a whole
 * grid row while guide cards take one cell.
 */
package com.garsavex.activities.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.ImageFormat;

public class GuideGridCardModelAdapter extends BaseRecyclerViewAdapter<GuideGridCardModel, RecyclerView.ViewHolder> {
	// Private Members

	    private static final int VIEW_TYPE_GUIDE_CARD = 0;
	    /**
	     * Row type ids. They must stay distinct: onCreateViewHolder and onBindViewHolder switch on
	     * them, and the span lookup makes the header and notification types full-width.
	     */
	    private static final int VIEW_TYPE_SECTION_HEADER = 1;
	    private static final int VIEW_TYPE_PACKAGE_NOTIFICATION = 2;

	    /**
	     * Read on every bind and compared with linked user ids. It is 0 until setCurrentUserId
	     * runs. In guide binding, a guide linked to 0 is treated like one linked to the current
	     * user.
	     */
	    private long mCurrentUserId;

	    /**
	     * Palette for unlinked guides (linked id -1). The foreground color paints the content
	     * container and the background color paints the image container behind the hero image.
	     */
	    private final int mDefaultGuideForegroundColor;
	    private final int mDefaultGuideBackgroundColor;
	    private final int mDefaultGuideTextColor;

	    /**
	     * Palette for guides linked to the current user or to 0, and for guides synced by another
	     * user. Each background is its foreground at 75% alpha.
	     */
	    private final int mUserGuideDownloadedForegroundColor;
	    private final int mUserGuideDownloadedBackgroundColor;
	    private final int mUserGuideAvailableTextColor;
	    private final int mUserGuideUnavailableTextColor;
	    private final int mUserGuideAvailableForegroundColor;
	    private final int mUserGuideAvailableBackgroundColor;
	    private final int mUserGuideUnavailableForegroundColor;
	    private final int mUserGuideUnavailableBackgroundColor;

	    /**
	     * Package banner colors. The user pair is used when the banner counts as the current
	     * user's. The other pair, plus the prompt color, is used for the signed-out warning case
	     * chosen in onBindPackageNotificationHolder.
	     */
	    private final int mUserPackageNotificationBackgroundColor;
	    private final int mUserPackageNotificationTextColor;
	    private final int mOtherPackageNotificationBackgroundColor;
	    private final int mOtherPackageNotificationTextColor;
	    private final int mOtherPackageSignInPromptColor;

	    /**
	     * Top-right sync icons (own guide or another user's guide) and the top-left major-update
	     * warning. They are shared by every card this adapter binds.
	     */
	    private final Drawable mSyncOwnedByMe;
	    private final Drawable mSyncOwnedByOthers;
	    private final Drawable mUpdatePending;

	    /**
	     * Image format passed to PhotoManager when building the local hero image path for each
	     * guide.
	     */
	    private final ImageFormat mGuideHeroImageFormat;

	    private final MenuItem mCopyrightMenuItem;

	// Construction

	    public GuideGridCardModelAdapter(Activity activity) {
	    	super(activity);

            // Fetched once so every card requests its hero image in the same format.
            mGuideHeroImageFormat = PhotoManager.getInstance().getStandardCardImageFormat();

            // Color palette
            mDefaultGuideForegroundColor = ContextCompat.getColor(activity, R.color.guide_card_foreground_color_default);
            // Example: a foreground with alpha 255 yields the same RGB at alpha about 191 (0.75 ×
            // 255). The image area is therefore a translucent version of the content color.
            mDefaultGuideBackgroundColor = ColorManager.getWithAlpha(mDefaultGuideForegroundColor, 0.75F);
            mDefaultGuideTextColor = ContextCompat.getColor(activity, R.color.guide_card_text_color_default);

            mUserGuideDownloadedForegroundColor = ContextCompat.getColor(activity, R.color.color_accent);
            mUserGuideDownloadedBackgroundColor = ColorManager.getWithAlpha(mUserGuideDownloadedForegroundColor, 0.75F);
            mUserGuideAvailableTextColor = Color.WHITE;
            mUserGuideUnavailableTextColor = Color.WHITE;
            // The available-but-not-downloaded foreground is the accent color blended with medium
            // grey. It sits visually between the downloaded and unavailable states.
            mUserGuideAvailableForegroundColor = ColorManager.mix(mUserGuideDownloadedForegroundColor, ContextCompat.getColor(activity, R.color.medium_grey));
            mUserGuideAvailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideAvailableForegroundColor, 0.75F);
            mUserGuideUnavailableForegroundColor = ContextCompat.getColor(activity, R.color.light_grey);
            mUserGuideUnavailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideUnavailableForegroundColor, 0.75F);

            mUserPackageNotificationBackgroundColor = ContextCompat.getColor(activity, R.color.color_accent_near_opaque);
            mUserPackageNotificationTextColor = Color.WHITE;
            mOtherPackageNotificationBackgroundColor = ContextCompat.getColor(activity, R.color.light_grey);
            mOtherPackageNotificationTextColor = ContextCompat.getColor(activity, R.color.darker_grey);
            mOtherPackageSignInPromptColor = ContextCompat.getColor(activity, R.color.garsavex_brick_red);

            // Sync indicator icons
            mSyncOwnedByMe = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_me).mutate();
            // The drawable was mutated on the line above. This coloring therefore stays on this
            // instance and does not change the shared state of other drawables loaded from the
            // same resource.
            ViewHelper.setSelectorBackgroundColor(mSyncOwnedByMe, mUserGuideDownloadedForegroundColor);
            mSyncOwnedByOthers = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_others).mutate();
            ViewHelper.setSelectorBackgroundColor(mSyncOwnedByOthers, mUserGuideUnavailableForegroundColor);
            mUpdatePending = ContextCompat.getDrawable(activity, R.drawable.ic_warning_accent_secondary_48dp);

            // Declares that getItemId gives each item a fixed id, so RecyclerView can keep and
            // animate rows across data changes.
            setHasStableIds(true);

            // Menu item handed to the popup menu listener when the copyright info is clicked.
            Menu menu = new PopupMenu(activity, null).getMenu();
            activity.getMenuInflater().inflate(R.menu.menu_action_copyright, menu);
            mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
	    }


	// Public Methods

	    public static final class GuideCardViewHolder extends RecyclerView.ViewHolder {
	        /**
	         * Looks up every child view once when the row is inflated, so binding a recycled row
	         * needs no further findViewById calls.
	         */
	        public final View mImageContainer;
	        public final ImageView mHeroImage;
	        public final ImageView mTopRightIcon;
	        public final ImageView mTopLeftIcon;
	        public final TextView mHeroImageOverlayText;
	        public final View mImageLoadingIndicator;
	        public final View mContentContainer;
	        public final TextView mTitle;
	        public final TextView mSubtitle;
	        public final TextView mMessageOverlayText;
	        public final View mPrimaryTapDetector;
	        public final View mCopyrightInfo;

	        public GuideCardViewHolder(View itemView) {
	            super(itemView);

	            mImageContainer = itemView.findViewById(R.id.GuideGridItem_ImageContainer);
	            mHeroImage = (ImageView)itemView.findViewById(R.id.GuideGridItem_HeroImage);
	            mTopRightIcon = (ImageView)itemView.findViewById(R.id.GuideGridItem_TopRightIcon);
	            mTopLeftIcon = (ImageView)itemView.findViewById(R.id.GuideGridItem_TopLeftIcon);
	            mHeroImageOverlayText = (TextView)itemView.findViewById(R.id.GuideGridItem_HeroImageOverlayTextRight);
	            mImageLoadingIndicator = itemView.findViewById(R.id.GuideGridItem_ImageLoadingIndicator);
	            mContentContainer = itemView.findViewById(R.id.GuideGridItem_ContentContainer);
	            mTitle = (TextView)itemView.findViewById(R.id.GuideGridItem_Title);
	            mSubtitle = (TextView)itemView.findViewById(R.id.GuideGridItem_Subtitle);
	            mMessageOverlayText = (TextView)itemView.findViewById(R.id.GuideGridItem_MessageOverlay);
	            mPrimaryTapDetector = itemView.findViewById(R.id.GuideGridItem_PrimaryTapDetector);
	            mCopyrightInfo = itemView.findViewById(R.id.copyright_info);
	        }
	    }

	    /**
	     * Each type inflates its own layout without attaching it to the parent, as RecyclerView
	     * requires. An id outside the three constants throws.
	     */
	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        RecyclerView.ViewHolder holder;

	        switch (viewType) {
	            case VIEW_TYPE_GUIDE_CARD:
	                holder = new GuideCardViewHolder(getLayoutInflater().inflate(R.layout.guide_card, parent, false));
	                break;

	            case VIEW_TYPE_SECTION_HEADER:
	                holder = new SectionHeaderViewHolder(getLayoutInflater().inflate(R.layout.section_header, parent, false));
	                break;

	            case VIEW_TYPE_PACKAGE_NOTIFICATION:
	                holder = new PackageNotificationItemHolder(getLayoutInflater().inflate(R.layout.package_notification, parent, false));
	                break;

	            default:
	                throw new IllegalArgumentException("Unknown view type: " + viewType);
	        }

	        return holder;
	    }

	/**
	 * The casts are sound only because getItemViewType maps each model class to exactly one row
	 * type, and onCreateViewHolder built the holder for that same type.
	 */
	@SuppressWarnings("unchecked")
	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	        int viewType = viewHolder.getItemViewType();

	        switch (viewType) {
	            case VIEW_TYPE_GUIDE_CARD:
	                onBindGuideHolder((GuideCardViewHolder)viewHolder, (GuideCardModel)getItem(position));
	                break;

	            case VIEW_TYPE_SECTION_HEADER:
	                onBindSectionHeaderHolder((SectionHeaderViewHolder)viewHolder, (SectionHeaderCardModel)getItem(position));
	                break;

	            case VIEW_TYPE_PACKAGE_NOTIFICATION:
	                onBindPackageNotificationHolder((PackageNotificationItemHolder)viewHolder, (PackageNotificationCardModel)getItem(position));
	                break;

	            default:
	                throw new IllegalArgumentException("Unknown view type: " + viewType);
	        }
	    }

	    /**
	     * Checks the model class against the three card model types in turn. Any other class
	     * throws, which also stops creation and binding for that item.
	     */
	    @Override
	    public int getItemViewType(int position) {
	        GuideGridCardModel model = getItem(position);

	        if (model instanceof GuideCardModel) {
	            return VIEW_TYPE_GUIDE_CARD;
	        } else if (model instanceof SectionHeaderCardModel) {
	            return VIEW_TYPE_SECTION_HEADER;
	        } else if (model instanceof PackageNotificationCardModel) {
	            return VIEW_TYPE_PACKAGE_NOTIFICATION;
	        }

	        throw new IllegalArgumentException("Unhandled view type for model class: " + model.getClass().getSimpleName());
	    }

	    /**
	     * Sets every colored, shown or hidden part of the card on each bind. Holders are recycled,
	     * so any part left unset would keep the previous guide's look.
	     */
	    public void onBindGuideHolder(final GuideCardViewHolder holder, final GuideCardModel model) {
	        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);

	        GuideDataModel guideDataModel = model.getGuideDataModel();
	        long linkedUserId = guideDataModel.getLinkedUserId();
	        TransientGuide transientGuide = guideDataModel.getTransientGuide();
	        GuideProductType productType = guideDataModel.getProductType();

	        // Sync indicator
	        Drawable topRightIcon;

	        // Color scheme
	        final boolean colorizeForegroundIfGuideImageIsMissing;
	        int foregroundColor = mDefaultGuideForegroundColor;
	        int backgroundColor = mDefaultGuideBackgroundColor;
	        int textColor = mDefaultGuideTextColor;

	        // Sync/Download/Availability status messages
	        String availabilityMessage = null;

	        // Other overlays
	        String heroImageOverlayText;
	        Drawable topLeftIcon;

	        // Subtitle
	        String subtitle;

	        // Determine the presentation depending on state of the guide data.
	        if (linkedUserId == -1L) {
	            // Unlinked
	            topRightIcon = null;
	            // Only unlinked guides may later have their content color replaced by a color
	            // taken from the loaded hero image.
	            colorizeForegroundIfGuideImageIsMissing = true;
	        } else {
	            if ((linkedUserId == mCurrentUserId) || (linkedUserId == 0)) {
	                if (guideDataModel.isDeleted()) {
	                    // Guide has been deleted
	                    topRightIcon = null;
	                    foregroundColor = mUserGuideAvailableForegroundColor;
	                    backgroundColor = mUserGuideAvailableBackgroundColor;
	                    textColor = mUserGuideAvailableTextColor;
	                    availabilityMessage = getString(R.string.service_delete_done);
	                    // The sync icon appears only for a real linked user; a guide linked to 0
	                    // gets the same colors but no icon.
	                    if (linkedUserId != 0) {
	                        topRightIcon = mSyncOwnedByMe;
	                    }
	                    colorizeForegroundIfGuideImageIsMissing = false;
	                } else if (guideDataModel.isDownloaded()) {
	                    // Guide has been downloaded
	                    if (linkedUserId == 0 || !guideDataModel.isValue()) {
	                    	// Downloaded guides linked to 0, or whose isValue is false, show no
	                    	// sync icon.
	                    	topRightIcon = null;
	                    } else {
	                        topRightIcon = mSyncOwnedByMe;
	                    }
	                    foregroundColor = mUserGuideDownloadedForegroundColor;
	                    backgroundColor = mUserGuideDownloadedBackgroundColor;
	                    textColor = mUserGuideAvailableTextColor;
	                    colorizeForegroundIfGuideImageIsMissing = false;
	                } else {
	                    // A transient guide marks the guide as obtainable: greyed-accent colors
	                    // with a "not downloaded" message. Without one, light grey colors with an
	                    // unavailable-in-language message.
	                    if (guideDataModel.getTransientGuide() != null) {
	                        // Guide has NOT been downloaded but is available
	                        foregroundColor = mUserGuideAvailableForegroundColor;
	                        backgroundColor = mUserGuideAvailableBackgroundColor;
	                        textColor = mUserGuideAvailableTextColor;
	                        availabilityMessage = StringUtils.capitalize(getString(R.string.common_not_downloaded));
	                        if (linkedUserId != 0) {
	                            topRightIcon = mSyncOwnedByMe;
	                        } else {
	                        	topRightIcon = null;
	                        }
	                    } else {
	                        // Guide has NOT been downloaded and is NOT available
	                        foregroundColor = mUserGuideUnavailableForegroundColor;
	                        backgroundColor = mUserGuideUnavailableBackgroundColor;
	                        textColor = mUserGuideUnavailableTextColor;
	                        availabilityMessage = getString(R.string.sync_unavailable_in_language_message);
	                        if (linkedUserId != 0) {
	                            topRightIcon = mSyncOwnedByMe;
	                        } else {
	                        	topRightIcon = null;
	                        }
	                    }
	                    colorizeForegroundIfGuideImageIsMissing = false;
	                }
	            } else {
	                // Guide is synced by other user
	                topRightIcon = mSyncOwnedByOthers;
	                // Another user's guide uses the unavailable colors with the other-owner icon
	                // and shows no status message.
	                foregroundColor = mUserGuideUnavailableForegroundColor;
	                backgroundColor = mUserGuideUnavailableBackgroundColor;
	                textColor = mUserGuideUnavailableTextColor;
	                colorizeForegroundIfGuideImageIsMissing = false;
	            }
	        }

	        // With a transient guide, a guide whose isValue is false shows the discount text over
	        // the image. A guide whose isValue is true shows the warning icon only when a major
	        // update is pending. With no transient guide, neither appears.
	        if (transientGuide != null) {
	            if (!guideDataModel.isValue()) {
	                heroImageOverlayText = transientGuide.getDiscountText();
	                topLeftIcon = null;
	            } else {
	                heroImageOverlayText = null;
	                topLeftIcon = guideDataModel.isMajorUpdatePending() ? mUpdatePending : null;
	            }
	        } else {
	            heroImageOverlayText = null;
	            topLeftIcon = null;
	        }

	        // MINI products get the mini label. Other products get premium when isValue is true
	        // and preview otherwise. The label is formatted into the billing title; with no
	        // product type the subtitle is hidden.
	        if (productType != null) {
	            subtitle = getString(
	                    R.string.billing_choice_title,
	                    getString(guideDataModel.getProductType() == GuideProductType.MINI ? R.string.guide_type_mini :
	                            (guideDataModel.isValue() ?	R.string.guide_type_premium : R.string.guide_type_preview))
	            );
	        } else {
	            subtitle = null;
	        }

	        // These colors may be overridden once the image arrives: the content color by a focus
	        // color, and the image container background by an empty drawable.
	        holder.mContentContainer.setBackgroundColor(foregroundColor);
	        holder.mImageContainer.setBackgroundColor(backgroundColor);
	        holder.mTitle.setTextColor(textColor);
	        holder.mTitle.setText(guideDataModel.getName());

	        // The drawable is cleared as well as hidden, so a recycled row never keeps a reference
	        // to the previous card's icon.
	        if (topRightIcon != null) {
	            holder.mTopRightIcon.setVisibility(View.VISIBLE);
	            holder.mTopRightIcon.setImageDrawable(topRightIcon);
	        } else {
	            holder.mTopRightIcon.setImageDrawable(null);
	            holder.mTopRightIcon.setVisibility(View.GONE);
	        }

	        if (topLeftIcon != null) {
	            holder.mTopLeftIcon.setVisibility(View.VISIBLE);
	            holder.mTopLeftIcon.setImageDrawable(topLeftIcon);
	        } else {
	            holder.mTopLeftIcon.setImageDrawable(null);
	            holder.mTopLeftIcon.setVisibility(View.GONE);
	        }

	        if (availabilityMessage != null) {
	            holder.mMessageOverlayText.setVisibility(View.VISIBLE);
	            holder.mMessageOverlayText.setText(availabilityMessage);
	        } else {
	            holder.mMessageOverlayText.setVisibility(View.GONE);
	        }

	        // An empty discount string hides the overlay in the same way as null.
	        if (heroImageOverlayText != null && !heroImageOverlayText.isEmpty()) {
	            holder.mHeroImageOverlayText.setVisibility(View.VISIBLE);
	            holder.mHeroImageOverlayText.setText(heroImageOverlayText);
	        } else {
	            holder.mHeroImageOverlayText.setVisibility(View.GONE);
	        }

	        if (subtitle != null) {
	            holder.mSubtitle.setVisibility(View.VISIBLE);
	            holder.mSubtitle.setTextColor(textColor);
	            holder.mSubtitle.setText(subtitle);
	        } else {
	            holder.mSubtitle.setVisibility(View.GONE);
	        }

	        // Shown before each load; each listener callback hides it again, whether the load
	        // succeeds or fails.
	        holder.mImageLoadingIndicator.setVisibility(View.VISIBLE);

	        // Loads the locally stored hero image for this guide id. into() on a recycled
	        // ImageView replaces any request still pending from the previous bind.
	        Glide.with(holder.mHeroImage).asBitmap()
	                .load(PhotoManager.getLocationImagePath(getApplicationContext(), guideDataModel.getGuideId(), mGuideHeroImageFormat))
	            .listener(new RequestListener<Bitmap>() {
	                @Override
	                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
	                    holder.mImageLoadingIndicator.setVisibility(View.INVISIBLE);
	                    // Returning false lets Glide continue its normal failure handling on the
	                    // target.
	                    return false;
	                }

	                @Override
	                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource
	                        dataSource, boolean isFirstResource) {
	                    // The extracted focus color is applied only for unlinked guides and when
	                    // dynamic colors are on. A result of 0 is treated as no color, leaving the
	                    // default foreground in place.
	                    if (colorizeForegroundIfGuideImageIsMissing && ColorManager.getInstance().areDynamicColorsEnabled()) {
	                        final int focusColor = FocusColorExtractor.getFocusColor(resource);
	                        if (focusColor != 0) {
	                            holder.mContentContainer.setBackgroundColor(focusColor);
	                        }
	                    }

	                    holder.mImageLoadingIndicator.setVisibility(View.INVISIBLE);
	                    // Once an image is shown, the translucent background behind it is dropped.
	                    holder.mImageContainer.setBackgroundResource(R.drawable.empty);
	                    // Returning false lets Glide still deliver the bitmap to the ImageView
	                    // with the cross-fade.
	                    return false;
	                }
	            }).transition(BitmapTransitionOptions.withCrossFade()).into(holder.mHeroImage);

	        // Copyright info
	        holder.mCopyrightInfo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                // The position is read at click time, not captured at bind time, because rows
	                // move. It can be -1 while the row is being removed, so out-of-range values
	                // are ignored.
	                int position = holder.getAdapterPosition();
	                if (!isEmpty() && position >= 0 && position < getItemCount()) {
	                    notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
	                }
	            }
	        });
	    }

	    /**
	     * Headers only show the model's name.
	     */
	    public void onBindSectionHeaderHolder(SectionHeaderViewHolder holder, SectionHeaderCardModel model) {
	        holder.getMName().setText(model.getName());
	    }

	    /**
	     * Uses the user style when the package is unlinked (-1), when any non-zero current user is
	     * set, or when the ids match. Otherwise it uses grey plus a sign-in warning. Example:
	     * current 0, linked 7 → grey banner with warning; current 0, linked 0 → user style.
	     */
	    public void onBindPackageNotificationHolder(PackageNotificationItemHolder holder, PackageNotificationCardModel model) {
	        PackageDataModel packageDataModel = model.getPackageDataModel();
	        long userId = packageDataModel.getLinkedUserId();
	        if (userId == -1L || mCurrentUserId != 0 || mCurrentUserId == userId) {
	            holder.message.setBackgroundColor(mUserPackageNotificationBackgroundColor);
	            holder.message.setTextColor(mUserPackageNotificationTextColor);
	            // Taps are enabled only for the package whose coupon id equals the configured
	            // integer resource. Others clear the listener and clickability, since a recycled
	            // holder may still carry them from an earlier bind.
	            if (packageDataModel.getCouponId() == holder.itemView.getContext().getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
	                listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
	            } else {
	                holder.primaryTapDetector.setOnClickListener(null);
	                holder.primaryTapDetector.setClickable(false);
	            }
	            holder.message.setText(packageDataModel.getNotification());
	        } else {
	            holder.message.setBackgroundColor(mOtherPackageNotificationBackgroundColor);
	            holder.message.setTextColor(mOtherPackageNotificationTextColor);
	            listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
	            // The html_color string resource is formatted with the prompt color and the
	            // signed-out warning. Html.fromHtml turns the result into styled text appended
	            // after the notification.
	            holder.message.setText(Html.fromHtml(packageDataModel.getNotification() + " " + getApplicationContext().getString(R.string.html_color,
	                    mOtherPackageSignInPromptColor, getApplicationContext().getString(R.string.account_signed_out_warning))));
	        }
	    }

	    /**
	     * Sets the current user, which affects presentation of guide and package items.
	     * @param currentUserId user ID of the current user account.
	     */
	    public void setCurrentUserId(long currentUserId) {
	        // Triggers no rebind, so rows already on screen keep their old presentation until the
	        // adapter is notified or they are rebound.
	        mCurrentUserId = currentUserId;
	    }

	    /**
	     * Builds the lookup once for a given column count. Example with spanCount 3: a header or
	     * notification returns 3 (a full row) and a guide card returns 1.
	     */
	    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
	        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
	            @Override
	            public int getSpanSize(int position) {
	                // Positions outside the data get width 1 instead of reaching getItem with an
	                // invalid index.
	                if (position < 0 || position >= getItemCount()) {
	                    return 1;
	                }

	                int viewType = getItemViewType(position);
	                return (viewType == VIEW_TYPE_SECTION_HEADER) || (viewType == VIEW_TYPE_PACKAGE_NOTIFICATION) ? spanCount : 1;
	            }
	        };

	        // Caches computed span indices so the grid does not rescan from the start for every
	        // position.
	        spanSizeLookup.setSpanIndexCacheEnabled(true);

	        return spanSizeLookup;
	    }
}
