// Stands in for the app's PHP backend: POST /<name>.php with form fields, JSON answers computed from data.json and what was posted before.
package com.melnetro.humqadam.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {

    public static final File DATA_FILE = new File("stubs/server/data.json");
    static final String[] STAGE_LISTS = {"Rh", "Rf", "Bs", "Ds", "Ts", "Ss"};
    static final String[] SCHOOL_KEYS = {"Id", "Code", "Name", "Province", "District", "Dropped", "Survey", "Sor", "Disqualified", "Dangerous", "Hss", "WorkStartDate", "WorkEndDate", "WorkProgress"};
    static final String[] LOGIN_KEYS = {"BoqItems", "BoqUnits", "Reasons", "DocumentTypes", "Designations", "DistrictEngineers", "Facilities", "HssFacilities", "Sections", "Questions"};
    // endpoint (without .php) and the params it requires
    static final String[] ENDPOINTS = {"version:", "login:Username,Password", "register:DeviceId", "location:Latitude,Longitude",
            "check-school:School", "get-school-recent-entry:School", "get-school-stages:School,Block", "save-school-member:School,Type,Name,Designation",
            "save-sor:School,EmisCode", "sor-section:School,Code,Section", "sor-completed:School,Code", "sor-picture:Code,FileName,FileData",
            "save-survey:School,Code", "survey-section:School,Code,Section", "survey-completed:School,Code", "survey-picture:Code,FileName,FileData",
            "save-inspection-zip:FileName,FileData", "save-qa-inspection:InspectionCode,School,Block,Stage", "save-qa-observation:InspectionCode,School",
            "save-qa-status:InspectionCode,School,Stage,Status", "save-qa-document:InspectionCode,DocumentName,DocumentData",
            "save-document-entry:EntryCode,School,Type", "save-special-inspection:InspectionCode,School", "save-community-inspection-revised:InspectionCode,School"};

    private final HttpServer server;
    private final File dataDir;
    private final JSONObject data;
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    private final Map<String, JSONObject> started = new HashMap<String, JSONObject>();
    private final Set<String> qaInspections = new HashSet<String>();
    private final Map<String, String> inspections = new HashMap<String, String>();
    private String lastUser = "";
    private int sequence;

    private BackendServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        data = new JSONObject(new String(Files.readAllBytes(DATA_FILE.toPath()), "UTF-8"));
        File[] saved = new File(dataDir, "received").listFiles();
        if (saved != null) {
            Arrays.sort(saved);
            for (File file : saved) {
                String name = file.getName();
                answer(name.substring(7, name.length() - 5), new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")), false);
            }
            sequence = saved.length;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static BackendServer start(int port, File dataDir) throws Exception {
        return new BackendServer(port, dataDir);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "target/server-data"));
        System.out.println("Humqadam backend stand-in at http://localhost:" + backend.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // Every request posted to the endpoint ("save-sor" or "save-sor.php") since start, as its params
    public synchronized List<JSONObject> received(String endpoint) {
        return new ArrayList<JSONObject>(list(endpoint.replaceAll("\\.php$", "")));
    }

    private List<JSONObject> list(String name) {
        if (!received.containsKey(name)) received.put(name, new ArrayList<JSONObject>());
        return received.get(name);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll("^/+|\\.php$", "");
        JSONObject answer;
        try {
            JSONObject params = new JSONObject();
            for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            answer = answer(name, params, true);
        } catch (Exception e) {
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] body = (answer == null ? error("Unknown endpoint: " + name) : answer).toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // The answer to one request; live requests are recorded and, when they change the store, saved for the next start
    synchronized JSONObject answer(String name, JSONObject params, boolean live) throws Exception {
        if (live) list(name).add(params);
        String required = null;
        for (String endpoint : ENDPOINTS) {
            if (endpoint.startsWith(name + ":")) required = endpoint.substring(name.length() + 1);
        }
        if (required == null) return null;
        try {
            for (String key : required.split(",")) {
                check(key.isEmpty() || !params.optString(key).trim().isEmpty(), "Missing parameter: " + key);
            }
            JSONObject answer = process(name, params);
            if (live && !name.startsWith("get-") && !name.equals("version") && !name.equals("check-school")) {
                File file = new File(dataDir, "received/" + String.format("%06d-%s.json", ++sequence, name));
                file.getParentFile().mkdirs();
                write(file, params.toString().getBytes("UTF-8"));
            }
            return answer;
        } catch (IllegalArgumentException | JSONException | IOException e) {
            return error(e.getMessage());
        }
    }

    private JSONObject process(String name, JSONObject params) throws Exception {
        JSONObject answer = ok("OK");
        JSONObject school = null;
        if (params.has("School")) {
            school = find(data.getJSONArray("Schools"), name.equals("check-school") ? "Code" : "Id", params.getString("School").trim());
            check(school != null, name.equals("check-school") ? "Invalid EMIS Code or You don't have permissions!" : "Unknown school: " + params.getString("School"));
        }
        String kind = name.startsWith("sor") ? "SOR" : "EMIS";
        switch (name) {
            case "version":
                // a release published as version.json in the data folder is the current version, else data.json's
                File release = new File(dataDir, "version.json");
                JSONObject version = release.exists() ? new JSONObject(new String(Files.readAllBytes(release.toPath()), "UTF-8")) : data.getJSONObject("Version");
                return answer.put("Version", version.getString("Version")).put("Code", version.get("Code"));
            case "login":
                JSONObject user = find(data.getJSONArray("Users"), "Username", params.getString("Username"));
                check(user != null && user.getString("Password").equals(params.getString("Password")), "Invalid Username or Password!");
                lastUser = user.getString("Name");
                return login(user);
            case "check-school":
                answer = schoolRecord(school).put("Status", "OK").put("Message", "School found");
                return answer.put("AllUsers", allUsers());
            case "get-school-recent-entry":
                JSONObject recent = school.optJSONObject("Recent");
                check(recent != null, "No inspection entry found for this school");
                for (Iterator<String> keys = recent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.put(key, recent.get(key));
                }
                return answer;
            case "get-school-stages":
                String blockId = params.getString("Block").trim();
                JSONObject block = block(school, blockId);
                String work = block.getString("Work"), storey = block.getString("Storey");
                String kindOfList = work.equalsIgnoreCase("R") ? "Rh" : work.equalsIgnoreCase("F") ? "Rf" : block.getString("Design").equalsIgnoreCase("B") ? "Bs"
                        : storey.equalsIgnoreCase("D") ? "Ds" : storey.equalsIgnoreCase("T") ? "Ts" : "Ss";
                JSONArray stages = stageList(kindOfList);
                JSONObject progress = school.optJSONObject("Progress") == null ? null : school.getJSONObject("Progress").optJSONObject(blockId);
                int[] statuses = new int[stages.length()];
                for (int i = 0; i < stages.length(); i++) statuses[i] = status(stages, stages.getJSONObject(i), progress);
                for (int i = 0; i < stages.length(); i++) stages.getJSONObject(i).put("status", statuses[i]);
                return answer.put("Stages", stages);
            case "save-school-member":
                JSONArray members = school.getJSONArray("Members");
                String clientId = params.optString("Id");
                if (clientId.isEmpty() || find(members, "ClientId", clientId) == null) {
                    check(data.getJSONObject("Designations").has(params.getString("Designation")), "Unknown designation: " + params.getString("Designation"));
                    int next = 1;
                    for (int s = 0; s < data.getJSONArray("Schools").length(); s++) {
                        JSONArray list = data.getJSONArray("Schools").getJSONObject(s).getJSONArray("Members");
                        for (int m = 0; m < list.length(); m++) {
                            JSONObject member = list.getJSONObject(m);
                            next = Math.max(next, member.optInt("Id") + 1);
                            if (list == members) check(!(member.getString("Type").equals(params.getString("Type")) && member.getString("Name").equalsIgnoreCase(params.getString("Name"))
                                    && member.getString("Designation").equals(params.getString("Designation"))), "A Member with same Name/Designation already exists!");
                        }
                    }
                    JSONObject member = new JSONObject().put("Id", String.valueOf(next)).put("Name", params.getString("Name")).put("Type", params.getString("Type"))
                            .put("Designation", params.getString("Designation")).put("Phone", params.optString("Phone"));
                    if (!clientId.isEmpty()) member.put("ClientId", clientId);
                    members.put(member);
                }
                return ok("Member Added successfully!").put("Members", members);
            case "save-sor":
            case "save-survey":
                String code = params.optString(name.equals("save-sor") ? "EmisCode" : "Code");
                kind = name.equals("save-sor") ? "SOR" : "EMIS";
                check(school.getString("Code").equalsIgnoreCase(code), "EMIS Code " + code + " does not belong to school " + school.getString("Id"));
                check(!school.getString(name.equals("save-sor") ? "Sor" : "Survey").equalsIgnoreCase("Y"), "Already completed for this school");
                started.put(kind + code, new JSONObject().put("Entry", params).put("Sections", new JSONObject()).put("Pictures", new JSONArray()));
                return ok(kind.equals("SOR") ? "SOR saved" : "Survey saved");
            case "sor-section":
            case "survey-section":
            case "sor-completed":
            case "survey-completed":
            case "sor-picture":
            case "survey-picture":
                JSONObject entry = started.get(kind + params.getString("Code"));
                check(entry != null, (kind.equals("SOR") ? "SOR" : "Survey") + " of " + params.getString("Code") + " was never started");
                if (name.endsWith("-picture")) {
                    entry.getJSONArray("Pictures").put(store(kind + params.getString("Code"), params.getString("FileName"), params.getString("FileData")));
                } else if (name.endsWith("-section")) {
                    int section = Integer.parseInt(params.getString("Section").trim());
                    check(section >= 1 && section <= (kind.equals("SOR") ? 4 : data.getJSONArray("Sections").length()), "Unknown section: " + section);
                    entry.getJSONObject("Sections").put(params.has("Index") ? section + "-block" + params.getString("Index") : String.valueOf(section), params);
                } else {
                    school.put(kind.equals("SOR") ? "Sor" : "Survey", "Y");
                }
                return ok("Saved");
            case "save-inspection-zip":
                String fileName = params.getString("FileName");
                if (!inspections.containsKey(fileName)) {
                    Map<String, byte[]> files = new HashMap<String, byte[]>();
                    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(decode(fileName, params.getString("FileData"))));
                    for (ZipEntry zipEntry; (zipEntry = zip.getNextEntry()) != null; ) files.put(new File(zipEntry.getName()).getName(), readAll(zip));
                    check(files.containsKey("inspection.txt") && files.containsKey("status.txt"), "The zip holds no inspection.txt and status.txt");
                    JSONObject inspection = new JSONObject(new String(files.get("inspection.txt"), "UTF-8"));
                    JSONObject status = new JSONObject(new String(files.get("status.txt"), "UTF-8"));
                    school = find(data.getJSONArray("Schools"), "Id", inspection.getString("School"));
                    check(school != null, "Unknown school: " + inspection.getString("School"));
                    block(school, inspection.getString("Block"));
                    for (Map.Entry<String, byte[]> file : files.entrySet()) write(new File(dataDir, "files/inspections/" + fileName.replaceAll("\\.zip$", "") + "/" + file.getKey()), file.getValue());
                    String result = status.getString("Status");
                    int stageStatus = result.matches("[FfNn]") ? 0 : status.optString("StageCompleted").equalsIgnoreCase("Y") && result.matches("[PpCc]") ? 2 : 1;
                    if (school.optJSONObject("Progress") == null) school.put("Progress", new JSONObject());
                    JSONObject blockProgress = school.getJSONObject("Progress").optJSONObject(inspection.getString("Block"));
                    if (blockProgress == null) school.getJSONObject("Progress").put(inspection.getString("Block"), blockProgress = new JSONObject());
                    blockProgress.put(inspection.getString("Stage"), stageStatus);
                    school.put("Recent", new JSONObject().put("Stage", inspection.getString("StageName")).put("Block", inspection.getString("BlockName"))
                            .put("Date", inspection.getString("Date")).put("Inspector", lastUser.isEmpty() ? "Unknown" : lastUser));
                    inspections.put(fileName, String.valueOf(inspections.size() + 1));
                }
                return ok("Inspection saved").put("Inspection", inspections.get(fileName));
            case "save-qa-inspection":
                qaInspections.add(params.getString("InspectionCode"));
                return ok("QA Inspection saved");
            case "save-qa-status":
            case "save-qa-document":
                String qaCode = params.getString("InspectionCode").replaceAll("^QA", "");
                check(qaInspections.contains(qaCode), "Unknown QA inspection: " + qaCode);
                if (name.equals("save-qa-document")) store("save-qa-document/" + qaCode, params.getString("DocumentName"), params.getString("DocumentData"));
                return ok("Saved");
            default:
                // save-qa-observation, save-document-entry, save-special-inspection, save-community-inspection-revised
                if (name.equals("save-document-entry")) check(data.getJSONObject("DocumentTypes").has(params.getString("Type")), "Unknown document type: " + params.getString("Type"));
                String folder = name + "/" + params.optString("InspectionCode", params.optString("EntryCode"));
                int documents = Integer.parseInt(params.optString("Documents", "0").trim());
                for (int i = 0; i < documents; i++) {
                    check(params.has("Document_" + i + "_Data") && params.has("Document_" + i + "_Name"), "Missing parameter: Document_" + i + "_Data");
                    store(folder, params.getString("Document_" + i + "_Name"), params.getString("Document_" + i + "_Data"));
                }
                return answer;
        }
    }

    private JSONObject login(JSONObject user) throws JSONException {
        JSONObject answer = ok("Login successful").put("User", user.getString("Id")).put("Name", user.getString("Name"));
        for (String key : LOGIN_KEYS) answer.put(key, data.get(key));
        List<String> districts = Arrays.asList(user.getString("Districts").split(","));
        List<String> only = Arrays.asList(user.getString("Schools").split(","));
        JSONArray schools = new JSONArray(), sorsInfo = new JSONArray();
        for (int i = 0; i < data.getJSONArray("Schools").length(); i++) {
            JSONObject school = data.getJSONArray("Schools").getJSONObject(i);
            if (!districts.contains(school.getString("District")) || !user.getString("Schools").isEmpty() && !only.contains(school.getString("Id"))) continue;
            schools.put(schoolRecord(school));
            JSONObject info = new JSONObject().put("School", school.get("Id"));
            for (Iterator<String> keys = school.getJSONObject("SorInfo").keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, school.getJSONObject("SorInfo").get(key));
            }
            sorsInfo.put(info);
        }
        JSONObject notify = new JSONObject();
        JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.getJSONObject(i);
            boolean shared = false;
            for (String district : other.getString("Districts").split(",")) shared |= districts.contains(district);
            if (shared && !other.getString("Id").equals(user.getString("Id"))) notify.put(other.getString("Id"), other.getString("Name"));
        }
        answer.put("Schools", schools).put("AllUsers", allUsers()).put("InspectionUsers", notify).put("SurveySorsInfo", sorsInfo);
        JSONArray stages = new JSONArray();
        for (int i = 0; i < data.getJSONArray("Stages").length(); i++) {
            JSONObject stage = data.getJSONArray("Stages").getJSONObject(i);
            stages.put(new JSONObject().put("id", stage.get("id")).put("name", stage.getString("name")).put("reasons", stage.getString("reasons")));
        }
        answer.put("Stages", stages);
        for (String list : STAGE_LISTS) answer.put(list + "Stages", stageList(list));
        return answer;
    }

    // The 18 keys of a school as the app reads them (Schools entry of login, body of check-school)
    private JSONObject schoolRecord(JSONObject school) throws JSONException {
        JSONObject record = new JSONObject();
        for (String key : SCHOOL_KEYS) record.put(key, school.get(key));
        record.put("Blocks", school.getJSONArray("BlocksInfo").length()).put("BlocksInfo", school.getJSONArray("BlocksInfo"));
        return record.put("Members", school.getJSONArray("Members")).put("CdcMembers", school.getJSONArray("CdcMembers"));
    }

    private JSONArray allUsers() throws JSONException {
        JSONArray users = data.getJSONArray("Users"), result = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            result.put(new JSONObject().put("Id", user.get("Id")).put("Type", user.get("Type")).put("Name", user.get("Name"))
                    .put("Districts", user.get("Districts")).put("Schools", user.get("Schools")));
        }
        return result;
    }

    // A single-block school answers for block 1 whatever its block id (the app always asks for 1)
    private static JSONObject block(JSONObject school, String id) throws JSONException {
        JSONArray blocks = school.getJSONArray("BlocksInfo");
        JSONObject block = blocks.length() == 1 && id.equals("1") ? blocks.getJSONObject(0) : find(blocks, "Block", id);
        check(block != null, "Unknown block: " + id);
        return block;
    }

    // The stages of one list ("Ss" ...) with their template status and the number of children
    private JSONArray stageList(String list) throws JSONException {
        JSONArray all = data.getJSONArray("Stages"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject stage = all.getJSONObject(i);
            if (!Arrays.asList(stage.getString("lists").split(",")).contains(list)) continue;
            int childs = 0;
            for (int c = 0; c < all.length(); c++) {
                if (all.getJSONObject(c).getInt("parent") == stage.getInt("id") && Arrays.asList(all.getJSONObject(c).getString("lists").split(",")).contains(list)) childs++;
            }
            result.put(new JSONObject().put("id", stage.get("id")).put("parent", stage.get("parent")).put("childs", childs).put("name", stage.get("name"))
                    .put("unit", stage.get("unit")).put("status", stage.get("status")).put("position", stage.get("position")));
        }
        return result;
    }

    // A leaf has the status its inspections gave it (-1 none yet); a group is done (2), not started (-1) or in progress (1)
    private static int status(JSONArray stages, JSONObject stage, JSONObject progress) throws JSONException {
        if (stage.getInt("childs") == 0) return progress == null ? -1 : progress.optInt(stage.getString("id"), -1);
        boolean done = true, idle = true;
        for (int i = 0; i < stages.length(); i++) {
            if (stages.getJSONObject(i).getInt("parent") != stage.getInt("id")) continue;
            int status = status(stages, stages.getJSONObject(i), progress);
            done &= status == 2;
            idle &= status == -1;
        }
        return done ? 2 : idle ? -1 : 1;
    }

    private String store(String folder, String fileName, String base64) throws IOException {
        File file = new File(dataDir, "files/" + folder + "/" + new File(fileName).getName());
        write(file, decode(fileName, base64));
        return file.getName();
    }

    private static byte[] decode(String name, String base64) {
        try {
            return Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Undecodable file data: " + name);
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
        return bytes.toByteArray();
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equalsIgnoreCase(value)) return array.getJSONObject(i);
        }
        return null;
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("Status", "OK").put("Message", message);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("Status", "ERROR").put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
