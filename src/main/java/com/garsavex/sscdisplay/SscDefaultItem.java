package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

public class SscDefaultItem extends SscDisplayItem<SscDefaultItem.SscDefaultItemViewHolder> {

    /**
     * Icon padding in pixels; -1 means it has not yet been read from resources, which happens on
     * the first bind.
     */
    private int mIconPadding = -1;
    /**
     * Formatted external image URL chosen in the constructor; null or empty means the card shows
     * its icon or an empty drawable instead of loading an image.
     */
    private String mImageUrl;
    private MenuItem mCopyrightMenuItem;

    /**
     * Holds the card's child views, each looked up once by id in the item layout, so a rebind of a
     * recycled holder does not search the view tree again.
     */
    public static class SscDefaultItemViewHolder extends RecyclerView.ViewHolder {
        final View imageContainer;
        final ImageView heroImage;
        final View imageLoadingIndicator;
        final View contentContainer;
        final TextView title;
        final View copyrightInfo;
        final View primaryTapDetector;

        public SscDefaultItemViewHolder(View itemView) {
            super(itemView);
            this.imageContainer = itemView.findViewById(R.id.SscDefaultItem_ImageContainer);
            this.heroImage = (ImageView) itemView.findViewById(R.id.SscDefaultItem_HeroImage);
            this.imageLoadingIndicator = itemView.findViewById(R.id.SscDefaultItem_ImageLoadingIndicator);
            this.contentContainer = itemView.findViewById(R.id.SscDefaultItem_ContentContainer);
            this.title = (TextView) itemView.findViewById(R.id.SscDefaultItem_Title);
            this.copyrightInfo = itemView.findViewById(R.id.copyright_info);
            this.primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }

