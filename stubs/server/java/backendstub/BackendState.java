// Stands in for the app's backend server: its data (the seed from backend-seed.json plus accounts, devices,
// wash codes, transactions and plans recorded as requests come in). Tests read it, and test code alone may set up
// what only a payment would give (a paid order, a pre-authorization, a fleet account).
package backendstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendState {

    public static class Account {
        public String email, password, firstName, lastName, phone, birthday, locationId, accessToken, referralCode;
        public String referredBy = "", billingZipCode = "", stripeCustomerId = "";
        public double balance;
        public int loyaltyPoints;
        public boolean downloadCreditReceived, textMessages = true, fleetMember;
        /** Card sources saved on the billing customer: {id, brand, last4}. */
        public final List<Map<String, Object>> cards = new ArrayList<>();
        public final List<String> usedCoupons = new ArrayList<>();
        /** The account's washes, newest last: {programName, source, locationName, price, createDateTimeUTC}. */
        public final List<Map<String, Object>> washes = new ArrayList<>();
        /** Rain-check washes owed to the account (a test gives them; nothing in the seed does). */
        public final List<Map<String, Object>> rainChecks = new ArrayList<>();
    }

    public static class Device {
        public String deviceId, osType, osVersion, deviceModel, locationId = "", deviceToken = "", playerId = "";
        public boolean pushNotifications = true;
        public int accessCount;
    }

    /** A billing subscription, made only by a subscribe request that carries a card token. */
    public static class Subscription {
        public String subscriptionId, email, planId, locationId, vehiclePlanId = "";
        public String salesTaxRate = "", salesTaxAmount = "", couponCode = "", billingZipCode = "", orderId = "";
    }

    public static class VehiclePlan {
        public String vehiclePlanId, email, vehicleId, planId, planName, discountPlan = "N", subscriptionId, locationId;
        public boolean cancelled;
        public Long cancelledDateTimeUTC, nextBillingDateTimeUTC;
    }

    /** A payment or wash-bay transaction, polled through the status web services. */
    public static class Transaction {
        public String transactionId, email, kind, programId, locationId;
        public double totalAmount, chargeAmount, couponAmount, balanceBefore, balanceAfter;
        public int polls;
        public boolean activationSuccess = true;
    }

    public final Map<String, Object> seed;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> vehicles = new LinkedHashMap<>();
    public final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    public final Map<String, VehiclePlan> vehiclePlans = new LinkedHashMap<>();
    public final Map<String, Transaction> transactions = new LinkedHashMap<>();
    /** Wash codes issued, code → {washCode, barcodeValue, email, programId, source, transactionId}. */
    public final Map<String, Map<String, Object>> washCodes = new LinkedHashMap<>();
    /** Paid wash orders not yet turned into a code: order id → program id. Nothing but test code fills it. */
    public final Map<String, String> paidOrders = new LinkedHashMap<>();
    /** Debug messages, NFC tags, access logs and other things only recorded. */
    public final List<Map<String, Object>> log = new ArrayList<>();
    private int counter = 1000;

    @SuppressWarnings("unchecked")
    BackendState(String seedJson) {
        seed = (Map<String, Object>) Json.parse(seedJson);
        for (Map<String, Object> a : list("accounts")) {
            Account account = new Account();
            account.email = (String) a.get("email");
            account.password = (String) a.get("password");
            account.firstName = (String) a.get("firstName");
            account.lastName = (String) a.get("lastName");
            account.phone = (String) a.get("phone");
            account.birthday = "";
            account.locationId = (String) a.get("locationId");
            account.referralCode = (String) a.get("referralCode");
            account.accessToken = nextId("token");
            accounts.put(account.email.toLowerCase(), account);
            for (Map<String, Object> v : (List<Map<String, Object>>) a.get("vehicles")) {
                Map<String, Object> vehicle = new LinkedHashMap<>(v);
                vehicle.put("email", account.email);
                vehicles.put((String) vehicle.get("vehicleId"), vehicle);
            }
        }
    }

    /** A seed list, e.g. "plans", "programs", "locations", "coupons", "rewards". */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) seed.get(name);
    }

    /** A seed object, e.g. "networkapp", "appContent". */
    @SuppressWarnings("unchecked")
    public Map<String, Object> seed(String name) {
        return (Map<String, Object>) seed.get(name);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> child(Map<String, Object> map, String name) {
        return (Map<String, Object>) map.get(name);
    }

    /** The seed list's entry whose field equals value, or null. */
    public Map<String, Object> find(String list, String field, String value) {
        for (Map<String, Object> item : list(list)) if (value.equals(item.get(field))) return item;
        return null;
    }

    public synchronized String nextId(String prefix) {
        return prefix + (++counter);
    }

    public Account account(String email) {
        return accounts.get(email.trim().toLowerCase());
    }

    public Account newAccount(String email) {
        Account account = new Account();
        account.email = email;
        account.accessToken = nextId("token");
        account.referralCode = "REF" + (++counter);
        account.loyaltyPoints = number(seed.get("signUpLoyaltyPoints"));
        accounts.put(email.toLowerCase(), account);
        return account;
    }

    /** The account's vehicle plans that are not cancelled. */
    public List<VehiclePlan> activePlans(String email) {
        List<VehiclePlan> active = new ArrayList<>();
        for (VehiclePlan plan : vehiclePlans.values()) {
            if (plan.email.equalsIgnoreCase(email) && !plan.cancelled) active.add(plan);
        }
        return active;
    }

    public Transaction newTransaction(String kind, String email, String programId, String locationId, double amount) {
        Transaction t = new Transaction();
        t.transactionId = nextId("T");
        t.kind = kind;
        t.email = email;
        t.programId = programId;
        t.locationId = locationId;
        t.totalAmount = amount;
        t.chargeAmount = amount;
        Account account = account(email);
        t.balanceBefore = t.balanceAfter = account == null ? 0 : account.balance;
        transactions.put(t.transactionId, t);
        return t;
    }

    /** Test set-up only: a card pre-authorization of this amount, as a payment screen would make; returns its id. */
    public String preauthorize(String email, String programId, String locationId, double amount) {
        return newTransaction("preauthorization", email, programId, locationId, amount).transactionId;
    }

    static int number(Object value) {
        return value == null ? 0 : (int) Double.parseDouble(String.valueOf(value));
    }

    static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }
}
