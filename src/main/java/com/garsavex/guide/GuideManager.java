package com.garsavex.guide;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import com.garsavex.AppState;
import com.garsavex.account.User;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.AddMobileSaleRequest;
import com.garsavex.network.api.AddMobileSaleResponse;
import com.garsavex.network.api.GetListedGuidesRequest;
import com.garsavex.network.api.GetListedGuidesResponse;
import com.garsavex.network.api.GetListedPackagesRequest;
import com.garsavex.network.api.GetListedPackagesResponse;
import com.garsavex.network.api.GetMobileSalesRequest;
import com.garsavex.network.api.GetMobileSalesResponse;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.RestorePurchasesRequest;
import com.garsavex.network.api.RestorePurchasesResponse;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * Keeps the guide and package state of the app: the guides and packages the server lists (cached
 * per language), the guides held on this device (CloudGuide rows in the core DB) and the sales the
 * server holds for this device or user. The current guide and package lists are rebuilt from these
 * whenever one of them changes.
 */
public final class GuideManager {

  private static final String PACKAGE_MOBILE_SALES_FILE = "package_mobile_sales";
  private static final String PENDING_MOBILE_SALES_FILE = "pending_mobile_sales";

  private static final GuideManager INSTANCE = new GuideManager();

  private Context mApplicationContext;

  private final Map<Language, List<TransientGuide>> mServerListedGuides = new ConcurrentHashMap<>();
  private final Map<Language, List<PackageDeal>> mServerListedPackages = new ConcurrentHashMap<>();

  private volatile GuideList mCurrentGuideList = newEmptyGuideList(0);
  private volatile PackageList mCurrentPackageList = new PackageList(0, Collections.<PackageDataModel>emptyList());

  private volatile long mLastSyncDownTime;

  private GuideManager() {
  }

  public static GuideManager getInstance() {
    return INSTANCE;
  }

