// Stands in for the app's backend server: wash codes for bought washes, pre-authorized washes, rain checks, fleet
// and membership washes, the barcode and QR code images, and the status of the transactions behind them.
package backendstub;

import static backendstub.BackendServer.error;
import static backendstub.BackendServer.ok;

import backendstub.BackendServer.Request;
import backendstub.BackendState.Account;
import backendstub.BackendState.Transaction;
import backendstub.BackendState.VehiclePlan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers route handlers that issue random six-digit wash codes into the shared BackendState.
 * Before issuing, each route checks the account together with the paid order, pre-authorization,
 * rain check, fleet flag or vehicle plan it needs. Except for free vacuum codes, issue also logs
 * the wash and adds loyalty points. Transaction status follows a fixed script based on how many
 * times it has been polled, not on any real wash. The barcode routes render PNG images with ZXing.
 */
final class WashCodeEndpoints {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BackendServer server) {
        BackendState state = server.state;
        String ws = "/ws/mobile/";

        server.route(ws + "getcarwashcodepurchase.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("Please sign in first.");
            Map<String, Object> program = state.find("programs", "programId", r.get("programid"));
            if (program == null) return error("Unknown wash program.");
            if (!r.get("programid").equals(state.paidOrders.get(r.get("orderid")))) return error("No paid order " + r.get("orderid") + " for this wash.");
            state.paidOrders.remove(r.get("orderid"));
            Map<String, Object> code = issue(state, account, program, r, "PURCHASE", "");
            return ok("washCode", code.get("washCode"), "barcodeValue", code.get("barcodeValue"),
                    "freeVacuumCode", issue(state, account, state.find("programs", "programId", "vacuum"), r, "VACUUM", "").get("washCode"));
        });

        server.route(ws + "getcarwashcodepurchasepreauthorize.php", r -> {
            Account account = state.account(r.get("email"));
            Transaction t = state.transactions.get(r.get("transactionid"));
            if (account == null || t == null || !"preauthorization".equals(t.kind) || !t.email.equalsIgnoreCase(account.email)) {
                return error("No card pre-authorization " + r.get("transactionid") + " for this account.");
            }
            Map<String, Object> program = state.find("programs", "programId", r.get("programid"));
            if (program == null) return error("Unknown wash program.");
            t.kind = "purchase";
            t.totalAmount = Double.parseDouble((String) program.get("price"));
            Map<String, Object> code = issue(state, account, program, r, "PURCHASE", t.transactionId);
            return ok("washCode", code.get("washCode"), "barcodeValue", code.get("barcodeValue"), "transactionId", t.transactionId);
        });

        server.route(ws + "getraincheckwashes.php", r -> {
            Account account = state.account(r.get("email"));
            return account == null ? new ArrayList<>() : account.rainChecks;
        });

        server.route(ws + "getcarwashcoderaincheck.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null) return error("Please sign in first.");
            for (Iterator<Map<String, Object>> i = account.rainChecks.iterator(); i.hasNext(); ) {
                Map<String, Object> rainCheck = i.next();
                if (r.get("raincheckwashid").equals(rainCheck.get("rainCheckWashId"))) {
                    i.remove();
                    Map<String, Object> program = new LinkedHashMap<>();
                    program.put("programId", rainCheck.get("programId"));
                    program.put("programName", rainCheck.get("programName"));
                    program.put("price", "0.00");
                    Map<String, Object> code = issue(state, account, program, r, "RAINCHECK", "");
                    return ok("washCode", code.get("washCode"), "barcodeValue", code.get("barcodeValue"));
                }
            }
            return error("This rain check has already been used or has expired.");
        });

        server.route(ws + "getcarwashcodefleet.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null || !account.fleetMember) return error("This account is not part of a fleet. Please contact us to set one up.");
            Map<String, Object> program = state.find("programs", "programId", r.get("programid"));
            if (program == null) return error("Unknown wash program.");
            String transactionId = "";
            if (!r.get("preauthamount").isEmpty()) {
                transactionId = state.newTransaction("fleet", account.email, r.get("programid"), r.get("locationid"),
                        Double.parseDouble((String) program.get("price"))).transactionId;
            }
            Map<String, Object> code = issue(state, account, program, r, "FLEET", transactionId);
            return ok("washCode", code.get("washCode"), "barcodeValue", code.get("barcodeValue"), "transactionId", transactionId);
        });

        server.route(ws + "getcarwashcode.php", r -> {
            Account account = state.account(r.get("email"));
            if (account == null || state.activePlans(account.email).isEmpty()) return error("You have no active membership.");
            Map<String, Object> program = state.find("programs", "programId", r.get("programid"));
            if (program == null) return error("Unknown wash program.");
            Map<String, Object> code = issue(state, account, program, r, "MEMBER", "");
            return ok("washCode", code.get("washCode"), "barcodeValue", code.get("barcodeValue"));
        });

        server.route(ws + "getcarwashcodemember.php", r -> {
            Account account = state.account(r.get("email"));
            VehiclePlan plan = memberPlan(state, account, r);
            if (plan == null) return error("This vehicle has no active Wash Club plan.");
            Map<String, Object> program = state.find("programs", "programId", r.get("programid"));
            if (program == null) return error("Unknown wash program.");
            String refusal = programRefusal(state, plan, r);
            if (refusal != null) return error(refusal);
            String transactionId = "";
            String preauth = r.get("preauthamount");
            if (!preauth.isEmpty() && !preauth.equals("null") && Double.parseDouble(preauth) > 0) {
                transactionId = state.newTransaction("member", account.email, r.get("programid"), r.get("locationid"), Double.parseDouble(preauth)).transactionId;
            }
            Map<String, Object> code = issue(state, account, program, r, "MEMBER", transactionId);
            return ok("washCode", code.get("washCode"), "barcodeValue", code.get("barcodeValue"), "transactionId", transactionId);
        });

        server.route(ws + "getvehicledetails.php", r -> {
            Map<String, Object> vehicle = state.vehicles.get(r.get("id"));
            return vehicle == null ? error("Unknown vehicle.") : ok("vehicleId", vehicle.get("vehicleId"), "make", vehicle.get("make"),
                    "model", vehicle.get("model"), "color", vehicle.get("color"),
                    "licensePlateNumber", vehicle.get("licensePlateNumber"), "licensePlateStateCode", vehicle.get("licensePlateStateCode"));
        });

        server.route("/ws/exacta/gettransactionstatus.php", r -> status(state, r));

        server.route("/lib/barcode/barcode.php", r -> {
            String type = r.get("codetype").toLowerCase();
            BarcodeFormat format = type.equals("qrcode") ? BarcodeFormat.QR_CODE
                    : type.equals("code39") ? BarcodeFormat.CODE_39 : BarcodeFormat.CODE_128;
            int height = format == BarcodeFormat.QR_CODE ? 200 : 100;
            return image(new MultiFormatWriter().encode(r.get("text"), format, format == BarcodeFormat.QR_CODE ? 200 : 300, height));
        });

        server.route("/lib/qrcode/getqrcode.php", r -> image(new MultiFormatWriter().encode(r.get("code"), BarcodeFormat.QR_CODE, 200, 200)));
    }

    /** The request's vehicle plan, when it is the account's and not cancelled. */
    static VehiclePlan memberPlan(BackendState state, Account account, Request r) {
        VehiclePlan plan = state.vehiclePlans.get(r.get("vehicleplanid"));
        return account == null || plan == null || plan.cancelled || !plan.email.equalsIgnoreCase(account.email) ? null : plan;
    }

    /** Why the vehicle's plan can't start the requested program at the requested location, or null when it can. */
    static String programRefusal(BackendState state, VehiclePlan plan, Request r) {
        Map<String, Object> planRow = state.find("plans", "planId", plan.planId);
        if (planRow == null || !r.get("programid").equals(planRow.get("programId"))) return "Your Wash Club plan does not include this wash.";
        Map<String, Object> location = state.find("locations", "locationId", r.get("locationid"));
        if (location == null || !((List<?>) location.get("programIds")).contains(r.get("programid"))) return "This wash is not offered at this location.";
        return null;
    }

    /** A new wash code for this program, recorded as one of the account's washes (which earns loyalty points). */
    static Map<String, Object> issue(BackendState state, Account account, Map<String, Object> program, Request r, String source, String transactionId) {
        String washCode;
        do {
            washCode = String.format("%06d", RANDOM.nextInt(1000000));
        } while (state.washCodes.containsKey(washCode));
        Map<String, Object> code = new LinkedHashMap<>();
        code.put("washCode", washCode);
        code.put("barcodeValue", washCode);
        code.put("email", account.email);
        code.put("programId", program.get("programId"));
        code.put("source", source);
        code.put("transactionId", transactionId);
        state.washCodes.put(washCode, code);
        if (source.equals("VACUUM")) return code; // comes free with a bought wash

        Map<String, Object> location = state.find("locations", "locationId", r.get("locationid"));
        Map<String, Object> wash = new LinkedHashMap<>();
        wash.put("programName", program.get("programName"));
        wash.put("source", source);
        wash.put("locationName", location == null ? "" : location.get("locationName"));
        wash.put("price", source.equals("PURCHASE") ? program.get("price") : "0.00");
        wash.put("createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        wash.put("washCode", washCode);
        account.washes.add(wash);
        account.loyaltyPoints += BackendState.number(state.seed.get("pointsPerWash"));
        return code;
    }

    /** A transaction's status: pending on its first poll, complete after it (a purchase then takes the balance first). */
    static Map<String, Object> status(BackendState state, Request r) {
        Transaction t = state.transactions.get(r.get("id"));
        if (t == null) return error("Unknown transaction.");
        if (t.polls++ == 0) {
            return ok("transactionComplete", "N", "responseMessage", "Waiting for the wash to start...", "washActivationSuccess", "N");
        }
        if (t.polls == 2 && "purchase".equals(t.kind)) {
            Account account = state.account(t.email);
            t.balanceBefore = account.balance;
            double used = Math.min(account.balance, t.totalAmount);
            account.balance -= used;
            t.balanceAfter = account.balance;
            t.chargeAmount = t.totalAmount - used;
        }
        return ok("transactionComplete", "Y", "responseMessage", t.activationSuccess ? "Your wash has started. Enjoy!" : "The wash could not be started.",
                "washActivationSuccess", t.activationSuccess ? "Y" : "N",
                "totalAmount", BackendState.money(t.totalAmount), "chargeAmount", BackendState.money(t.chargeAmount),
                "accountBalance", BackendState.money(t.balanceBefore), "accountBalanceUpdated", BackendState.money(t.balanceAfter),
                "couponAmount", BackendState.money(t.couponAmount));
    }

    private static byte[] image(BitMatrix matrix) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(matrix, "png", out);
        return out.toByteArray();
    }
}
