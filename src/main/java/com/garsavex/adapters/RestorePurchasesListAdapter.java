package com.garsavex.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.helpers.DateHelper;

import java.util.Date;

/**
 * The result of a purchase restore: text cards (e.g. the result message) and one card per restored
 * guide or package with its name, purchase date and the account it belongs to ("this account"
 * for the signed-in user).
 */
public class RestorePurchasesListAdapter extends BaseRecyclerViewAdapter<Object, RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_PURCHASE = 1;

    private long mCurrentUserId;

    static final class TextHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.restored_purchase_text);
        }
    }

    static final class PurchaseHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView account;

        PurchaseHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.restored_purchase_title);
            date = (TextView) view.findViewById(R.id.restored_purchase_date);
            account = (TextView) view.findViewById(R.id.restored_purchase_account);
        }
    }

    public RestorePurchasesListAdapter(Activity activity) {
        super(activity);
    }

    public void setCurrentUserId(long currentUserId) {
        mCurrentUserId = currentUserId;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof TextCardModel ? VIEW_TYPE_TEXT : VIEW_TYPE_PURCHASE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TEXT) {
            return new TextHolder(getLayoutInflater().inflate(R.layout.restored_purchase_text_item, parent, false));
        }
        return new PurchaseHolder(getLayoutInflater().inflate(R.layout.restored_purchase_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object item = getItem(position);
        if (holder instanceof TextHolder) {
            ((TextHolder) holder).text.setText(((TextCardModel) item).getText());
            return;
        }
        final PurchaseHolder purchaseHolder = (PurchaseHolder) holder;
        final String title;
        final Date date;
        final long linkedUserId;
        final String linkedUserEmail;
        if (item instanceof GuideRestoredPurchaseCardModel) {
            final GuideRestoredPurchase purchase = ((GuideRestoredPurchaseCardModel) item).getGuideRestoredPurchase();
            title = purchase.getName();
            date = purchase.getDate();
            linkedUserId = purchase.getLinkedUserId();
            linkedUserEmail = purchase.getLinkedUserEmail();
        } else {
            final PackageRestoredPurchase purchase = ((PackageRestoredPurchaseCardModel) item).getPackageRestoredPurchase();
            title = purchase.getName();
            date = purchase.getDate();
            linkedUserId = purchase.getLinkedUserId();
            linkedUserEmail = purchase.getLinkedUserEmail();
        }
        purchaseHolder.title.setText(title);
        purchaseHolder.date.setText(date != null ? DateHelper.getFormattedDate(getApplicationContext(), date) : "");
        purchaseHolder.date.setVisibility(date != null ? View.VISIBLE : View.GONE);
        final String account;
        if (linkedUserId > 0 && linkedUserId == mCurrentUserId) {
            account = getApplicationContext().getString(R.string.restored_purchase_this_account);
        } else if (linkedUserEmail != null && !linkedUserEmail.isEmpty()) {
            account = getApplicationContext().getString(R.string.restored_purchase_linked_account, linkedUserEmail);
        } else {
            account = getApplicationContext().getString(R.string.restored_purchase_this_device);
        }
        purchaseHolder.account.setText(account);
    }
}
