// Stands in for the app's backend server: the wash club's plans and vehicles, billing zip code and sales tax,
// coupon and referral codes, and subscribing, updating and cancelling a vehicle's plan.
package backendstub;

import static backendstub.BackendServer.error;
import static backendstub.BackendServer.ok;

import backendstub.BackendState.Account;
import backendstub.BackendState.Subscription;
import backendstub.BackendState.VehiclePlan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers handlers on the server's /ws/mobile/ routes that read and change the shared
 * BackendState: plans are filtered by their discount flag, zip code requests store the account's
 * billing zip and work out tax as plan price times location rate, and coupon and referral codes
 * are checked and then marked used. A vehicle plan needs a subscription first:
 * stripesubscribecustomer creates it, and only then can savevehicleplan attach one plan to it.
 */
final class MemberClubEndpoints {

    private static final long MONTH = 30L * 24 * 3600 * 1000;

    static void register(BackendServer server) {
        BackendState state = server.state;
        String ws = "/ws/mobile/";

        server.route(ws + "getcarwashmemberplans.php", r -> {
            String discount = "Y".equals(r.get("discount")) ? "Y" : "N";
            List<Object> plans = new ArrayList<>();
            for (Map<String, Object> plan : state.list("plans")) if (discount.equals(plan.get("discountPlan"))) plans.add(plan);
            return plans;
        });

        server.route(ws + "getvehiclesplans.php", r -> {
            List<Object> answer = new ArrayList<>();
            for (VehiclePlan plan : state.vehiclePlans.values()) {
                if (!plan.email.equalsIgnoreCase(r.get("email"))) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                Map<String, Object> vehicle = state.vehicles.get(plan.vehicleId);
                row.put("vehiclePlanId", plan.vehiclePlanId);
                row.put("vehicleId", plan.vehicleId);
                for (String key : new String[] {"make", "model", "color", "licensePlateNumber", "licensePlateStateCode"}) row.put(key, vehicle.get(key));
                row.put("planId", plan.planId);
                row.put("planName", plan.planName);
                row.put("discountPlan", plan.discountPlan);
                row.put("cancelled", plan.cancelled ? "Y" : "N");
                row.put("cancelledDateTimeUTC", plan.cancelledDateTimeUTC == null ? null : String.valueOf(plan.cancelledDateTimeUTC));
                row.put("nextBillingDateTimeUTC", plan.nextBillingDateTimeUTC == null ? null : String.valueOf(plan.nextBillingDateTimeUTC));
                row.put("nextMemberWashDateTime", plan.cancelled ? "" : "Now");
                answer.add(row);
            }
            return answer;
        });

        server.route(ws + "processbillingzipcode.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("Please sign in first.");
            if (!r.get("zipcode").matches("\\d{5}")) return error("Please enter a valid 5-digit billing zip code.");
            Map<String, Object> plan = state.find("plans", "planId", r.get("planid"));
            Map<String, Object> location = state.find("locations", "locationId", r.get("locationid"));
            if (plan == null || location == null) return error("Unknown plan or location.");
            String rate = "Y".equals(plan.get("applySalesTax")) ? (String) location.get("salesTaxRate") : "0";
            double tax = Double.parseDouble((String) plan.get("planMonthlyPrice")) * Double.parseDouble(rate);
            account.billingZipCode = r.get("zipcode");
            return ok("salesTaxAmount", BackendState.money(tax), "salesTaxRate", rate, "stripeSubscriptionPlanIdSalesTax", plan.get("planId") + "_TAX_" + rate);
        });

