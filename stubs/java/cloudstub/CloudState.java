/*
 * Part of the cloud service stand-in (see CloudStandIn): the in-memory state made from what the
 * app sent, and the answer to each call.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tutk.IOTC.AVAPIs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class CloudState {

    /**
     * A call the service turns down, with the code and message the app reads.
     */
    public static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Key and IV texts of the device password cipher, as the readers of each list decrypt it. */
    private static final String[] LIST_CIPHER = {"AES_SEED_PLACEHOLDER", "AES_KEY_PLACEHOLDER"};
    private static final String[] ADDABLE_CIPHER = {"YOUR_DEVICE_PASSWORD_KEY", "YOUR_DEVICE_PASSWORD_IV_HEX"};
    /** The model code the app gives cameras, for a camera bound without one. */
    private static final String CAMERA_MODEL = "010320";
    /** The server's data: products and their skills, scene templates, banner pictures, old scene sets, releases. */
    private static final String CATALOGUE = "stubs/cloud/catalogue.json";
    static final String COUNTRY_LIST_VERSION = "1";

    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();      // by account
    private final Map<String, String> mailbox = new HashMap<>();              // account -> last code sent
    private final Map<String, JsonObject> sessions = new HashMap<>();         // token -> user
    private final Map<String, JsonObject> families = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> invitations = new LinkedHashMap<>();
    private final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    private final Map<String, String> executions = new HashMap<>();           // executeId -> sceneId
    private final Map<String, JsonObject> bindSessions = new HashMap<>();
    private final Map<String, JsonObject> positions = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JsonObject> terminals = new LinkedHashMap<>();
    private final JsonArray feedback = new JsonArray();
    private final List<JsonObject> events = new ArrayList<>();
    private final JsonObject catalogue;
    private final Map<String, JsonObject> releases = new HashMap<>();      // app package or model code -> latest release
    private final Map<String, JsonObject> pushTokens = new HashMap<>();    // phone (imei) -> push token

    CloudState() {
        try (Reader in = new InputStreamReader(new FileInputStream(CATALOGUE), StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(in).getAsJsonObject();
            for (Map.Entry<String, JsonElement> group : catalogue.getAsJsonObject("banners").entrySet()) {
                for (Map.Entry<String, JsonElement> picture : group.getValue().getAsJsonObject().entrySet()) {
                    BufferedImage pixel = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                    pixel.setRGB(0, 0, Integer.parseInt(picture.getValue().getAsString().substring(1), 16));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(pixel, "png", png);
                    files.put(picture.getKey(), png.toByteArray());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CATALOGUE, e);
        }
        for (Map.Entry<String, JsonElement> release : catalogue.getAsJsonObject("releases").entrySet()) {
            String version = release.getValue().getAsString();
            release(release.getKey(), version, 0, (release.getKey() + " " + version).getBytes(StandardCharsets.UTF_8)); // its image: a line of text
        }
    }

    /**
     * A release of the app (key: its package name + ".app") or of a model's firmware (key: the
     * model code) is published: the latest for that key from now on, its file served for download.
     */
    public synchronized void release(String key, String version, int forceFlag, byte[] file) {
        String path = "release-" + key + "-" + version;
        files.put(path, file);
        releases.put(key, obj("version", version, "url", "https://localhost/ota/api/file/download?filePath=" + path,
                "file_size", file.length, "forceFlag", forceFlag, "description", key + " " + version,
                "descriptionCn", key + " " + version));
    }

    /** The account used an old scene set of the app's earlier scene system (its sceneSystemId). */
    public synchronized void oldSceneSetInUse(String account, String sceneSystemId) {
        users.get(account).addProperty("sceneSet", sceneSystemId);
    }

    /** The last verification code mailed to an account (what the user reads in the mailbox). */
    public synchronized String lastAuthCode(String account) {
        return mailbox.get(account);
    }

    /** Every feedback form received: account, contact and text. */
    public synchronized String feedback() {
        return feedback.toString();
    }

    /** A TV terminal signs in to an account (the terminal's side); returns the terminal's id. */
    public synchronized String terminalSignedIn(String account, String manufacturer) {
        String pid = id("t");
        terminals.put(pid, obj("pid", pid, "manufacturer", manufacturer, "userId", str(users.get(account), "uid")));
        return pid;
    }

    /** A bound device reports an alarm (the device's side), at a time in seconds. */
    public synchronized void deviceEvent(String deviceId, long occurSeconds, String alarmTypeCode, String alarmType) {
        for (JsonObject device : devices.values()) {
            if (deviceId.equals(str(device, "deviceId"))) {
                events.add(obj("pid", id("m"), "devicePid", str(device, "pid"), "deviceName", str(device, "deviceName"),
                        "occurTime", String.valueOf(occurSeconds), "alarmTypeCode", alarmTypeCode, "alarmType", alarmType));
            }
        }
        events.sort(Comparator.comparingLong(event -> event.get("occurTime").getAsLong()));
    }

    /** A device that scanned the QR code of a bind session reports itself to the service. */
    public synchronized void deviceJoined(String sessionId, String deviceId, String password) throws Refusal {
        JsonObject session = bindSessions.get(sessionId);
        if (session == null) {
            throw new Refusal("523", "bind session expired");
        }
        JsonObject owner = null;
        for (JsonObject user : users.values()) {
            owner = str(user, "uid").equals(str(session, "uid")) ? user : owner;
        }
        session.addProperty("pid", str(bind(owner, deviceId, deviceId, password, null, null), "pid"));
    }

    /** The message of a successful answer: the country list carries its version there. */
    String message(String call) {
        return "/global/ctryList".equals(call) ? COUNTRY_LIST_VERSION : "success";
    }

    /** The code of a successful answer: the time-zone service says "0000", the others "0". */
    String successCode(String call) {
        return call.startsWith("/timezone/") ? "0000" : "0";
    }

    /** The answer's data (JSON, or byte[] for a file); call is the path after "/api". */
    Object answer(String call, Map<String, String> p) throws Refusal {
        String arg = null;
        if (call.matches("/(userdevice/(detail|updateBase|updateConfig)|authUser/deleteTerminal|versioning/firmware)/.*")) {
            arg = call.substring(call.lastIndexOf('/') + 1);
            call = call.substring(0, call.lastIndexOf('/') + 1);
        }
        String account = p.get("account");
        JsonObject user = account == null ? null : users.get(account);
        switch (call) {
            case "/global/user/applyRegister":
                if (user != null) {
                    throw verified(user) ? new Refusal("505", "account already registered") : new Refusal("507", "account not verified");
                }
                users.put(account, obj("account", account, "password", p.get("password"), "nickname", p.get("nickname"),
                        "identity", p.get("identity"), "uid", id("u"), "verified", false));
                return mail(account);
            case "/global/user/resendAuthcode":
                if (user == null || verified(user)) {
                    throw new Refusal("502", "no account waiting for verification");
                }
                return mail(account);
            case "/global/user/checkRegister":
                if (user == null || verified(user)) {
                    throw new Refusal("502", "no account waiting for verification");
                }
                checkCode(p);
                for (String key : new String[]{"password", "nickname", "identity"}) {
                    user.addProperty(key, p.containsKey(key) ? p.get(key) : str(user, key));
                }
                user.addProperty("verified", true);
                return null;
            case "/global/user/login":
                return login(verifiedUser(user, "507"), p);
            case "/global/user/applyResetPassword":
            case "/global/user/resendAuthcodeForReset":
                return mail(str(verifiedUser(user, "507"), "account"));
            case "/global/user/checkResetPassword":
                verifiedUser(user, "507");
                checkCode(p);
                user.addProperty("password", p.get("password"));
                return null;
            case "/global/ctryList":
                JsonArray countries = new JsonArray();
                for (String code : Locale.getISOCountries()) {
                    countries.add(country(code, p.get("lang")));
                }
                return countries;
            case "/global/info":
                return obj("country", country(p.get("countryCode"), p.get("lang")), "version", COUNTRY_LIST_VERSION);
            case "/timezone/list":
                JsonArray zones = new JsonArray();
                // One zone per offset, numbered: a camera keeps the number of its zone in a byte.
                List<Integer> offsets = new ArrayList<>();
                for (String id : TimeZone.getAvailableIDs()) {
                    int offset = TimeZone.getTimeZone(id).getRawOffset();
                    if (offsets.contains(offset)) {
                        continue;
                    }
                    offsets.add(offset);
                    int minutes = Math.abs(offset / 60000);
                    String sign = offset < 0 ? "-" : "+";
                    zones.add(obj("id", String.valueOf(zones.size()), "appDisplay", id.replace('_', ' '),
                            "gmt", String.format(Locale.ROOT, "GMT%s%02d:%02d", sign, minutes / 60, minutes % 60)));
                }
                return zones;
            case "/versioning/app":
                return releases.containsKey(p.get("appPackage")) ? obj("productmodel", releases.get(p.get("appPackage"))) : null;
            case "/versioning/firmware/":
                if (!releases.containsKey(arg)) {
                    throw new Refusal("404", "no firmware release for " + arg);
                }
                return obj("productmodel", releases.get(arg));
            case "/file/upload":
                String path = id("file") + "-" + p.get("upload.filename");
                files.put(path, p.get("upload").getBytes(StandardCharsets.ISO_8859_1));
                return obj("filePath", path);
            case "/file/download":
                if (!files.containsKey(p.get("filePath"))) {
                    throw new Refusal("404", "no such file");
                }
                return files.get(p.get("filePath"));
            case "/userApp/configUserAppInfo":
                JsonObject signedIn = sessions.get(p.get("token"));
                pushTokens.put(p.get("imei"), obj("deviceToken", p.get("deviceToken"), "region", p.get("region"),
                        "deviceType", p.get("deviceType"), "account", str(signedIn, "account")));
                return null;
            default:
        }
        JsonObject me = sessions.get(p.get("token"));
        if (me == null) {
            throw new Refusal("1004", "token expired");
        }
        String uid = str(me, "uid");
        JsonObject family = p.containsKey("familyId") ? family(p.get("familyId"), me) : null;
        JsonObject scene = p.containsKey("sceneId") && !call.contains("Template") ? scene(p.get("sceneId"), me) : null;
        switch (call) {
            case "/user/updateNickname":
                me.addProperty("nickname", p.get("nickname"));
                return null;
            case "/user/updatePassword":
                if (!str(me, "password").equals(p.get("password"))) {
                    throw new Refusal("503", "wrong password");
                }
                me.addProperty("password", p.get("newPassword"));
                return null;
            case "/user/logout":
                sessions.remove(p.get("token"));
                return null;

            case "/family/create":
                family = obj("familyId", id("f"), "familyName", p.get("familyName"), "familyPicture", "", "creatorId", uid,
                        "members", new JsonObject(), "devices", new JsonArray());
                family.getAsJsonObject("members").add(uid, obj("state", 1, "inviter", ""));
                families.put(str(family, "familyId"), family);
                if (str(me, "currentFamily") == null) {
                    me.addProperty("currentFamily", str(family, "familyId"));
                }
                return familyBean(family, me);
            case "/family/getList":
            case "/family/home":
            case "/family/getFamilyDevicesList":
                JsonArray list = new JsonArray();
                List<JsonObject> currentFirst = new ArrayList<>(families.values());
                currentFirst.sort(Comparator.comparing(f -> !str(f, "familyId").equals(str(me, "currentFamily"))));
                for (JsonObject f : currentFirst) {
                    JsonObject member = f.getAsJsonObject("members").getAsJsonObject(uid);
                    if (call.endsWith("getList") && member != null) {
                        list.add(familyBean(f, me));
                    } else if (member != null && member.get("state").getAsInt() == 1) {
                        list.add(call.endsWith("home") ? obj("family", familyBean(f, me), "sceneList", scenesOf(f))
                                : familyInfo(f, me));
                    }
                }
                return list;
            case "/family/setDefault":
                me.addProperty("currentFamily", str(family, "familyId"));
                return null;
            case "/family/update":
                for (String key : new String[]{"familyName", "familyPicture"}) {
                    family.addProperty(key, p.containsKey(key) ? p.get(key) : str(family, key));
                }
                return null;
            case "/family/info":
                return familyInfo(family, me);
            case "/family/delete":
                String deleted = str(families.remove(p.get("familyId")), "familyId");
                scenes.values().removeIf(s -> deleted.equals(str(s.getAsJsonObject("scene"), "familyId")));
                return null;
            case "/family/inviteMember":
                JsonObject invitee = verifiedUser(users.get(p.get("contact")), "502");
                family.getAsJsonObject("members").add(str(invitee, "uid"), obj("state", 0, "inviter", str(me, "nickname")));
                return null;
            case "/family/checkInvite":
                if ("1".equals(p.get("isAccept"))) {
                    family.getAsJsonObject("members").getAsJsonObject(uid).addProperty("state", 1);
                } else {
                    family.getAsJsonObject("members").remove(uid);
                }
                return null;
            case "/family/removeMember":
                family.getAsJsonObject("members").remove(p.get("familyUserId"));
                return null;
            case "/family/getFamilyMemberList":
                return familyInfo(family, me).get("memberList");
            case "/family/getFamilyDeviceList":
                return familyInfo(family, me).get("deviceList");
            case "/family/getDeviceListForAdd":
                JsonArray addable = new JsonArray();
                for (JsonObject d : devices.values()) {
                    if (uid.equals(str(d, "userId")) && !family.getAsJsonArray("devices").contains(d.get("pid"))) {
                        addable.add(deviceView(d, me, ADDABLE_CIPHER));
                    }
                }
                return addable;
            case "/family/addDevices":
            case "/family/removeDevices":
                for (String pid : p.get("deviceIds").split(",")) {
                    family.getAsJsonArray("devices").remove(new JsonPrimitive(pid));
                    if (call.endsWith("addDevices")) {
                        family.getAsJsonArray("devices").add(ownDevice(pid, uid).get("pid"));
                    }
                }
                return null;
            case "/family/getConditionProdList":
            case "/family/getActionProdList":
                // The products with skills of this kind for the scene's origin: the custom ones, then the family's devices.
                String skillsKey = (call.contains("Condition") ? "condition" : "action") + p.getOrDefault("sceneFrom", "0");
                JsonArray prods = new JsonArray();
                for (JsonElement prod : catalogue.getAsJsonArray("products")) {
                    if (prod.getAsJsonObject().has(skillsKey) && prod.getAsJsonObject().get("prodType").getAsInt() == 1) {
                        prods.add(product(str(prod.getAsJsonObject(), "prodId"), null));
                    }
                }
                for (JsonElement pid : family.getAsJsonArray("devices")) {
                    JsonObject prod = product(str(devices.get(pid.getAsString()), "prodId"), pid.getAsString());
                    if (catalogued(str(prod, "prodId")).has(skillsKey)) {
                        prods.add(prod);
                    }
                }
                return prods;
            case "/family/getProdConditionSkillList":
            case "/family/getProdActionSkillList":
                JsonElement skills = catalogued(p.get("prodId")).get((call.contains("Condition") ? "condition" : "action")
                        + p.getOrDefault("sceneFrom", "0"));
                return skills == null ? new JsonArray() : skills;
            case "/family/getTemplateSceneList":
                JsonArray templates = new JsonArray();
                for (JsonElement template : catalogue.getAsJsonArray("templates")) {
                    templates.add(template.getAsJsonObject().get("scene"));
                }
                return templates;
            case "/family/getTemplateScene":
                // The template with each part on a device model made into one part for each of the family's devices of that model.
                for (JsonElement template : catalogue.getAsJsonArray("templates")) {
                    JsonObject tpl = template.getAsJsonObject();
                    if (p.get("sceneId").equals(str(tpl.getAsJsonObject("scene"), "sceneId"))) {
                        JsonObject made = obj("scene", tpl.get("scene"), "conditions", new JsonArray(), "actions", new JsonArray());
                        for (String kind : new String[]{"conditions", "actions"}) {
                            for (JsonElement part : tpl.getAsJsonArray(kind)) {
                                String model = str(part.getAsJsonObject(), "prodId");
                                for (JsonElement pid : family.getAsJsonArray("devices")) {
                                    JsonObject copy = part.getAsJsonObject().deepCopy();
                                    copy.addProperty("associationId", pid.getAsString());
                                    copy.addProperty("type", 0);
                                    if (model.equals(str(devices.get(pid.getAsString()), "prodId"))) {
                                        made.getAsJsonArray(kind).add(copy);
                                    }
                                }
                                if (catalogued(model).get("prodType").getAsInt() == 1) {
                                    made.getAsJsonArray(kind).add(part);
                                }
                            }
                        }
                        return details(made);
                    }
                }
                throw new Refusal("404", "no such template scene");
            case "/family/getSmartButtonActionList":
                JsonObject button = ownDevice(p.get("deviceId"), uid);
                for (String[] preset : new String[][]{{"clickScene", "click"}, {"dbclickScene", "double click"}}) {
                    if (!button.has(preset[0])) { // a button's preset scenes, made when first asked for
                        button.add(preset[0], obj("sceneId", id("sc"), "sceneName", str(button, "deviceName") + " " + preset[1],
                                "sceneType", 0, "enable", 1, "creatorId", uid));
                    }
                }
                return obj("clickScene", button.get("clickScene"), "dbclickScene", button.get("dbclickScene"));

            case "/family/addScene":
                JsonObject pkg = JsonParser.parseString(p.get("scenePkg")).getAsJsonObject();
                JsonObject fields = pkg.has("scene") ? pkg.getAsJsonObject("scene") : new JsonObject();
                fields.addProperty("sceneId", id("sc"));
                fields.addProperty("familyId", str(family, "familyId"));
                fields.addProperty("creatorId", uid);
                if (!fields.has("enable")) {
                    fields.addProperty("enable", 1);
                }
                scene = obj("scene", fields, "conditions", new JsonArray(), "actions", new JsonArray());
                scenes.put(str(fields, "sceneId"), scene);
                for (String kind : new String[]{"conditions", "actions"}) {
                    for (JsonElement part : pkg.has(kind) ? pkg.getAsJsonArray(kind) : new JsonArray()) {
                        addPart(scene, kind, part.getAsJsonObject());
                    }
                }
                return null;
            case "/family/getSceneList":
                return scenesOf(family);
            case "/family/getScene":
                return details(scene);
            case "/family/updScene":
            case "/family/switchScene":
            case "/family/changeSceneTriggerType":
                JsonObject fieldsOf = scene.getAsJsonObject("scene");
                for (String key : new String[]{"sceneName", "sceneBackground"}) {
                    if (p.containsKey(key) && !p.get(key).isEmpty()) { // a field sent empty stays as it was
                        fieldsOf.addProperty(key, p.get(key));
                    }
                }
                for (String[] key : new String[][]{{"enable", "enable"}, {"triggerType", "sceneTriggerType"}}) {
                    if (p.containsKey(key[0])) {
                        fieldsOf.addProperty(key[1], Integer.valueOf(p.get(key[0])));
                    }
                }
                return details(scene);
            case "/family/delScene":
                scenes.remove(p.get("sceneId"));
                return null;
            case "/family/addSceneCondition":
            case "/family/addSceneAction":
                String kind = call.endsWith("Condition") ? "conditions" : "actions";
                addPart(scene, kind, JsonParser.parseString(p.get(kind.equals("conditions") ? "condition" : "action")).getAsJsonObject());
                if (p.containsKey("sceneType")) {
                    scene.getAsJsonObject("scene").addProperty("sceneType", Integer.valueOf(p.get("sceneType")));
                }
                return null;
            case "/family/updSceneCondition":
            case "/family/updSceneAction":
            case "/family/removeSceneCondition":
            case "/family/removeSceneAction":
                boolean condition = call.endsWith("Condition");
                String idKey = condition ? "conditionId" : "actionId";
                for (Iterator<JsonElement> it = scene.getAsJsonArray(condition ? "conditions" : "actions").iterator(); it.hasNext(); ) {
                    JsonObject part = it.next().getAsJsonObject();
                    if (p.get(idKey).equals(str(part, idKey))) {
                        it.remove();
                        if (call.contains("/upd")) {
                            JsonObject changed = JsonParser.parseString(p.get(condition ? "condition" : "action")).getAsJsonObject();
                            changed.addProperty(idKey, p.get(idKey));
                            scene.getAsJsonArray(condition ? "conditions" : "actions").add(changed);
                        }
                        return details(scene);
                    }
                }
                throw new Refusal("404", "no such " + (condition ? "condition" : "action"));
            case "/family/executeScene":
                String executeId = id("e");
                executions.put(executeId, p.get("sceneId"));
                return obj("executeId", executeId, "sceneInfo", details(scene));
            case "/family/checkExecuteStatus":
                scene = scene(executions.get(p.get("executeId")), me);
                JsonArray statuses = new JsonArray();
                for (JsonElement action : scene.getAsJsonArray("actions")) {
                    statuses.add(obj("actionId", str(action.getAsJsonObject(), "actionId"), "actionStatus", 1));
                }
                return obj("sceneStatus", 1, "actionStatusList", statuses);

            case "/userdevice/add":
                return deviceView(bind(me, p.get("deviceId"), p.get("deviceName"), p.get("devicePassword"),
                        p.get("modelCode"), p.get("gatewayDeviceId")), me, LIST_CIPHER);
            case "/userdevice/applyBindSession":
                String sessionId = id("bind");
                bindSessions.put(sessionId, obj("uid", uid));
                return Base64.getEncoder().encodeToString(sessionId.getBytes(StandardCharsets.UTF_8));
            case "/userdevice/queryBindResult":
                JsonObject session = bindSessions.get(p.get("sessionId"));
                if (session == null || !uid.equals(str(session, "uid"))) {
                    throw new Refusal("523", "bind session expired");
                }
                if (!session.has("pid")) {
                    throw new Refusal("525", "waiting for the device");
                }
                return deviceView(devices.get(str(session, "pid")), me, LIST_CIPHER);
            case "/userdevice/queryByType":
                JsonArray mine = new JsonArray();
                for (JsonObject d : devices.values()) {
                    boolean accessory = str(d, "gatewayPid") != null;
                    boolean wanted = "all".equals(p.get("type")) || accessory == "accessory".equals(p.get("type"));
                    if (wanted && (uid.equals(str(d, "userId")) || invitation(d, uid) != null)) {
                        mine.add(deviceView(d, me, LIST_CIPHER));
                    }
                }
                return mine;
            case "/userdevice/detail/":
                JsonObject seen = devices.get(arg);
                if (seen == null || !uid.equals(str(seen, "userId")) && invitation(seen, uid) == null) {
                    throw new Refusal("404", "no such device");
                }
                return deviceView(seen, me, LIST_CIPHER);
            case "/userdevice/updateBase/":
                ownDevice(arg, uid).addProperty("deviceName", p.get("deviceName"));
                return null;
            case "/userdevice/updateConfig/":
                ownDevice(arg, uid).addProperty("notification", Integer.valueOf(p.get("notification")));
                return null;
            case "/userdevice/unbind":
                JsonObject gone = devices.get(p.get("pid"));
                if (gone != null && !uid.equals(str(gone, "userId"))) {
                    JsonObject guest = invitation(gone, uid);
                    invitations.remove(guest == null ? null : str(guest, "pid"));
                    return null;
                }
                ownDevice(p.get("pid"), uid);
                List<String> pids = new ArrayList<>();
                for (JsonObject d : devices.values()) {
                    if (p.get("pid").equals(str(d, "pid")) || p.get("pid").equals(str(d, "gatewayPid"))) {
                        pids.add(str(d, "pid"));
                    }
                }
                for (String pid : pids) {
                    devices.remove(pid);
                    invitations.values().removeIf(i -> pid.equals(str(i, "devicePid")));
                    positions.values().removeIf(i -> pid.equals(str(i, "devicePid")));
                    for (JsonObject f : families.values()) {
                        f.getAsJsonArray("devices").remove(new JsonPrimitive(pid));
                    }
                }
                return null;
            case "/userdevice/sendInvitation":
                ownDevice(p.get("devicePid"), uid);
                JsonObject guest = verifiedUser(users.get(p.get("inviteeAccount")), "502");
                String invitationId = id("inv");
                invitations.put(invitationId, obj("pid", invitationId, "devicePid", p.get("devicePid"), "inviteeUid", str(guest, "uid"),
                        "inviteeEmail", str(guest, "account"), "inviteeMobile", "",
                        "inviteDate", String.valueOf(System.currentTimeMillis()), "state", 0));
                return null;
            case "/userdevice/getInvitationsByDevicePid":
                ownDevice(p.get("devicePid"), uid);
                JsonArray sent = new JsonArray();
                for (JsonObject i : invitations.values()) {
                    if (p.get("devicePid").equals(str(i, "devicePid"))) {
                        sent.add(i);
                    }
                }
                return sent;
            case "/userdevice/checkInvitation":
            case "/userdevice/removeInvitation":
                String which = p.containsKey("invitationId") ? p.get("invitationId") : p.get("invationId");
                JsonObject invitation = invitations.get(which);
                if (invitation == null || !uid.equals(str(invitation, "inviteeUid"))
                        && !uid.equals(str(devices.get(str(invitation, "devicePid")), "userId"))) {
                    throw new Refusal("404", "no such invitation");
                }
                if (call.endsWith("checkInvitation") && "1".equals(p.get("acceptFlag"))) {
                    invitation.addProperty("state", 1);
                } else {
                    invitations.remove(which);
                }
                return null;

            case "/userdeviceposition/list":
                JsonArray named = new JsonArray();
                for (JsonObject position : positions.values()) {
                    if (p.get("devicePid").equals(str(position, "devicePid"))) {
                        named.add(position);
                    }
                }
                return named;
            case "/userdeviceposition/save":
                ownDevice(p.get("devicePid"), uid);
                String positionId = id("pos");
                positions.put(positionId, obj("pid", positionId, "positionId", positionId, "name", p.get("name"), "devicePid", p.get("devicePid")));
                return null;
            case "/userdeviceposition/delete":
                positions.remove(p.get("pid"));
                return null;

            case "/ipcdata/getSnapshots":
            case "/ipcdata/getEventMessages":
                // The asked devices' alarms on the asked day of the app's time zone, newest first.
                int offsetSeconds = Integer.parseInt(p.get("timeZoneOffsetMinutes")) * 60;
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                day.setTimeZone(new SimpleTimeZone(offsetSeconds * 1000, "app"));
                JsonArray messages = new JsonArray();
                for (int i = events.size() - 1; i >= 0; i--) {
                    JsonObject event = events.get(i).deepCopy();
                    JsonObject device = devices.get(str(event, "devicePid"));
                    if (Arrays.asList(p.get("devicePids").split(",")).contains(str(event, "devicePid"))
                            && device != null && (uid.equals(str(device, "userId")) || invitation(device, uid) != null)
                            && p.get("queryDate").equals(day.format(new Date(event.get("occurTime").getAsLong() * 1000)))) {
                        event.addProperty("offset", String.valueOf(offsetSeconds));
                        messages.add(event);
                    }
                }
                return messages;
            case "/scene/listAllScenes":
                // The old scene sets; the one the account still uses (until it upgrades or quits them) is selected.
                JsonArray sets = new JsonArray();
                for (JsonElement set : catalogue.getAsJsonArray("sceneSets")) {
                    JsonObject listed = set.getAsJsonObject().deepCopy();
                    listed.addProperty("selectFlag", str(listed, "sceneSystemId").equals(str(me, "sceneSet")) ? "1" : "0");
                    sets.add(listed);
                }
                return sets;
            case "/aBannerGroup/queryByMap":
            case "/aBannerGroup/queryOneByMap":
                JsonArray pictures = new JsonArray();
                JsonObject group = catalogue.getAsJsonObject("banners").getAsJsonObject(p.get("keyWord"));
                for (String picture : group == null ? new ArrayList<String>() : group.keySet()) {
                    pictures.add(obj("imgPath", picture));
                }
                if (call.endsWith("queryByMap")) {
                    return pictures;
                }
                return pictures.size() == 0 ? obj("imgPath", "") : pictures.get(random.nextInt(pictures.size()));
            case "/authUser/sharedTerminalLst":
                JsonArray signedIn = new JsonArray();
                for (JsonObject terminal : terminals.values()) {
                    if (uid.equals(str(terminal, "userId"))) {
                        signedIn.add(terminal);
                    }
                }
                return signedIn;
            case "/authUser/deleteTerminal/":
                if (!terminals.containsKey(arg) || !uid.equals(str(terminals.get(arg), "userId"))) {
                    throw new Refusal("404", "no such terminal");
                }
                terminals.remove(arg);
                return null;
            case "/feedback/save":
                feedback.add(obj("account", str(me, "account"), "contact", p.get("contact"), "feedback", p.get("feedback")));
                return null;
            case "/versioning/upgrade":
            case "/scene/quit":
                me.remove("sceneSet");
                return null;
            default:
                throw new Refusal("404", "unknown call " + call);
        }
    }

    private JsonObject login(JsonObject user, Map<String, String> p) throws Refusal {
        if (!str(user, "password").equals(p.get("password"))) {
            throw new Refusal("503", "wrong password");
        }
        String identity = str(user, "identity");
        if (p.containsKey("identity") && !p.get("identity").equals(identity)) {
            throw new Refusal("507", "the account belongs to another country");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return obj("token", token, "expire", String.valueOf(System.currentTimeMillis() + 7L * 24 * 3600 * 1000),
                "svr", "https://localhost/cloud/", "otaUrl", "https://localhost/ota/", "staticUrl", "https://localhost/static/",
                "uid", str(user, "uid"), "nickName", str(user, "nickname"), "identity", identity,
                "countryNameZh", new Locale("", identity).getDisplayCountry(Locale.CHINESE),
                "countryNameEn", new Locale("", identity).getDisplayCountry(Locale.ENGLISH), "phonecode", "");
    }

    /** The account if verified; unknown gives 502, not yet verified the given code. */
    private static JsonObject verifiedUser(JsonObject user, String unverifiedCode) throws Refusal {
        if (user == null) {
            throw new Refusal("502", "account does not exist");
        }
        if (!verified(user)) {
            throw new Refusal(unverifiedCode, "account not verified");
        }
        return user;
    }

    private static boolean verified(JsonObject user) {
        return user.get("verified").getAsBoolean();
    }

    private Object mail(String account) {
        mailbox.put(account, String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
        return null;
    }

    private void checkCode(Map<String, String> p) throws Refusal {
        if (!String.valueOf(p.get("authcode")).equals(mailbox.get(p.get("account")))) {
            throw new Refusal("509", "wrong verification code");
        }
        mailbox.remove(p.get("account"));
    }

    private static JsonObject country(String code, String lang) {
        Locale in = lang == null ? Locale.ENGLISH : Locale.forLanguageTag(lang.replace('_', '-'));
        int dialCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(code);
        return obj("id", code, "cd", dialCode == 0 ? "" : String.valueOf(dialCode), "nm", new Locale("", code).getDisplayCountry(in));
    }

    private String id(String prefix) {
        return prefix + (nextId++);
    }

    private JsonObject family(String familyId, JsonObject me) throws Refusal {
        JsonObject family = families.get(familyId);
        if (family == null || !family.getAsJsonObject("members").has(str(me, "uid"))) {
            throw new Refusal("404", "no such family");
        }
        return family;
    }

    private static JsonObject familyBean(JsonObject f, JsonObject me) {
        JsonObject member = f.getAsJsonObject("members").getAsJsonObject(str(me, "uid"));
        return obj("familyId", str(f, "familyId"), "familyName", str(f, "familyName"), "familyPicture", str(f, "familyPicture"),
                "creatorId", str(f, "creatorId"), "inviter", str(member, "inviter"), "state", member.get("state"),
                "currentFlag", str(f, "familyId").equals(str(me, "currentFamily")) ? 1 : 0);
    }

    private JsonObject familyInfo(JsonObject f, JsonObject me) {
        JsonArray members = new JsonArray();
        for (Map.Entry<String, JsonElement> member : f.getAsJsonObject("members").entrySet()) {
            for (JsonObject user : users.values()) {
                if (member.getKey().equals(str(user, "uid"))) {
                    members.add(obj("userId", member.getKey(), "nickname", str(user, "nickname"), "account", str(user, "account"),
                            "state", member.getValue().getAsJsonObject().get("state")));
                }
            }
        }
        JsonArray deviceList = new JsonArray();
        for (JsonElement pid : f.getAsJsonArray("devices")) {
            JsonObject device = deviceView(devices.get(pid.getAsString()), me, LIST_CIPHER);
            device.addProperty("familyId", str(f, "familyId"));
            device.addProperty("fmlName", str(f, "familyName"));
            deviceList.add(device);
        }
        return obj("familyInfo", familyBean(f, me), "memberList", members, "deviceList", deviceList, "sceneList", scenesOf(f));
    }

    private JsonArray scenesOf(JsonObject family) {
        JsonArray list = new JsonArray();
        for (JsonObject scene : scenes.values()) {
            if (str(family, "familyId").equals(str(scene.getAsJsonObject("scene"), "familyId"))) {
                list.add(scene.get("scene"));
            }
        }
        return list;
    }

    private JsonObject scene(String sceneId, JsonObject me) throws Refusal {
        JsonObject scene = sceneId == null ? null : scenes.get(sceneId);
        if (scene == null) {
            throw new Refusal("404", "no such scene");
        }
        family(str(scene.getAsJsonObject("scene"), "familyId"), me);
        return scene;
    }

    private void addPart(JsonObject scene, String kind, JsonObject part) {
        String sceneId = str(scene.getAsJsonObject("scene"), "sceneId");
        part.addProperty(kind.equals("conditions") ? "conditionId" : "actionId", id(kind.equals("conditions") ? "c" : "a"));
        if (kind.equals("actions")) {
            part.addProperty("sceneId", sceneId);
        }
        scene.getAsJsonArray(kind).add(part);
    }

    /** A scene as SceneDetails holds it: each condition and action with its product and skill. */
    private JsonObject details(JsonObject scene) {
        JsonObject details = obj("scene", scene.get("scene"));
        for (String[] kind : new String[][]{{"conditions", "conditionInfoList", "condition"}, {"actions", "actionInfoList", "action"}}) {
            JsonArray infos = new JsonArray();
            for (JsonElement part : scene.getAsJsonArray(kind[0])) {
                JsonObject fields = part.getAsJsonObject();
                JsonObject skill = obj("skillId", str(fields, "skillId"));
                for (Map.Entry<String, JsonElement> skills : catalogued(str(fields, "prodId")).entrySet()) {
                    for (JsonElement known : skills.getValue().isJsonArray() ? skills.getValue().getAsJsonArray() : new JsonArray()) {
                        skill = str(skill, "skillId").equals(str(known.getAsJsonObject(), "skillId")) ? known.getAsJsonObject() : skill;
                    }
                }
                JsonObject product = product(str(fields, "prodId"), "0".equals(str(fields, "type")) ? str(fields, "associationId") : null);
                infos.add(obj(kind[2], fields, "product", product, "skill", skill));
            }
            details.add(kind[1], infos);
        }
        return details;
    }

    /** The catalogue's product of this id (an empty one if unknown). */
    private JsonObject catalogued(String prodId) {
        for (JsonElement prod : catalogue.getAsJsonArray("products")) {
            if (prod.getAsJsonObject().get("prodId").getAsString().equals(prodId)) {
                return prod.getAsJsonObject();
            }
        }
        return obj("prodType", 1);
    }

    /** A product as SkillProd holds it: a custom one, or the device of this pid. */
    private JsonObject product(String prodId, String devicePid) {
        JsonObject device = devicePid == null ? null : devices.get(devicePid);
        return obj("prodId", prodId, "prodName", device == null ? str(catalogued(prodId), "prodName") : str(device, "deviceName"),
                "modelCode", prodId, "prodType", device == null ? 1 : 0, "devicePid", devicePid);
    }

    private JsonObject ownDevice(String pid, String uid) throws Refusal {
        JsonObject device = pid == null ? null : devices.get(pid);
        if (device == null || !uid.equals(str(device, "userId"))) {
            throw new Refusal("404", "no such device");
        }
        return device;
    }

    private JsonObject invitation(JsonObject device, String uid) {
        for (JsonObject invitation : invitations.values()) {
            if (str(device, "pid").equals(str(invitation, "devicePid")) && uid.equals(str(invitation, "inviteeUid"))) {
                return invitation;
            }
        }
        return null;
    }

    /** Binds a device to an account, or updates it when that account already holds it. */
    private JsonObject bind(JsonObject owner, String deviceId, String name, String password, String modelCode, String gatewayDeviceId)
            throws Refusal {
        JsonObject device = null;
        String gatewayPid = null;
        for (JsonObject d : devices.values()) {
            device = deviceId.equals(str(d, "deviceId")) ? d : device;
            gatewayPid = gatewayDeviceId != null && gatewayDeviceId.equals(str(d, "deviceId"))
                    && str(owner, "uid").equals(str(d, "userId")) ? str(d, "pid") : gatewayPid;
        }
        if (device != null && !str(owner, "uid").equals(str(device, "userId"))) {
            throw new Refusal("521", "the device is bound to another account");
        }
        String pid = device != null ? str(device, "pid") : id("d");
        String model = modelCode != null ? modelCode : CAMERA_MODEL;
        device = obj("pid", pid, "userId", str(owner, "uid"), "deviceId", deviceId, "deviceName", name, "devicePassword", password,
                "modelCode", model, "prodId", model, "gatewayDeviceId", gatewayDeviceId, "gatewayPid", gatewayPid,
                "bindTime", String.valueOf(System.currentTimeMillis()), "notification", 1,
                "email", str(owner, "account"), "nickname", str(owner, "nickname"),
                "btAddress", gatewayDeviceId == null ? AVAPIs.bluetoothAddress(deviceId) : null); // as the camera reports it
        devices.put(pid, device);
        return device;
    }

    /** A device as DeviceModel holds it for the asking user: own (guest flag 0) or shared with them. */
    private JsonObject deviceView(JsonObject device, JsonObject me, String[] cipher) {
        device.addProperty("deviceVersion", AVAPIs.firmwareVersion(str(device, "deviceId"))); // as the camera reports it
        JsonObject view = device.deepCopy();
        String password = str(device, "devicePassword");
        if (password != null && str(device, "gatewayPid") == null) {
            view.addProperty("devicePassword", encrypt(password, cipher));
        }
        int online = com.tutk.IOTC.IOTCAPIs.isOffline(str(device, "deviceId")) ? 0 : 1;
        view.addProperty("status", online);
        view.addProperty("onlineFlag", online);
        int count = 0;
        for (JsonObject invitation : invitations.values()) {
            count += str(device, "pid").equals(str(invitation, "devicePid")) ? 1 : 0;
        }
        view.addProperty("invitationCount", count);
        JsonObject invitation = invitation(device, str(me, "uid"));
        view.addProperty("guestFlag", invitation == null ? 0 : invitation.get("state").getAsInt() == 1 ? 1 : 2);
        if (invitation != null) {
            view.addProperty("invitationId", str(invitation, "pid"));
            view.addProperty("inviteDate", str(invitation, "inviteDate"));
        }
        return view;
    }

    /** AES/CBC/PKCS5Padding, key the SHA-256 and IV the MD5 of the given texts, in Base64. */
    private static String encrypt(String text, String[] keyAndIv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyAndIv[0].getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(keyAndIv[1].getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : CloudStandIn.GSON.toJsonTree(value));
        }
        return object;
    }
}
