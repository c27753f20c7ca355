// Stands in for the app's backend server: network app, app content, menu, devices, account sign-up, settings,
// push, location, balance, loyalty, referral, usage and the billing (Stripe/Moneris) customer web services.
package backendstub;

import static backendstub.BackendServer.error;
import static backendstub.BackendServer.ok;

import backendstub.BackendServer.Request;
import backendstub.BackendState.Account;
import backendstub.BackendState.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ContentEndpoints {

    static void register(BackendServer server) {
        BackendState state = server.state;
        String ws = "/ws/mobile/";

        server.route(ws + "getnetworkappcontent.php", r -> {
            Map<String, Object> app = state.seed("networkapp");
            if (!r.get("networkappid").equals(app.get("networkAppId"))) return error("Unknown network app.");
            return ok("networkapp", app, "locations", state.list("locations"));
        });

        server.route(ws + "getappcontent.php", r -> {
            List<Map<String, Object>> locations = locations(state, r.get("appid"));
            if (locations.isEmpty()) return error("Unknown app.");
            Map<String, Object> content = Json.copy(state.seed("appContent"));
            content.put("locations", locations);
            Account account = state.account(r.get("email"));
            Device device = state.devices.get(r.get("deviceid"));
            boolean member = account != null && !state.activePlans(account.email).isEmpty();

            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("activeSubscription", member ? "Y" : "N");
            settings.put("phoneNumber", account == null ? "" : account.phone);
            settings.put("enablePushNotifications", device == null || device.pushNotifications ? "Y" : "N");
            settings.put("enableTextMessages", account != null && account.textMessages ? "Y" : "N");
            content.put("settings", settings);

            Map<String, Object> balance = new LinkedHashMap<>();
            balance.put("virtualCardName", state.seed.get("virtualCardName"));
            balance.put("balanceAmount", BackendState.money(account == null ? 0 : account.balance));
            balance.put("downloadCredit", state.seed.get("downloadCredit"));
            balance.put("downloadCreditReceived", account != null && account.downloadCreditReceived ? "Y" : "N");
            balance.put("reloadAmounts", state.seed.get("reloadAmounts"));
            content.put("balance", balance);

            Map<String, Object> points = new LinkedHashMap<>();
            points.put("balance", String.valueOf(account == null ? 0 : account.loyaltyPoints));
            points.put("rewards", state.list("rewards"));
            content.put("loyaltypoints", points);

            Map<String, Object> referral = new LinkedHashMap<>();
            referral.put("referralCode", account == null ? "....." : account.referralCode);
            referral.put("referralIncentiveDescription", state.seed.get("referralIncentiveDescription"));
            referral.put("referralBonusUSD", state.seed.get("referralBonusUSD"));
            content.put("referralcode", referral);

            Map<String, Object> membership = state.child(content, "carwashmembership");
            membership.put("purchased", member ? "Y" : "N");
            for (Object item : (List<?>) membership.get("programs")) { // each program with the plans that cover it
                @SuppressWarnings("unchecked") Map<String, Object> program = (Map<String, Object>) item;
                List<Object> planIds = new ArrayList<>();
                for (Map<String, Object> plan : state.list("plans")) if (program.get("programId").equals(plan.get("programId"))) planIds.add(plan.get("planId"));
                program.put("planIds", planIds);
            }
            Map<String, Object> fleet = state.child(content, "carwashfleet");
            fleet.put("activeMember", account != null && account.fleetMember ? "Y" : "N");
            fleet.put("companyName", account != null && account.fleetMember ? account.lastName : "");

            List<Object> subscriptions = new ArrayList<>();
            for (Map<String, Object> plan : state.list("plans")) {
                if ("Y".equals(plan.get("discountPlan"))) continue;
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("planId", plan.get("planId"));
                s.put("planName", plan.get("planName"));
                s.put("primaryPlan", plan.get("primaryPlan"));
                s.put("monthlyAmountUSD", plan.get("planMonthlyPrice"));
                subscriptions.add(s);
            }
            content.put("subscriptions", subscriptions);
            return content;
        });

        server.route(ws + "getmenuitems.php", r -> locations(state, r.get("appid")).isEmpty() ? new ArrayList<>() : state.list("menuItems"));

        server.route(ws + "getpushnotificationhistory.php", r -> state.list("pushNotifications"));

        server.route(ws + "createappuserdevice.php", r -> {
            if (locations(state, r.get("appid")).isEmpty()) return error("Unknown app.");
            Device device = new Device();
            device.deviceId = state.nextId("D");
            device.osType = r.get("ostype");
            device.osVersion = r.get("osversion");
            device.deviceModel = r.get("devicemodel");
            state.devices.put(device.deviceId, device);
            return ok("deviceId", device.deviceId);
        });

        server.route(ws + "logaccess.php", r -> {
            Device device = state.devices.get(r.get("deviceid"));
            if (device == null) return error("Unknown device.");
            device.accessCount++;
            return ok();
        });

        server.route(ws + "savelocationid.php", r -> {
            Device device = state.devices.get(r.get("deviceid"));
            if (device == null) return error("Unknown device.");
            if (state.find("locations", "locationId", r.get("locationid")) == null) return error("Unknown location.");
            device.locationId = r.get("locationid");
            return ok();
        });

        server.route(ws + "savedevicetokenplayerid.php", r -> {
            Device device = state.devices.get(r.get("deviceid"));
            if (device == null) return error("Unknown device.");
            device.deviceToken = r.get("devicetoken");
            device.playerId = r.get("playerid");
            return ok();
        });

        server.route(ws + "senddebugmessage.php", r -> record(state, r));
        server.route(ws + "processnfctag.php", r -> record(state, r));

        server.route(ws + "accountsignup.php", r -> {
            String email = r.get("email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Please enter a valid e-mail address.");
            if (r.get("password").length() < 6) return error("Your password must have at least 6 characters.");
            if (state.account(email) != null) return error("An account already exists for " + email + ". Please sign in.");
            Account account = state.newAccount(email);
            account.password = r.get("password");
            account.firstName = r.get("firstname");
            account.lastName = r.get("lastname");
            account.birthday = r.get("birthday");
            account.phone = r.get("phone");
            account.locationId = r.get("locationid");
            return ok("accessToken", account.accessToken);
        });

        server.route(ws + "updatepushnotificationsetting.php", r -> {
            Device device = state.devices.get(r.get("deviceid"));
            if (device == null) return error("Unknown device.");
            device.pushNotifications = "Y".equals(r.get("enabled"));
            return ok();
        });

        server.route(ws + "updatetextmessagesetting.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("No account for this e-mail address.");
            account.textMessages = "Y".equals(r.get("enabled"));
            return ok();
        });

        server.route(ws + "updatebalance.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("No account for this e-mail address.");
            String appId = r.get("appid");
            String blueprint = r.get("deviceid") + "." + appId + "." + r.get("email") + ".1.0." + r.get("amount");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hash = Base64.getEncoder().encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)));
            if (!hash.equals(r.get("hash"))) return error("The request could not be verified.");
            double amount = Double.parseDouble(r.get("amount"));
            if (amount <= 0) return error("Invalid amount.");
            account.balance += amount;
            return ok("balanceAmount", BackendState.money(account.balance));
        });

        server.route(ws + "redeemloyaltypointsreward.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("Please sign in to redeem rewards.");
            Map<String, Object> reward = state.find("rewards", "rewardId", r.get("rewardid"));
            if (reward == null) return error("This reward is no longer available.");
            int required = BackendState.number(reward.get("pointsRequired"));
            if (account.loyaltyPoints < required) {
                return error("You need " + required + " points for this reward; you have " + account.loyaltyPoints + ".");
            }
            account.loyaltyPoints -= required;
            if ("Y".equals(reward.get("balanceReward"))) {
                account.balance += Double.parseDouble((String) reward.get("balanceCreditAmount"));
            }
            return ok("loyaltyPointsBalance", String.valueOf(account.loyaltyPoints));
        });

        server.route(ws + "getcarwashusage.php", r -> {
            Account account = state.account(r.get("email"));
            return account == null ? new ArrayList<>() : account.washes;
        });

        server.route(ws + "stripecreatecustomerid.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("No account for this e-mail address.");
            if (account.stripeCustomerId.isEmpty()) account.stripeCustomerId = state.nextId("cus_");
            return ok("customerId", account.stripeCustomerId);
        });

        server.route(ws + "stripegetcustomer.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null || account.stripeCustomerId.isEmpty()) return error("No customer.");
            Map<String, Object> sources = new LinkedHashMap<>();
            sources.put("data", account.cards);
            return ok("id", account.stripeCustomerId, "email", account.email,
                    "default_source", account.cards.isEmpty() ? null : account.cards.get(account.cards.size() - 1).get("id"),
                    "sources", sources);
        });

        server.route(ws + "monerisgetcustomer.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("No customer.");
            return ok("email", account.email, "balanceAmount", BackendState.money(account.balance));
        });
    }

    /** The app's locations, as the app content and network app give them. */
    static List<Map<String, Object>> locations(BackendState state, String appId) {
        List<Map<String, Object>> locations = new ArrayList<>();
        for (Map<String, Object> location : state.list("locations")) if (appId.equals(location.get("appId"))) locations.add(location);
        return locations;
    }

    private static Map<String, Object> record(BackendState state, Request r) {
        Map<String, Object> entry = new LinkedHashMap<>(r.params);
        entry.put("path", r.path);
        state.log.add(entry);
        return ok();
    }
}