  /**
   * Builds the lists from the local data, then fetches the server's guide and package lists in
   * the background.
   */
  public void initialize(Context context) {
    mApplicationContext = context.getApplicationContext();
    final Language language = com.garsavex.helpers.LanguageManager.getInstance().getAppLanguage();
    final long userId = com.garsavex.account.UserAccountManager.getInstance().getSignedInUserId();
    rebuildGuideList(userId, language);
    rebuildPackageList(userId, language);
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        try {
          updateGuideList(userId, language);
          updatePackageList(userId, language);
        } catch (RuntimeException e) {
          TwLog.e(GuideManager.class, "Could not load the guide and package lists", e);
        }
      }
    });
  }

  //----------------------------------------------------------------------------------------------
  // Current lists
  //----------------------------------------------------------------------------------------------

  public GuideList getCurrentGuideList() {
    return mCurrentGuideList;
  }

  public PackageList getCurrentPackageList() {
    return mCurrentPackageList;
  }

  /**
   * Rebuilds the guide list, fetching the server list first when none is cached for the language.
   * Blocking.
   */
  public void updateGuideList(long userId, Language language) {
    if (!mServerListedGuides.containsKey(language)) {
      fetchServerListedGuides(language);
    }
    rebuildGuideList(userId, language);
  }

  public void updateGuideListAsync(final long userId, final Language language) {
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        updateGuideList(userId, language);
      }
    });
  }

  /**
   * Rebuilds the package list, fetching the server list first when none is cached for the
   * language. Blocking.
   */
  public void updatePackageList(long userId, Language language) {
    if (!mServerListedPackages.containsKey(language)) {
      fetchServerListedPackages(language);
    }
    rebuildPackageList(userId, language);
  }

  //----------------------------------------------------------------------------------------------
  // Server lists
  //----------------------------------------------------------------------------------------------

  /**
   * Fetches the guide list from the server and rebuilds the guide list. Blocking.
   */
  public void refreshServerListedGuides(long userId, Language language) {
    fetchServerListedGuides(language);
    rebuildGuideList(userId, language);
  }

  /**
   * Fetches the package list from the server and rebuilds the package list. Blocking.
   */
  public void refreshServerListedPackages(long userId, Language language) {
    fetchServerListedPackages(language);
    rebuildPackageList(userId, language);
  }

  public void refreshServerListedPackagesAsync(final long userId, final Language language) {
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        refreshServerListedPackages(userId, language);
      }
    });
  }

  /**
   * The guides the server listed for the language, empty when none were fetched.
   */
  public List<TransientGuide> getCachedServerListedGuides(Language language) {
    final List<TransientGuide> guides = language != null ? mServerListedGuides.get(language) : null;
    return guides != null ? guides : Collections.<TransientGuide>emptyList();
  }

  /**
   * The listed guide with the id, or null.
   */
  public TransientGuide getCachedServerListedGuide(int guideId, Language language) {
    for (TransientGuide guide : getCachedServerListedGuides(language)) {
      if (guide.getGuideId() == guideId) {
        return guide;
      }
    }
    return null;
  }

  public List<PackageDeal> getCachedServerListedPackages(Language language) {
    final List<PackageDeal> packages = language != null ? mServerListedPackages.get(language) : null;
    return packages != null ? packages : Collections.<PackageDeal>emptyList();
  }

  /**
   * The listed package whose in-app product id or common name is the product id, or null.
   */
  public PackageDeal getCachedServerListedPackage(String productId, Language language) {
    if (productId == null) {
      return null;
    }
    for (PackageDeal deal : getCachedServerListedPackages(language)) {
      if (productId.equals(deal.getInAppProductId()) || productId.equals(deal.getCommonName())) {
        return deal;
      }
    }
    return null;
  }

  private boolean fetchServerListedGuides(Language language) {
    if (mApplicationContext == null || language == null) return false;
    final GetListedGuidesResponse response = NetworkManager.getInstance().execute(new GetListedGuidesRequest(mApplicationContext, language));
    if (response == null || !response.isApiStatusOK()) {
      TwLog.w(getClass(), "Could not fetch the listed guides: " + response);
      return false;
    }
    final List<TransientGuide> guides = response.getGuides();
    mServerListedGuides.put(language, Collections.unmodifiableList(new ArrayList<>(guides != null ? guides : Collections.<TransientGuide>emptyList())));
    return true;
  }

  private boolean fetchServerListedPackages(Language language) {
    if (mApplicationContext == null || language == null) return false;
    final GetListedPackagesResponse response = NetworkManager.getInstance().execute(new GetListedPackagesRequest(mApplicationContext, language));
    if (response == null || !response.isApiStatusOK()) {
      TwLog.w(getClass(), "Could not fetch the listed packages: " + response);
      return false;
    }
    final List<PackageDeal> packages = response.getListedPackages();
    mServerListedPackages.put(language, Collections.unmodifiableList(new ArrayList<>(packages != null ? packages : Collections.<PackageDeal>emptyList())));
    return true;
  }

  /**
   * Fetches the guide info (cover, sun times, phrasebook url ...) on a pool thread and hands the
   * response (null when it could not be made) to the consumer on that thread.
   */
  public void getGuideInfo(final int guideId, final Language language, final Consumer<GuideInfoResponse> consumer) {
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        GuideInfoResponse response = null;
        try {
          response = NetworkManager.getInstance().execute(new GuideInfoRequest(mApplicationContext, guideId, language));
        } catch (Exception e) {
          TwLog.e(GuideManager.class, "Guide info request failed", e);
        }
        consumer.consume(response);
      }
    });
  }

  //----------------------------------------------------------------------------------------------
  // Sync with the server's sales
  //----------------------------------------------------------------------------------------------

  public void syncDownAsync(final long userId, final boolean force, final Language language) {
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        syncDown(userId, force, language);
      }
    });
  }

  /**
   * Sends the pending sales, then fetches the sales the server holds for this device and user,
   * stores them and rebuilds both lists. Without force, the fetch is skipped within the server's
   * holdoff time. Blocking.
   */
  public synchronized void syncDown(long userId, boolean force, Language language) {
    final long now = System.currentTimeMillis();
    final long holdoffMillis = AppState.getInstance() != null ? AppState.getInstance().getServerConfig().getGetMobileSalesHoldoffSeconds() * 1000 : 0;
    if (force || mLastSyncDownTime == 0 || now - mLastSyncDownTime >= holdoffMillis) {
      sendPendingMobileSales(language);
      final GetMobileSalesResponse response = NetworkManager.getInstance().execute(new GetMobileSalesRequest(null, 0, mApplicationContext, language));
      if (response != null && response.isApiStatusOK()) {
        mLastSyncDownTime = now;
        storeGuideMobileSales(response.getGuideMobileSales());
        final List<PackageMobileSale> packageSales = response.getPackageMobileSales();
        FileHelper.writeObject(new ArrayList<>(packageSales != null ? packageSales : Collections.<PackageMobileSale>emptyList()), getFile(PACKAGE_MOBILE_SALES_FILE));
      } else {
        TwLog.w(getClass(), "Could not fetch the mobile sales: " + response);
      }
    }
    updateGuideList(userId, language);
    updatePackageList(userId, language);
  }

  private void storeGuideMobileSales(List<GuideMobileSale> sales) {
    if (sales == null) return;
    for (GuideMobileSale sale : sales) {
      storeValueGuide(sale.getGuideId(), sale.getLanguage(), sale.getLocationTypeLabel(), sale.getName(), sale.getLinkedUserId(), sale.getLinkedUserEmail());
    }
  }

  /**
   * Stores a guide the server confirmed as held by the user (or the device, for user 0).
   */
  private void storeValueGuide(int guideId, Language language, LocationTypeLabel label, String name, long linkedUserId, String email) {
    storeGuide(guideId, language, label, name, linkedUserId, email, true);
  }

  private void storeGuide(int guideId, Language language, LocationTypeLabel label, String name, long linkedUserId, String email, boolean isValue) {
    try {
      final DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
      CloudGuide row = helper.getCloudGuideDao().getForGuideAndUser(guideId, linkedUserId);
      final boolean isNew = row == null;
      if (isNew) {
        row = new CloudGuide();
        row.setGuideId(guideId);
        row.setLinkedUserId(linkedUserId);
      }
      if (row.getLanguage() == null) row.setLanguage(language);
      if (label != null) row.setLocationTypeLabel(label);
      if (name != null) row.setFallbackName(name);
      if (email != null) row.setLinkedUserEmail(email);
      // A paid guide stays paid; a free acquisition never downgrades it.
      row.setValue(row.isValue() || isValue);
      row.setDeleted(false);
      row.setKey(calculateGuideKey(row));
      if (isNew) {
        helper.getCloudGuideDao().create(row);
      } else {
        helper.getCloudGuideDao().update(row);
      }
    } catch (SQLException e) {
      TwLog.e(getClass(), "Could not store guide " + guideId, e);
      CrashLogger.getInstance().logException(e);
    }
  }

  private void sendPendingMobileSales(Language language) {
    final List<PendingMobileSale> pending = loadList(PENDING_MOBILE_SALES_FILE);
    if (pending.isEmpty()) return;
    final List<PendingMobileSale> stillPending = new ArrayList<>();
    for (PendingMobileSale sale : pending) {
      final AddMobileSaleResponse response = NetworkManager.getInstance().execute(new AddMobileSaleRequest(mApplicationContext, language, sale));
      if (response == null || response.getException() != null) {
        stillPending.add(sale);
      }
    }
    FileHelper.writeObject(new ArrayList<>(stillPending), getFile(PENDING_MOBILE_SALES_FILE));
  }

  private synchronized void addPendingMobileSale(AddMobileSaleRequest request) {
    final List<PendingMobileSale> pending = new ArrayList<>(loadList(PENDING_MOBILE_SALES_FILE));
    pending.add(new PendingMobileSale(request));
    FileHelper.writeObject(pending, getFile(PENDING_MOBILE_SALES_FILE));
  }

  //----------------------------------------------------------------------------------------------
  // Acquisition and restore
  //----------------------------------------------------------------------------------------------

  /**
   * Records the acquisition of the guide at the server (a purchase when purchaseInfo holds an
   * order), stores the guide for the user and posts AcquireGuideSuccessfulEvent or
   * AcquireGuideFailedEvent. isValue tells a full guide from a free or preview one.
   */
  public void acquireGuideAsync(final Guide guide, final User user, final boolean isValue, final Location location,
                                final InAppPurchaseInformation purchaseInfo, final int couponId, final int discountCouponId) {
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        acquireGuide(guide, user, isValue, location, purchaseInfo, couponId, discountCouponId);
      }
    });
  }

  private void acquireGuide(Guide guide, User user, boolean isValue, Location location,
                            InAppPurchaseInformation purchaseInfo, int couponId, int discountCouponId) {
    final Language language = guide.getLanguage() != null ? guide.getLanguage() : com.garsavex.helpers.LanguageManager.getInstance().getAppLanguage();
    final long userId = user != null ? user.getId() : 0;
    final AddMobileSaleRequest request = new AddMobileSaleRequest(mApplicationContext, language)
        .setLocationId(guide.getGuideId())
        .setUserId(userId)
        .setCouponId(couponId)
        .setDiscountCouponId(discountCouponId)
        .setIsBillable(isValue && purchaseInfo != null && purchaseInfo.getOrderId() != null)
        .setLocation(location);
    if (isValue) {
      request.setMobilePurchaseType(guideProductType(guide) == GuideProductType.MINI ? MobilePurchaseType.BASIC_PAID : MobilePurchaseType.PREMIUM);
    }
    applyPurchaseInformation(request, purchaseInfo);
    request.setContentPartnerProductId(guide.getContentPartnerProductId());

    final AddMobileSaleResponse response = NetworkManager.getInstance().execute(request);
    if (response == null || !response.isApiStatusOK()) {
      if (response == null || response.getException() != null) {
        // Not delivered: it is sent again on the next sync.
        addPendingMobileSale(request);
      }
      EventBus.getDefault().post(new AcquireGuideFailedEvent(APIResponse.getUserMessage(response), APIResponse.getResponseCode(response)));
      return;
    }
    final long linkedUserId = response.getLinkedUserId() != 0 ? response.getLinkedUserId() : userId;
    storeGuide(guide.getGuideId(), language, guide.getLocationTypeLabel(), guide.getName(), linkedUserId, response.getLinkedUserEmail(), isValue);
    rebuildGuideList(userId, language);
    EventBus.getDefault().post(new AcquireGuideSuccessfulEvent(guide.getGuideId(), isValue));
    if (isValue) {
      EventBus.getDefault().post(new ItemPurchasedEvent(Guide.class));
    }
  }

  /**
   * Records the acquisition of the package at the server, syncs the sales and posts
   * AcquirePackageSuccessfulEvent or AcquirePackageFailedEvent.
   */
  public void acquirePackageAsync(final PackageDeal packageDeal, final long userId, final int couponId, final long voucherId,
                                  final boolean isBillable, final InAppPurchaseInformation purchaseInfo, final Location location) {
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        final Language language = packageDeal.getLanguage() != null ? packageDeal.getLanguage() : com.garsavex.helpers.LanguageManager.getInstance().getAppLanguage();
        final AddMobileSaleRequest request = new AddMobileSaleRequest(mApplicationContext, language)
            .setMobilePurchaseType(packageDeal.getPurchaseType() != null ? packageDeal.getPurchaseType() : MobilePurchaseType.PACKAGE)
            .setUserId(userId)
            .setCouponId(packageDeal.getCouponId())
            .setDiscountCouponId(couponId != packageDeal.getCouponId() ? couponId : 0)
            .setVoucherId(voucherId)
            .setIsBillable(isBillable)
            .setLocation(location);
        applyPurchaseInformation(request, purchaseInfo);
        request.setContentPartnerProductId(packageDeal.getContentPartnerProductId());

        final AddMobileSaleResponse response = NetworkManager.getInstance().execute(request);
        if (response == null || !response.isApiStatusOK()) {
          if (response == null || response.getException() != null) {
            addPendingMobileSale(request);
          }
          EventBus.getDefault().post(new AcquirePackageFailedEvent(APIResponse.getUserMessage(response), APIResponse.getResponseCode(response)));
          return;
        }
        syncDown(userId, true, language);
        EventBus.getDefault().post(new AcquirePackageSuccessfulEvent(packageDeal.getCouponId(), response.getUserMessage()));
        EventBus.getDefault().post(new ItemPurchasedEvent(PackageDeal.class));
      }
    });
  }

  private static void applyPurchaseInformation(AddMobileSaleRequest request, InAppPurchaseInformation purchaseInfo) {
    if (purchaseInfo == null) return;
    request.setInAppPurchaseId(purchaseInfo.getInAppProductId())
        .setOrderId(purchaseInfo.getOrderId())
        .setPurchaseToken(purchaseInfo.getPurchaseToken())
        .setCurrency(purchaseInfo.getCurrencyCode())
        .setPricePoint((float) purchaseInfo.getUnformattedPrice());
  }

  /**
   * Asks the server to restore the store purchases, stores the restored guides and posts
   * RestorePurchasesSuccessfulEvent or RestorePurchasesFailedEvent.
   */
  public void restorePurchasesAsync(final List<InAppPurchaseInformation> purchases, final boolean storeOnly, final long userId, final Language language) {
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        final RestorePurchasesResponse response = NetworkManager.getInstance().execute(new RestorePurchasesRequest(purchases, storeOnly, language, mApplicationContext));
        if (response == null || !response.isApiStatusOK()) {
          EventBus.getDefault().post(new RestorePurchasesFailedEvent(APIResponse.getUserMessage(response), APIResponse.getResponseCode(response)));
          return;
        }
        final List<GuideRestoredPurchase> guides = response.getGuideRestoredPurchases() != null ? response.getGuideRestoredPurchases() : Collections.<GuideRestoredPurchase>emptyList();
        final List<PackageRestoredPurchase> packages = response.getPackageRestoredPurchases() != null ? response.getPackageRestoredPurchases() : Collections.<PackageRestoredPurchase>emptyList();
        for (GuideRestoredPurchase restored : guides) {
          storeValueGuide(restored.getGuideId(), restored.getLanguage(), restored.getLocationTypeLabel(), restored.getName(), restored.getLinkedUserId(), restored.getLinkedUserEmail());
        }
        syncDown(userId, true, language);
        EventBus.getDefault().post(new RestorePurchasesSuccessfulEvent(guides, packages));
      }
    });
  }

  //----------------------------------------------------------------------------------------------
  // Local state of held guides
  //----------------------------------------------------------------------------------------------

  /**
   * Marks the guide as downloaded in the language for the user (creating its row when the guide
   * was not held yet) and rebuilds the guide list.
   */
  public void updateGuideDownloaded(int guideId, long userId, Language language, String name, GuideProductType productType) {
    try {
      final DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
      CloudGuide row = findRow(helper, guideId, userId);
      final boolean isNew = row == null;
      if (isNew) {
        row = new CloudGuide();
        row.setGuideId(guideId);
        row.setLinkedUserId(userId);
        row.setValue(false);
        final TransientGuide listed = getCachedServerListedGuide(guideId, language);
        if (listed != null) row.setLocationTypeLabel(listed.getLocationTypeLabel());
      }
      row.setLanguage(language);
      if (name != null) row.setFallbackName(name);
      if (productType != null) row.setProductType(productType);
      row.setLastDownloadedGuide(new Date());
      row.setDeleted(false);
      row.setKey(calculateGuideKey(row));
      if (isNew) {
        helper.getCloudGuideDao().create(row);
      } else {
        helper.getCloudGuideDao().update(row);
      }
    } catch (SQLException e) {
      TwLog.e(getClass(), "Could not mark guide " + guideId + " as downloaded", e);
      CrashLogger.getInstance().logException(e);
    }
    rebuildGuideList(userId, language);
  }

  /**
   * Marks the guide as no longer downloaded (its DB, facilities, photos and phrasebook are gone).
   */
  public void updateGuideDeleted(int guideId) {
    updateRows(guideId, new RowUpdate() {
      @Override
      public void update(CloudGuide row) {
        row.setLastDownloadedGuide(null);
        row.setLastDownloadedFacilities(null);
        row.setLastDownloadedPhotos(null);
        row.setLastDownloadedPhrasebook(null);
      }
    });
  }

  public void updateFacilitiesDownloaded(int guideId) {
    final Date now = new Date();
    updateRows(guideId, new RowUpdate() {
      @Override
      public void update(CloudGuide row) {
        row.setLastDownloadedFacilities(now);
      }
    });
  }

  public void updatePhotosDownloaded(int guideId) {
    final Date now = new Date();
    updateRows(guideId, new RowUpdate() {
      @Override
      public void update(CloudGuide row) {
        row.setLastDownloadedPhotos(now);
      }
    });
  }

  public void updatePhrasebookDownloaded(int guideId) {
    final Date now = new Date();
    updateRows(guideId, new RowUpdate() {
      @Override
      public void update(CloudGuide row) {
        row.setLastDownloadedPhrasebook(now);
      }
    });
  }

  public void updatePhrasebookDeleted(int guideId) {
    updateRows(guideId, new RowUpdate() {
      @Override
      public void update(CloudGuide row) {
        row.setLastDownloadedPhrasebook(null);
      }
    });
  }

  private interface RowUpdate {
    void update(CloudGuide row);
  }

  private void updateRows(int guideId, RowUpdate rowUpdate) {
    try {
      final DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
      for (CloudGuide row : helper.getCloudGuideDao().queryForAll()) {
        if (row.getGuideId() == guideId) {
          rowUpdate.update(row);
          helper.getCloudGuideDao().update(row);
        }
      }
    } catch (SQLException e) {
      TwLog.e(getClass(), "Could not update guide " + guideId, e);
      CrashLogger.getInstance().logException(e);
    }
    final GuideList current = mCurrentGuideList;
    final GuideDataModel model = current.getGuideDataModel(guideId);
    rebuildGuideList(current.getUserId(), model != null && model.getLanguage() != null ? model.getLanguage()
        : com.garsavex.helpers.LanguageManager.getInstance().getAppLanguage());
  }

  private static CloudGuide findRow(DatabaseHelper helper, int guideId, long userId) throws SQLException {
    CloudGuide row = helper.getCloudGuideDao().getForGuideAndUser(guideId, userId);
    if (row == null && userId != 0) {
      row = helper.getCloudGuideDao().getForGuideAndUser(guideId, 0);
    }
    return row;
  }

  //----------------------------------------------------------------------------------------------
  // Guide key
  //----------------------------------------------------------------------------------------------

  /**
   * The integrity key of a held guide: a digest of its id and value state bound to this
   * installation. A row whose stored key differs was changed outside the app.
   */
  public String calculateGuideKey(GuideDataModel guide) {
    return calculateGuideKey(guide.getGuideId(), guide.isValue());
  }

  public String calculateGuideKey(CloudGuide guide) {
    return calculateGuideKey(guide.getGuideId(), guide.isValue());
  }

  private static String calculateGuideKey(int guideId, boolean isValue) {
    final DeviceInfo deviceInfo = DeviceInfo.getInstance();
    final String source = deviceInfo.getInstallId() + ";" + deviceInfo.getUaHash() + ";" + guideId + ";" + (isValue ? 1 : 0);
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return Base64.encodeToString(digest.digest(source.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  //----------------------------------------------------------------------------------------------
  // List building
  //----------------------------------------------------------------------------------------------

  private static GuideList newEmptyGuideList(long userId) {
    return new DefaultGuideList(userId, Collections.<GuideDataModel>emptyList(), Collections.<GuideDataModel>emptyList(),
        new HashMap<Integer, GuideDataModel>(), new HashMap<String, GuideDataModel>());
  }

  private synchronized void rebuildGuideList(long userId, Language language) {
    List<CloudGuide> rows = Collections.emptyList();
    try {
      rows = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao().queryForAll();
    } catch (Exception e) {
      TwLog.e(getClass(), "Could not read the held guides", e);
    }

    // Per guide, the row of this user wins over the device's (user 0) and then any other user's.
    final Map<Integer, CloudGuide> rowByGuideId = new LinkedHashMap<>();
    for (CloudGuide row : rows) {
      final CloudGuide other = rowByGuideId.get(row.getGuideId());
      if (other == null || rank(row, userId) < rank(other, userId)) {
        rowByGuideId.put(row.getGuideId(), row);
      }
    }

    final Map<Integer, GuideDataModel> byId = new HashMap<>();
    final Map<String, GuideDataModel> byProductId = new HashMap<>();
    final List<GuideDataModel> myGuides = new ArrayList<>();
    final List<GuideDataModel> otherGuides = new ArrayList<>();

    for (CloudGuide row : rowByGuideId.values()) {
      final TransientGuide listed = getCachedServerListedGuide(row.getGuideId(), language);
      final GuideDataModel model = newModel(row, listed, language);
      byId.put(model.getGuideId(), model);
      putProductId(byProductId, model);
      if (!row.isDeleted()) {
        myGuides.add(model);
      } else {
        otherGuides.add(model);
      }
    }
    for (TransientGuide listed : getCachedServerListedGuides(language)) {
      if (byId.containsKey(listed.getGuideId())) continue;
      final GuideDataModel model = new GuideDataModel(listed.getGuideId(), language, listed.getLocationTypeLabel(),
          guideProductType(listed), listed.getName(), GuideDataModel.UNACQUIRED_GUIDE_LINKED_USER_ID, false, false,
          null, null, null, null, Collections.<String>emptyList(), listed, null);
      byId.put(model.getGuideId(), model);
      putProductId(byProductId, model);
      otherGuides.add(model);
    }
    mCurrentGuideList = new DefaultGuideList(userId, otherGuides, myGuides, byId, byProductId);
  }

  private static int rank(CloudGuide row, long userId) {
    if (row.getLinkedUserId() == userId) return 0;
    if (row.getLinkedUserId() == 0) return 1;
    return 2;
  }

  private static void putProductId(Map<String, GuideDataModel> byProductId, GuideDataModel model) {
    final TransientGuide guide = model.getTransientGuide();
    final String productId = guide != null ? guide.getInAppProductId() : null;
    if (productId != null) {
      byProductId.put(productId, model);
    }
  }

  private static GuideDataModel newModel(CloudGuide row, TransientGuide listed, Language language) {
    final Language rowLanguage = row.getLanguage() != null ? row.getLanguage() : language;
    TransientGuide transientGuide = listed;
    if (transientGuide == null) {
      transientGuide = new TransientGuide();
      transientGuide.setGuideId(row.getGuideId());
      transientGuide.setLanguage(rowLanguage);
      transientGuide.setName(row.getFallbackName());
      if (row.getLocationTypeLabel() != null) transientGuide.setCategorySubId(row.getLocationTypeLabel().id);
      if (row.getProductType() != null) transientGuide.setProductType(row.getProductType());
    }
    final GuideProductType productType = row.getProductType() != null ? row.getProductType() : guideProductType(transientGuide);
    final String name = listed != null && listed.getName() != null ? listed.getName() : row.getFallbackName();
    final List<String> emails = row.getLinkedUserEmail() != null ? Collections.singletonList(row.getLinkedUserEmail()) : Collections.<String>emptyList();
    return new GuideDataModel(row.getGuideId(), rowLanguage,
        row.getLocationTypeLabel() != null ? row.getLocationTypeLabel() : transientGuide.getLocationTypeLabel(),
        productType, name, row.getLinkedUserId(), row.isValue(), row.isDeleted(), row.getLastDownloadedGuide(),
        row.getLastDownloadedFacilities(), row.getLastDownloadedPhotos(), row.getLastDownloadedPhrasebook(),
        emails, transientGuide, row.getKey());
  }

  private static GuideProductType guideProductType(Guide guide) {
    try {
      return guide.getProductType();
    } catch (IllegalStateException e) {
      return null;
    }
  }

  private synchronized void rebuildPackageList(long userId, Language language) {
    final List<PackageMobileSale> sales = loadList(PACKAGE_MOBILE_SALES_FILE);
    // Per coupon, the sale of this user wins over the device's and then any other user's.
    final Map<Integer, PackageMobileSale> saleByCouponId = new HashMap<>();
    for (PackageMobileSale sale : sales) {
      final PackageMobileSale other = saleByCouponId.get(sale.getCouponId());
      if (other == null || saleRank(sale, userId) < saleRank(other, userId)) {
        saleByCouponId.put(sale.getCouponId(), sale);
      }
    }
    final List<PackageDataModel> packages = new ArrayList<>();
    for (PackageDeal deal : getCachedServerListedPackages(language)) {
      final PackageMobileSale sale = saleByCouponId.remove(deal.getCouponId());
      packages.add(newPackageModel(deal.getCouponId(), language, sale != null ? sale.getName() : deal.getTitle(), sale, deal, deal.isPromotedPackageDeal()));
    }
    for (PackageMobileSale sale : saleByCouponId.values()) {
      packages.add(newPackageModel(sale.getCouponId(), sale.getLanguage(), sale.getName(), sale, null, false));
    }
    final PackageList packageList = new PackageList(userId, packages);
    mCurrentPackageList = packageList;
    EventBus.getDefault().post(new PackageListUpdatedEvent(packageList));
  }

  private static int saleRank(PackageMobileSale sale, long userId) {
    if (sale.getLinkedUserId() == userId) return 0;
    if (sale.getLinkedUserId() == 0) return 1;
    return 2;
  }

  private static PackageDataModel newPackageModel(int couponId, Language language, String name, PackageMobileSale sale,
                                                  PackageDeal deal, boolean isPromoted) {
    if (sale == null) {
      return new PackageDataModel(couponId, language, name, PackageDataModel.UNACQUIRED_PACKAGE_LINKED_USER_ID,
          Collections.<String>emptyList(), null, 0, deal, isPromoted);
    }
    final List<String> emails = sale.getLinkedUserEmail() != null ? Collections.singletonList(sale.getLinkedUserEmail()) : Collections.<String>emptyList();
    return new PackageDataModel(couponId, language, name, sale.getLinkedUserId(), emails, sale.getNotification(),
        sale.getUsesLeft(), deal, isPromoted);
  }

  //----------------------------------------------------------------------------------------------
  // Files
  //----------------------------------------------------------------------------------------------

  private File getFile(String name) {
    return new File(mApplicationContext.getFilesDir(), name);
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> loadList(String name) {
    if (mApplicationContext == null) return Collections.emptyList();
    final File file = getFile(name);
    if (!file.exists()) return Collections.emptyList();
    final Object object = FileHelper.loadObject(file);
    return object instanceof List ? (List<T>) object : Collections.<T>emptyList();
  }
}
