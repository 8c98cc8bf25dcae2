package com.garsavex.stubs.apiserver;

/**
 * What only tests may do to the replacement server's store: add a coupon, add a receipt a store
 * issued (with a store stand-in set to paid), read the recorded sales.
 */
public final class StoreAccess {
    private StoreAccess() {
    }

    public static void addCoupon(ApiServer server, int id, String code, int locationId, String productId, int uses) {
        Store.Coupon coupon = new Store.Coupon();
        coupon.id = id;
        coupon.code = code;
        coupon.locationId = locationId;
        coupon.productId = productId;
        coupon.usesLeft = uses;
        synchronized (server) {
            server.store.coupons.add(coupon);
        }
    }

    public static void addStoreReceipt(ApiServer server, String purchaseToken) {
        synchronized (server) {
            server.store.storeReceipts.add(purchaseToken);
        }
    }

    /** A sale of the guide the user made on another device (the server holds it for the user). */
    public static void addSale(ApiServer server, int guideId, String email) {
        synchronized (server) {
            Store.Sale sale = new Store.Sale();
            sale.id = 9000 + server.store.sales.size();
            sale.guideId = guideId;
            sale.productId = "guide_" + guideId;
            sale.device = "another-device";
            for (Accounts.User user : server.accounts.users.values()) {
                sale.userId = user.email.equalsIgnoreCase(email) ? user.id : sale.userId;
            }
            server.store.sales.add(sale);
        }
    }

    /** A sale of the package (its product id) that the server holds for the device (bought there before). */
    public static void addPackageSale(ApiServer server, String productId, String device) {
        synchronized (server) {
            Store.Sale sale = new Store.Sale();
            sale.id = 9000 + server.store.sales.size();
            sale.productId = productId;
            sale.device = device;
            server.store.sales.add(sale);
        }
    }

    /** The guide ids of the recorded sales, with their user ids ("1001:0"). */
    public static String sales(ApiServer server) {
        StringBuilder sb = new StringBuilder();
        synchronized (server) {
            for (Store.Sale sale : server.store.sales) {
                sb.append(sb.length() == 0 ? "" : ",").append(sale.guideId).append(':').append(sale.userId);
            }
        }
        return sb.toString();
    }

    /** How many devices redeemed the coupon. */
    public static int redemptions(ApiServer server, String code) {
        synchronized (server) {
            for (Store.Coupon coupon : server.store.coupons) {
                if (coupon.code.equals(code)) return coupon.devices.size();
            }
        }
        return -1;
    }
}
