/*
 * Stand-in for the factory's web API (JSON over HTTP) and for the HTTP config server. Rows are
 * kept in memory, seeded from stubs/seed.json, and every reply is computed from them; the calls
 * that write change them. POST /api/<file>.php takes the app's JSON body; GET /config/<name>
 * serves the config files from the folder it is given.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public class WebApiStub {
    public final JSONObject tables;
    private final File configDir;
    private HttpServer server;

    public WebApiStub(File seed, File configDir) throws Exception {
        this.tables = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        this.configDir = configDir;
    }

    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<JSONObject> rows(String table) {
        JSONArray array = tables.optJSONArray(table);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    private JSONArray select(String table, Predicate<JSONObject> where) {
        JSONArray found = new JSONArray();
        for (JSONObject row : rows(table)) if (where.test(row)) found.put(row);
        return found;
    }

    private JSONObject first(String table, Predicate<JSONObject> where) {
        return select(table, where).optJSONObject(0);
    }

    private JSONArray newestFirst(JSONArray rows) {
        JSONArray reversed = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) reversed.put(rows.opt(i));
        return reversed;
    }

    private void remove(String table, JSONObject row) {
        JSONArray array = tables.optJSONArray(table);
        for (int i = 0; i < array.length(); i++) if (array.opt(i) == row) array.remove(i);
    }

    private static JSONObject status(boolean ok, int affected) throws Exception {
        return new JSONObject().put("status", ok ? "success" : "fail").put("affected_rows", affected);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            int code = 200;
            if (path.startsWith("/config/") && new File(configDir, path.substring(8)).isFile()) {
                reply = Files.readAllBytes(new File(configDir, path.substring(8)).toPath());
            } else if (path.startsWith("/api/") && path.endsWith(".php")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object answer = answer(path.substring(5, path.length() - 4), new JSONObject(body));
                reply = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                reply = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(code, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** The reply to one request: a JSON array or object. */
    Object answer(String file, JSONObject in) throws Exception {
        String cmd = in.optString("cmd");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        switch (file + ":" + cmd) {
            case "nst_user_master:search":
                return select("nst_user_master", r -> r.optString("id").equals(in.optString("id")));
            case "nst_ws_machine_master:search":
                return tables.optJSONArray("nst_ws_machine_master");
            case "nst_direct_employee_master:search":
                return select("nst_direct_employee_master", r -> r.optString("EMPLOYEE_ID").equals(in.optString("EMPLOYEE_ID")));
            case "nst_manpower_alloc_plan:search": {
                String day = in.optString("BEG_EFF_DATE");
                return select("nst_manpower_alloc_plan", r -> r.optString("EMPLOYEE_ID").equals(in.optString("EMPLOYEE_ID"))
                        && r.optString("BEG_EFF_DATE").compareTo(day) <= 0 && r.optString("END_EFF_DATE").compareTo(day) >= 0);
            }
            case "nst_manpower_actual_plan:check_transaction":
                return newestFirst(select("nst_manpower_actual_plan", r -> r.optString("EMPLOYEE_ID").equals(in.optString("EMPLOYEE_ID"))));
            case "nst_manpower_actual_plan:add": {
                JSONArray rows = in.getJSONArray("manpower_datas");
                for (int i = 0; i < rows.length(); i++) tables.getJSONArray("nst_manpower_actual_plan").put(rows.getJSONObject(i));
                return status(true, rows.length());
            }
            case "nst_item_master:search":
                return select("nst_item_master", r -> r.optString("item_no").equals(in.optString("item_no")));
            case "nst_prod_inst_daily:scan": {
                JSONObject job = first("nst_prod_inst_daily", r -> r.optString("prod_date").equals(in.optString("prod_date"))
                        && r.optString("ws_cd").equals(in.optString("ws_cd")) && r.optString("ws_no").equals(in.optString("ws_no"))
                        && r.optString("ws_2d").equals(in.optString("ws_2d")) && r.optString("seq_cd").equals(in.optString("seq_cd"))
                        && r.optString("item_no").equals(in.optString("item_no")));
                if (job == null) return new JSONObject();
                job.put("scan_user", in.optString("scan_user")).put("scan_date", in.optString("scan_date")).put("shift", in.optString("shift"));
                return job;
            }
            case "nst_serial_no:search": {
                JSONObject serial = first("nst_serial_no", r -> r.optString("ws_2d").equals(in.optString("ws_2d")));
                if (serial == null) return new JSONArray();
                serial.put("seq_no", serial.getInt("seq_no") + 1).put("ws_year", today.substring(2, 4))
                        .put("ws_month", today.substring(4, 6)).put("ws_day", today.substring(6, 8));
                return new JSONArray().put(serial);
            }
            case "nst_compl_input:get-last-slip-status": {
                JSONObject slip = newestFirst(select("nst_compl_input", r -> r.optString("ws_cd").equals(in.optString("ws_cd"))
                        && r.optString("item_no").equals(in.optString("item_no")) && r.optString("doc_no").equals(in.optString("doc_no")))).optJSONObject(0);
                if (slip == null) return new JSONArray();
                return new JSONArray().put(new JSONObject().put("Doc_Status", slip.optString("doc_status"))
                        .put("JON_TBL_FLAG", slip.optString("jon_tbl_flag")).put("SLIP_NO", slip.optString("slip_no"))
                        .put("time_in_sec", String.valueOf((System.currentTimeMillis() - slip.getLong("created")) / 1000)));
            }
            case "nst_compl_input:add": {
                JSONObject detail = in.getJSONObject("slip_detail");
                in.remove("slip_detail");
                in.put("created", System.currentTimeMillis());
                tables.getJSONArray("nst_compl_input").put(in);
                tables.getJSONArray("nst_slip_detail").put(detail.put("doc_no", in.optString("doc_no")).put("ok_qty", in.optString("ok_qty")));
                return status(true, 1);
            }
            case "nst_compl_input:search":
            case "nst_slip_detail:search":
                return select(file, r -> r.optString(file.equals("nst_slip_detail") ? "slip_cd" : "slip_no").equals(in.optString("slip_cd")));
            case "nst_compl_input:scan": {
                JSONObject slip = first("nst_compl_input", r -> r.optString("slip_no").equals(in.optString("slip_cd")));
                JSONObject job = slip == null ? null : first("nst_prod_inst_daily", r -> r.optString("doc_no").equals(slip.optString("doc_no")));
                if (job == null) return status(false, 0);
                slip.put("jon_tbl_flag", "1");
                job.put("total_qty", job.getDouble("total_qty") + number(slip.optString("ok_qty")));
                job.put("total_ng", job.getDouble("total_ng") + number(slip.optString("ng_qty")));
                job.put("status", job.getDouble("total_qty") >= job.getDouble("target_qty") ? 2 : 1);
                return status(true, 2);
            }
            case "nst_compl_input:reprint": {
                JSONObject detail = first("nst_slip_detail", r -> r.optString("slip_cd").equals(in.optString("slip_cd")));
                if (detail == null) return new JSONObject().put("affected_rows", "0");
                first("nst_compl_input", r -> r.optString("slip_no").equals(in.optString("slip_cd"))).put("re_prt_flag", 1);
                return new JSONObject().put("affected_rows", "1").put("slip_detail", detail);
            }
            case "nst_compl_input:delete": {
                JSONObject slip = first("nst_compl_input", r -> r.optString("slip_no").equals(in.optString("slip_cd")));
                if (slip != null) remove("nst_compl_input", slip);
                return status(slip != null, slip != null ? 1 : 0);
            }
            case "nst_compo_detail:delete": {
                // Gives back the component usage booked for the slip's qty, then drops its detail.
                JSONObject detail = first("nst_slip_detail", r -> r.optString("slip_cd").equals(in.optString("slip_cd")));
                if (detail == null) return status(false, 0);
                JSONArray parts = select("nst_compo_detail", r -> r.optString("Doc_no").equals(detail.optString("doc_no")));
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.getJSONObject(i);
                    part.put("ACTUAL_USAGE", part.getDouble("ACTUAL_USAGE") - number(detail.optString("ok_qty")) * part.getDouble("UNIT_USAGE"));
                }
                remove("nst_slip_detail", detail);
                return status(true, parts.length() + 1);
            }
            case "nst_compo_detail:check_condition": {
                // With the interlock on, every component must have enough checked-in qty left for
                // the completion; otherwise the usage is booked.
                double qty = number(in.optString("completion_qty"));
                JSONArray parts = select("nst_compo_detail", r -> r.optString("Doc_no").equals(in.optString("doc_no")));
                JSONArray short_parts = new JSONArray();
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.getJSONObject(i);
                    double missing = qty * part.getDouble("UNIT_USAGE") - (part.getDouble("Inp_qty") - part.getDouble("ACTUAL_USAGE"));
                    if (missing > 0) short_parts.put(new JSONObject().put("ITEM_NO", part.getString("ITEM_NO")).put("Outstanding_usage", String.valueOf(missing)));
                }
                if (in.optString("interlock").equals("1") && short_parts.length() > 0) return short_parts;
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.getJSONObject(i);
                    part.put("ACTUAL_USAGE", part.getDouble("ACTUAL_USAGE") + qty * part.getDouble("UNIT_USAGE"));
                }
                return status(true, parts.length());
            }
            case "nst_compo_detail:nst-error-log":
                tables.getJSONArray("nst_error_log").put(new JSONObject(in.getString("NST_ERROR_LOG")));
                return status(true, 1);
            case "nst_compo_detail:get-component-detail":
                return select("nst_compo_detail", r -> r.optString("Doc_no").equals(in.optString("id")));
            case "nst_compo_detail:get-check-progress-table": {
                JSONArray table = new JSONArray();
                for (JSONObject part : rows("nst_compo_detail")) {
                    if (part.optString("Doc_no").equals(in.optString("mo_no"))) table.put(progressRow(part));
                }
                return table;
            }
            case "nst_compo_detail:get-last-trace-trans":
                return newestFirst(select("nst_trace_trans", r -> r.optString("SLIP_NO").equals(in.optString("slip_no"))
                        && r.optString("CHILD_ITEM_NO").equals(in.optString("child_item_no"))
                        && r.optString("LABELPRINT_DATE").equals(in.optString("labelprint_date"))));
            case "nst_compo_detail:label-confirm": {
                // The trace is always kept; a priority item's row also takes its new input qty and
                // status.
                JSONObject posted = in.getJSONObject("Nst_compo_detail");
                JSONObject trace = new JSONObject(in.getString("NST_TRACE_TRANS")).put("USER_ID", in.optString("user_id"));
                tables.getJSONArray("nst_trace_trans").put(trace);
                if (posted.optString("PRIORITY_FLAG").equals("0")) return status(true, 1);
                JSONObject part = first("nst_compo_detail", r -> r.optString("Doc_no").equals(posted.optString("Doc_no"))
                        && r.optString("ITEM_NO").equals(posted.optString("ITEM_NO")));
                if (part == null) return status(false, 1);
                part.put("Inp_qty", posted.getDouble("Inp_qty")).put("Sts_cd", posted.optString("Sts_cd"));
                return status(true, 2);
            }
            default:
                return new JSONObject().put("status", "unknown request " + file + ":" + cmd);
        }
    }

    private static JSONObject progressRow(JSONObject part) throws Exception {
        return new JSONObject().put("CHILD_ITEM_NO", part.get("ITEM_NO")).put("CHILD_ITEM_DESC", part.get("ITEM_DESC"))
                .put("Dmd_qty", part.get("Dmd_qty")).put("Outstanding_qty", part.getDouble("Dmd_qty") - part.getDouble("Inp_qty"))
                .put("UOM", part.get("UOM")).put("Sts_cd", part.get("Sts_cd")).put("Inp_qty", part.get("Inp_qty"))
                .put("PARENT_ITEM_NO", part.get("PARENT_ITEM_NO")).put("PARENT_ITEM_DESC", part.get("PARENT_ITEM_DESC"));
    }
}