    public SscDefaultItem(ServerSideChapter chapter, @Nullable ServerSideChapter parentChapter, int primaryColor, List<Fact> chapterFacts) {
        super(chapter, parentChapter, primaryColor);
        Context context = AppState.getInstance().getApplicationContext();
        // get external image from location medium
        if (chapter.isTrip()) {
            try {
                LocationMedia mediaEntry = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getLocationMediaDao().getFirstImageMedia(chapter);
                // A missing medium is treated like an empty URL, so mImageUrl stays null and the
                // fact-based lookup below still runs.
                String mediaUrl = (mediaEntry != null) ? mediaEntry.getMediaUrl() : null;
                if (!TextUtils.isEmpty(mediaUrl)) {
                    mImageUrl = PhotoManager.getFormattedExternalImageUrl(context, mediaUrl, PhotoManager.getInstance().getStandardCardImageFormat());

                    String mediaAuthorString = mediaEntry.getMediaAuthor();
                    if (!TextUtils.isEmpty(mediaAuthorString)) {
                        setCopyrightInfo(mediaAuthorString);
                    }
                }
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not access location media to check for external image: " + chapter, e);
            }
        }
        // get external image from fact
        if (mImageUrl == null) {
            // Find external image url
            Fact externalImageUrlFact = null;
            // Only the first fact of type EXT_IMAGE_URL counts; later ones are ignored.
            for (Fact fact : chapterFacts) {
                if (fact.getTypeEnum() == FactType.EXT_IMAGE_URL) {
                    externalImageUrlFact = fact;
                    break;
                }
            }
            // Get external image url
            Language language = chapter.getLanguage();
            // A missing fact leaves mImageUrl null, which makes the first-child walk below
            // eligible when the resource flag is set.
            mImageUrl = (externalImageUrlFact != null) ? PhotoManager.getFormattedExternalImageUrl(context, externalImageUrlFact.getValue(),
                    PhotoManager.getInstance().getStandardCardImageFormat()) : null;
            // retrieve recursively from first child?
            if (TextUtils.isEmpty(mImageUrl) && context.getResources().getBoolean(R.bool.use_first_child_image_if_card_has_no_image)) {
                // factDao is fetched on the first descendant that exists and reused;
                // descendantCount only feeds the log messages.
                FactDao factDao = null;
                ServerSideChapter firstChild = chapter;
                int descendantCount = 0;
                // Find any external image url in first children (recursively!)
                do {
                    // Each pass goes one level deeper. For a chain A→B→C where only C has an
                    // image, pass 1 checks B and finds nothing. Pass 2 checks C, finds the URL,
                    // ends the loop and logs depth 2.
                    descendantCount++;
                    TwLog.i(getClass(), "Attempting to retrieve image from first child at SSC depth: " + descendantCount);
                    try {
                        // Every level is looked up with the original chapter's guide id, so all
                        // descendants come from the same guide database.
                        firstChild = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().getFirstChild(firstChild);
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access child chapters to check for first child!", e);
                        // Returning ends the constructor early; the item is still fully
                        // constructed, just without an image URL.
                        return;
                    }
                    if (firstChild == null) {
                        // abort
                        TwLog.i(getClass(), "No more descendants at depth " + descendantCount + ". Aborting image retrieval!");
                        // Running out of descendants is the regular way the walk ends when no
                        // level has an image.
                        return;
                    } else {
                        try {
                            if (factDao == null) {
                                factDao = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getFactDao();
                            }
                            // Unlike the first stage, which scans the facts passed in,
                            // descendants' facts are queried from the database in the chapter's
                            // language.
                            Fact firstChildExternalImageFact = factDao.findFact(firstChild, language, FactType.EXT_IMAGE_URL);
                            mImageUrl = (firstChildExternalImageFact != null) ? PhotoManager.getFormattedExternalImageUrl(context, firstChildExternalImageFact.getValue(),
                                    PhotoManager.getInstance().getStandardCardImageFormat()) : null;
                        } catch (SQLException e) {
                            TwLog.w(getClass(), "Could not access facts to check for external image: " + firstChild, e);
                            return;
                        }
                    }
                } while (TextUtils.isEmpty(mImageUrl));
                TwLog.i(getClass(), "Found image from first child at depth " + descendantCount + "!");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscDefaultItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SscDefaultItemViewHolder holder) {
        Context context = holder.itemView.getContext().getApplicationContext();
        // get icon padding
        if (mIconPadding == -1) {
            mIconPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_category_item_icon);
        }
        // Cancel any load still pending from an earlier binding of this recycled holder.
        Glide.with(context).clear(holder.heroImage);
        // Registered on every bind because the holder may have been bound to another item before.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        ServerSideChapter chapter = getChapter();
        ServerSideChapter parentChapter = getParentChapter();

        // dynamic colors
        SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
        SscVisualIdentity visualIdentity = sscVisualIdentityManager.getIdentity(chapter.getLocationId(), chapter.getIconId(), chapter.getGuideId());
        // usesDefaultIcon decides both whether the external image may load and whether the
        // focus-color override applies.
        final boolean usesDefaultIcon = sscVisualIdentityManager.isDefaultIdentity(visualIdentity);
        final ColorManager colorManager = ColorManager.getInstance();
        // With parent colors disabled, the configured default foreground replaces the color passed
        // to the constructor.
        if (!colorManager.useSscParentChapterColor()) {
            setPrimaryColor(colorManager.getSscForegroundDefaultColor());
        } else {
            // With the default identity and a primary color already set, this block is skipped and
            // the current colors stay. Otherwise the identity's front and back colors become
            // primary and secondary when it has both.
            if (!usesDefaultIcon || getPrimaryColor() == 0) {
                if (visualIdentity.hasFrontColor() && visualIdentity.hasBackColor()) {
                    setPrimaryColor(visualIdentity.getFrontColor());
                    setSecondaryColor(visualIdentity.getBackColor());
                } else if (visualIdentity.hasIcon()) {
                    // Zero stands for "no parent icon" when there is no parent chapter.
                    int parentIconId = (parentChapter != null) ? parentChapter.getIconId() : 0;
                    int chapterViewId = chapter.getCurrentViewId();
                    // Try parent chapter icon if available
                    SscVisualIdentity parentVi = sscVisualIdentityManager.getIdentity(chapterViewId, parentIconId, chapter.getGuideId());
                    if (!sscVisualIdentityManager.isDefaultIdentity(parentVi)) {
                        if (parentVi.hasBackColor() && parentVi.hasFrontColor()) {
                            // The parent identity's colors are used swapped: its back color
                            // becomes primary and its front color secondary.
                            setPrimaryColor(parentVi.getBackColor());
                            setSecondaryColor(parentVi.getFrontColor());
                        }
                    }
                }
                // Sets the identity's icon as the hero image; a Glide load started below can still
                // replace it.
                holder.heroImage.setImageResource(visualIdentity.getIconResId());
            }
        }
        // getSecondaryColor may derive a color from the primary, so it is read only after all the
        // color updates above.
        holder.imageContainer.setBackgroundColor(getSecondaryColor());
        holder.contentContainer.setBackgroundColor(getPrimaryColor());
        if (visualIdentity.hasIcon()) {
            // Icons are padded and tinted by multiplying with the primary color; images are drawn
            // edge to edge.
            holder.heroImage.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
            holder.heroImage.setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.heroImage.setPadding(0, 0, 0, 0);
            // A recycled holder may still carry the tint of an icon card.
            holder.heroImage.clearColorFilter();
        }
        // get image with Glide
        if ((usesDefaultIcon || !visualIdentity.hasIcon()) && !TextUtils.isEmpty(mImageUrl)) {
            // prepare for possible external image
            holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
            // Set new
            RequestBuilder<Bitmap> request = Glide.with(context).asBitmap().load(mImageUrl);
            // The callbacks capture the holder and both hide the loading indicator. onLoadFailed
            // also returns false, so Glide still handles the failure on the target.
            request = request.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    holder.imageLoadingIndicator.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // remove loading indicator
                    holder.imageLoadingIndicator.setVisibility(View.GONE);
                    // remove placeholder
                    holder.imageContainer.setBackground(null);
                    // Set dynamic primary colors
                    if (usesDefaultIcon && colorManager.areDynamicColorsEnabled(getChapter())) {
                        // Use the focus color of the image as primary color
                        int focusColor = FocusColorExtractor.getFocusColor(resource);
                        // A zero focus color counts as no result and keeps the current primary
                        // color; a nonzero one is stored on the item and used by later binds.
                        if (focusColor != 0) {
                            setPrimaryColor(focusColor);
                            holder.contentContainer.setBackgroundColor(focusColor);
                        }
                    }
                    // returning false lets Glide pass the resource on to the target
                    return false;
                }
            });
            // Cross-fades over 300 milliseconds from the current drawable to the loaded bitmap.
            request = request.transition(BitmapTransitionOptions.withCrossFade(300));
            request.into(holder.heroImage);
        } else {
            // set background color for icon mode
            holder.imageLoadingIndicator.setVisibility(View.GONE);
            // With no image load, the hero view gets the secondary color as its background behind
            // the icon.
            holder.heroImage.setBackgroundColor(getSecondaryColor());
            // Remove placeholder image if no icon is used
            if (!visualIdentity.hasIcon()) {
                // With neither icon nor image, this clears any drawable left from an earlier
                // binding of the recycled holder.
                holder.heroImage.setImageResource(R.drawable.empty);
            }
        }
        // set title
        holder.title.setText(chapter.getTitle());

        // set copyright
        if (getCopyrightInfo() != null) {
            // get menu item for copyright info (used in adapter)
            if (mCopyrightMenuItem == null) {
                Context menuContext = holder.itemView.getContext();
                Menu tempMenu = new PopupMenu(menuContext, null).getMenu();
                new MenuInflater(menuContext).inflate(R.menu.menu_action_copyright, tempMenu);
                mCopyrightMenuItem = tempMenu.findItem(R.id.action_copyright);
            }
            // set listener
            holder.copyrightInfo.setVisibility(View.VISIBLE);
            holder.copyrightInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the holder may have moved or been
                    // unbound since binding. The bounds check rejects -1
                    // (RecyclerView.NO_POSITION) and positions past the end.
                    int position = holder.getAdapterPosition();
                    SscGridAdapter adapter = getSscAdapter();
                    if (!adapter.isEmpty() && position >= 0 && position < adapter.getItemCount()) {
                        adapter.notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
                    }
                }
            });
        } else {
            holder.copyrightInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isHeader() {
        // Default cards are regular one-column grid items.
        return false;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_default_grid_item;
    }
}
