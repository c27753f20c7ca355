// Stands in for the app's backend server: starting a member's wash at the bay (wash controller, IoT device and
// tunnel QR codes; Exacta and Unitec bay triggers and their status), the POS type of a program and the re-pricing
// of extras when a member checks in at another location.
package backendstub;

import static backendstub.BackendServer.ok;

import backendstub.BackendServer.Endpoint;
import backendstub.BackendServer.Request;
import backendstub.BackendState.Account;
import backendstub.BackendState.Transaction;
import backendstub.BackendState.VehiclePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ActivationEndpoints {

    static void register(BackendServer server) {
        BackendState state = server.state;

        Endpoint qrCode = r -> {
            Account account = state.account(r.get("email"));
            String refusal = memberRefusal(state, account, r);
            if (refusal != null) return error("responseMessage", refusal);
            Map<String, Object> program = state.find("programs", "programId", r.get("programid"));
            WashCodeEndpoints.issue(state, account, program, r, "MEMBER", "");
            return ok("responseMessage", "Your " + program.get("programName") + " has started. Please pull forward.");
        };
        server.route("/ws/washddi/automaticwashactivation/processrequestmember.php", qrCode);
        server.route("/ws/iotdevice/automaticwashactivation/processrequestmember.php", qrCode);
        server.route("/ws/tunneldevice/processrequestmember.php", qrCode);

        Endpoint bayTrigger = r -> {
            Account account = state.account(r.get("email"));
            String refusal = memberRefusal(state, account, r);
            if (refusal != null) return error("responseMessage", refusal);
            Map<String, Object> program = state.find("programs", "programId", r.get("programid"));
            Transaction t = state.newTransaction("baytrigger", account.email, r.get("programid"), r.get("locationid"), 0);
            WashCodeEndpoints.issue(state, account, program, r, "MEMBER", t.transactionId);
            return ok("responseMessage", "Contacting the wash bay...", "transactionId", t.transactionId);
        };
        server.route("/ws/exacta/washbaytriggermember.php", bayTrigger);
        server.route("/ws/unitec/washbaytriggermember.php", bayTrigger);
        server.route("/ws/exacta/getwashbaytriggertransactionstatus.php", r -> WashCodeEndpoints.status(state, r));
        server.route("/ws/unitec/gettransactionstatus.php", r -> WashCodeEndpoints.status(state, r));

        server.route("/ws/mobile/getcarwashpostype.php", r -> {
            Map<String, Object> location = state.find("locations", "locationId", r.get("locationid"));
            if (location == null || state.find("programs", "programId", r.get("programid")) == null) return BackendServer.error("Unknown location or program.");
            return ok("posType", location.get("posType"));
        });

        // Extras come as "extraId|price|salesTax,…"; they are priced again at the new location's prices and tax.
        server.route("/ws/mobile/processcarwashmenulocationchangeextras.php", r -> {
            Map<String, Object> location = state.find("locations", "locationId", r.get("locationid"));
            if (location == null) {
                return error("responseMessage", "Unknown car wash location.", "canProceed", false, "priceAdjustment", false, "extras", "",
                        "activationMethod", "", "posType", "");
            }
            if (!((List<?>) location.get("programIds")).contains(r.get("programid"))) {
                return ok("canProceed", false, "priceAdjustment", false, "extras", "", "activationMethod", "", "posType", "",
                        "responseMessage", "Your wash is not offered at " + location.get("locationName") + ". Please choose another wash.");
            }
            double taxRate = Double.parseDouble((String) location.get("salesTaxRate"));
            boolean adjusted = false;
            List<String> extras = new ArrayList<>();
            for (String item : r.get("extras").split(",")) {
                if (item.isEmpty()) continue;
                String[] parts = item.split("\\|");
                Map<String, Object> extra = state.find("extras", "extraId", parts[0]);
                if (extra == null) {
                    adjusted = true; // not offered here: dropped
                    continue;
                }
                double price = Double.parseDouble((String) extra.get("price"));
                String priced = parts[0] + "|" + BackendState.money(price) + "|" + BackendState.money(price * taxRate);
                adjusted |= !priced.equals(item);
                extras.add(priced);
            }
            return ok("canProceed", true, "priceAdjustment", adjusted, "extras", String.join(",", extras),
                    "activationMethod", location.get("activationMethod"), "posType", location.get("posType"),
                    "responseMessage", adjusted ? "The prices of your extras differ at " + location.get("locationName") + " and have been updated."
                            : "You are checked in at " + location.get("locationName") + ".");
        });
    }

    /** Why this member's wash can't start (vehicle plan, program, location or QR code), or null when it can. */
    private static String memberRefusal(BackendState state, Account account, Request r) {
        VehiclePlan plan = WashCodeEndpoints.memberPlan(state, account, r);
        if (plan == null) return "This vehicle has no active Wash Club plan.";
        if (state.find("programs", "programId", r.get("programid")) == null) return "Unknown wash program.";
        String refusal = WashCodeEndpoints.programRefusal(state, plan, r);
        if (refusal != null) return refusal;
        return r.get("qrcodeid").isEmpty() ? "The QR code could not be read. Please scan it again." : null;
    }

    /** {"error": true} plus the key/value pairs: these web services show their "responseMessage" on errors too. */
    private static Map<String, Object> error(Object... keyValues) {
        Map<String, Object> map = BackendServer.ok(keyValues);
        map.put("error", true);
        return map;
    }
}
