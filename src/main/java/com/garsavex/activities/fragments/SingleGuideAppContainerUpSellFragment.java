package com.garsavex.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MiniappContainerUpsellActivity;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.SetUpsellIntentRequest;

import java.util.Collections;
import java.util.List;

/**
 * The purchase screen of a guide that this app does not sell (a single-guide app, or an up-sell
 * partner build): the guide is offered in the full app. Its button records the upsell intent and
 * opens the full app, or its store page when it is not installed. Nothing is bought here, so no
 * coupons are checked.
 */
public class SingleGuideAppContainerUpSellFragment extends PurchaseFragment {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_single_guide_app_container_upsell;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPurchaseButton().setText(R.string.miniapp_container_upsell_action);
        getPurchaseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContainerApp();
            }
        });
    }

    private Guide getGuide() {
        PurchasableItem item = getMainPurchasableItem();
        return item instanceof Guide ? (Guide) item : null;
    }

    private void openContainerApp() {
        Guide guide = getGuide();
        if (guide != null) {
            User signedInUser = UserAccountManager.getInstance().getSignedInUser();
            ApiManager.getInstance().setUpsellIntentAsync(getApplicationContext(), getLanguage(), guide.getLocationId(),
                    signedInUser != null ? signedInUser.getIdentityProvider() : null,
                    SetUpsellIntentRequest.UpsellIntentType.GUIDE_UPSELL);
        }
        startActivity(MiniappContainerUpsellActivity.newContainerAppIntent(getActivity()));
    }

    @Override
    protected void updateViews() {
        Guide guide = getGuide();
        TextView message = (TextView) findViewById(R.id.upsell_message);
        if (message != null) {
            message.setText(guide != null ? getString(R.string.single_guide_app_container_upsell_message, guide.getName())
                    : getString(R.string.miniapp_container_upsell_message));
        }
    }

    @Override
    protected List<PurchasableItem> getAllPurchasableItems() {
        return Collections.emptyList();
    }

    @Override
    protected ImageView findCoverImage() {
        return (ImageView) findViewById(R.id.PurchaseFragment_Cover);
    }

    @Override
    protected BitmapTransformation getCoverImageTransformation() {
        return null;
    }

    @Override
    public String onGetCoverImageUrl(Context context) {
        Guide guide = getGuide();
        return guide != null ? PhotoManager.getGuideCoverImagePath(context, guide.getGuideId()) : null;
    }

    @Override
    protected CouponRequest onCreateHasValidRequest(String code) {
        return null;
    }

    @Override
    protected CouponRequest onCreateHasValidRequest(PurchasableItem item, String code) {
        return null;
    }

    @Override
    public CouponRequest getCouponRedemptionRequest(String redeemCode) {
        return null;
    }

    @Override
    protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem originalItem, String discountedItemId) {
        return originalItem;
    }

    @Override
    protected InAppPurchaseInformation getInAppPurchaseInfo() {
        return null;
    }

    @Override
    protected TextView getDiscountTextView() {
        return null;
    }

    @Override
    protected Button getPurchaseButton() {
        return (Button) findViewById(R.id.upsell_action);
    }

    @Override
    protected String getFreePurchaseConfirmationButtonText() {
        return getString(R.string.miniapp_container_upsell_action);
    }

    @Override
    protected void retrieveProductForFree(String redeemCode, int couponId, PurchasableItem purchasableItem) {
        // No coupon is checked on this screen, so none can make the guide free.
    }

    @Override
    protected void handlePurchasedItemType(PurchasableItem purchasedItem, boolean isRestored) {
        // Nothing is bought on this screen.
    }

    @Override
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem original, int reason, String redeemCode) {
        return false;
    }

    @Override
    protected PendingRestore checkForPendingRestore() {
        return null;
    }

    @Override
    protected void handlePendingRestore(PendingRestore pendingRestore) {
        // checkForPendingRestore never finds one here.
    }

    @Override
    protected void decorateDiscountView(PurchasableItem firstItem, PurchasableItem secondItem) {
        // No prices are shown here.
    }

    @Override
    public void refreshAfterPurchase(Bundle data) {
        updateViews();
    }
}