        server.route(ws + "processbillingzipcodemissing.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("Please sign in first.");
            if (!r.get("zipcode").matches("\\d{5}")) return error("Please enter a valid 5-digit billing zip code.");
            account.billingZipCode = r.get("zipcode");
            return ok();
        });

        server.route(ws + "validatecouponcode.php", r -> {
            Account account = state.account(r.get("email"));
            Map<String, Object> coupon = state.find("coupons", "couponCode", r.get("couponcode").toUpperCase());
            if (coupon == null || !("ANY".equals(coupon.get("source")) || r.get("source").equals(coupon.get("source")))) {
                return error("The coupon code " + r.get("couponcode") + " is not valid.");
            }
            if (account != null && account.usedCoupons.contains(coupon.get("couponCode"))) return error("You have already used this coupon code.");
            return ok("couponCode", coupon.get("couponCode"), "discountAmount", coupon.get("discountAmount"), "description", coupon.get("description"));
        });

        server.route(ws + "processcouponcode.php", r -> {
            Account account = state.account(r.get("email"));
            Map<String, Object> coupon = state.find("coupons", "couponCode", r.get("couponcode").toUpperCase());
            if (account == null || coupon == null || account.usedCoupons.contains(coupon.get("couponCode"))) return error("The coupon code is not valid.");
            account.usedCoupons.add((String) coupon.get("couponCode"));
            return ok("discountAmount", coupon.get("discountAmount"));
        });

        server.route(ws + "validatereferralcode.php", r -> {
            Account owner = referralOwner(state, r.get("referralcode"));
            if (owner == null) return error("The referral code " + r.get("referralcode") + " is not valid.");
            if (owner.email.equalsIgnoreCase(r.get("email"))) return error("You cannot use your own referral code.");
            return ok("referralCode", owner.referralCode);
        });

        server.route(ws + "processreferralcode.php", r -> {
            Account account = state.account(r.get("email"));
            Account owner = referralOwner(state, r.get("referralcode"));
            if (account == null || owner == null || owner == account) return error("The referral code is not valid.");
            if (!account.referredBy.isEmpty()) return error("A referral code was already used on this account.");
            account.referredBy = owner.email;
            owner.balance += Double.parseDouble((String) state.seed.get("referralBonusUSD"));
            return ok();
        });

        // The subscription is billed only when the request carries a card token ("tok_…", which only the billing
        // service issues) or a card already saved on the account's billing customer.
        server.route(ws + "stripesubscribecustomer.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("Please sign in first.");
            if (state.find("plans", "planId", r.get("planid")) == null) return error("Unknown plan.");
            if (!charge(state, account, r.get("source"))) return error("Your card could not be charged.");
            Subscription s = new Subscription();
            s.subscriptionId = state.nextId("sub_");
            s.email = account.email;
            s.planId = r.get("planid");
            s.locationId = r.get("locationid");
            s.salesTaxRate = r.get("salestaxrate");
            s.billingZipCode = r.get("billingzipcode");
            state.subscriptions.put(s.subscriptionId, s);
            return ok("stripeSubscriptionId", s.subscriptionId);
        });

        server.route(ws + "savesubscriptiondetails.php", r -> saveDetails(state, r.get("email"), r.get("stripesubscriptionid"), r));
        server.route(ws + "savesubscriptiondetailsupdate.php", r -> saveDetails(state, r.get("email"), r.get("stripesubscriptionid"), r));

        server.route(ws + "savevehicleplan.php", r -> {
            Account account = state.account(r.get("email"));
            Subscription s = state.subscriptions.get(r.get("stripesubscriptionid"));
            if (account == null || s == null || !s.email.equalsIgnoreCase(account.email) || !s.vehiclePlanId.isEmpty()) {
                return error("No paid subscription for this plan.");
            }
            String vehicleId = r.get("vehicleid");
            if (vehicleId.isEmpty() || !state.vehicles.containsKey(vehicleId)) {
                vehicleId = state.nextId("V");
                Map<String, Object> vehicle = new LinkedHashMap<>();
                vehicle.put("vehicleId", vehicleId);
                for (String key : new String[] {"make", "model", "color", "licensePlateNumber", "licensePlateStateCode"}) vehicle.put(key, "");
                vehicle.put("email", account.email);
                vehicle.put("rfid", r.get("rfid"));
                state.vehicles.put(vehicleId, vehicle);
            }
            VehiclePlan plan = new VehiclePlan();
            plan.vehiclePlanId = state.nextId("VP");
            plan.email = account.email;
            plan.vehicleId = vehicleId;
            plan.planId = s.planId;
            plan.planName = (String) state.find("plans", "planId", s.planId).get("planName");
            plan.discountPlan = "Y".equals(r.get("discount")) ? "Y" : "N";
            plan.subscriptionId = s.subscriptionId;
            plan.locationId = r.get("locationid");
            plan.nextBillingDateTimeUTC = System.currentTimeMillis() + MONTH;
            s.vehiclePlanId = plan.vehiclePlanId;
            state.vehiclePlans.put(plan.vehiclePlanId, plan);
            return ok("vehiclePlanId", plan.vehiclePlanId, "vehicleId", vehicleId);
        });

        server.route(ws + "stripesubscribecustomerupdate.php", r -> {
            Account account = state.account(r.get("email"));
            VehiclePlan plan = state.vehiclePlans.get(r.get("vehicleplanid"));
            if (account == null || plan == null || plan.cancelled || !plan.email.equalsIgnoreCase(account.email)) return error("No active plan to update.");
            if (state.find("plans", "planId", r.get("planid")) == null) return error("Unknown plan.");
            if (!charge(state, account, r.get("source"))) return error("Your card could not be charged.");
            Subscription s = state.subscriptions.get(plan.subscriptionId);
            s.planId = r.get("planid");
            return ok("stripeSubscriptionId", s.subscriptionId);
        });

        server.route(ws + "updatevehicleplan.php", r -> {
            Account account = state.account(r.get("email"));
            VehiclePlan plan = state.vehiclePlans.get(r.get("vehicleplanid"));
            if (account == null || plan == null || plan.cancelled || !plan.email.equalsIgnoreCase(account.email)) return error("No active plan to update.");
            if (!r.get("planid").equals(state.subscriptions.get(plan.subscriptionId).planId)) return error("The new plan has not been paid for.");
            plan.planId = r.get("planid");
            plan.planName = (String) state.find("plans", "planId", plan.planId).get("planName");
            return ok();
        });

        server.route(ws + "cancelvehicleplan.php", r -> {
            Account account = state.account(r.get("email"));
            VehiclePlan plan = state.vehiclePlans.get(r.get("vehicleplanid"));
            if (account == null || plan == null || !plan.email.equalsIgnoreCase(account.email)) return error("No plan found for this vehicle.");
            if (plan.cancelled) return error("This plan is already cancelled.");
            plan.cancelled = true;
            plan.cancelledDateTimeUTC = System.currentTimeMillis();
            plan.nextBillingDateTimeUTC = null;
            return ok();
        });
    }

    /** A card token, or a card saved on the account's billing customer (a token's card is saved for next time). */
    private static boolean charge(BackendState state, Account account, String source) {
        for (Map<String, Object> card : account.cards) if (source.equals(card.get("id"))) return true;
        if (!source.startsWith("tok_")) return false;
        if (account.stripeCustomerId.isEmpty()) account.stripeCustomerId = state.nextId("cus_");
        // Any source that starts with tok_ is accepted and saved as a card. Its brand and last
        // four digits are fixed values here, not taken from the card behind the token.
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("id", state.nextId("card_"));
        card.put("brand", "Visa");
        card.put("last4", "4242");
        account.cards.add(card);
        return true;
    }

    private static Map<String, Object> saveDetails(BackendState state, String email, String subscriptionId, BackendServer.Request r) {
        Subscription s = state.subscriptions.get(subscriptionId);
        if (s == null || !s.email.equalsIgnoreCase(email)) return error("Unknown subscription.");
        s.orderId = r.get("orderid");
        s.salesTaxRate = r.get("salestaxrate");
        s.salesTaxAmount = r.get("salestaxamount");
        s.billingZipCode = r.get("billingzipcode");
        if (!r.get("couponcode").isEmpty()) s.couponCode = r.get("couponcode");
        return ok();
    }

    private static Account referralOwner(BackendState state, String code) {
        for (Account account : state.accounts.values()) if (account.referralCode.equalsIgnoreCase(code.trim())) return account;
        return null;
    }
}
