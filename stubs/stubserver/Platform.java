/*
 * Part of the stand-in for the platform's API and image servers (see StubServer for the accounts,
 * addresses and answers). This class holds the stand-in's data and state and computes each answer.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Keeps seeded stores, accounts, tags, disks and photos in memory and builds each platform answer
 * from them as an ordered map of err, msg and val; call chooses the handler from module and action
 * joined by a slash and returns null when it knows neither. A successful login saves a random
 * token against its account, and rolePermissions, checkToken, disk photo lists, download lookups
 * and uploads find the account through that token, so they answer BAD_TOKEN until a login has run.
 * Photo lists and a detail's previous and next photos come from scope, which leaves out deleted
 * photos and sorts the newest first, and then from matches; only the list call also pages them by
 * page and limit. Uploads and record calls append to lists that records and uploads return as
 * copies, while picture and apk produce PNG or zip bytes when asked. The non-static methods other
 * classes call are synchronized because these maps and lists are changed between calls.
 */
final class Platform {

    // Error numbers of the login screens, the same as OKhttpMain.Login_Errcode_manager.
    static final int SERVICE_ERR = 1, NO_AUTH = 2, NOT_EXISTS = 3, PASSWORD_ERROR = 4, PREVENT_LOGIN = 5,
            EXPIRED = 6, NO_STORE = 7, NO_CHANNEL = 8, RESET_PASSWORD = 9;
    private static final String[] LOGIN_ERRORS = {"", "service error", "no access to the app", "account does not exist",
            "wrong password", "account disabled", "account expired", "no store", "no channel", "password must be reset"};
    // Other answers.
    static final int OK = 200, PHOTO_DELETED = 2, BAD_REQUEST = 400, BAD_TOKEN = 401, NOT_FOUND = 404;

    static final class Store {
        final String id, name, channelId, locationStatus, hybrisId, marketingId;

        Store(String id, String name, String channelId, String locationStatus, String hybrisId, String marketingId) {
            this.id = id;
            this.name = name;
            this.channelId = channelId;
            this.locationStatus = locationStatus;
            this.hybrisId = hybrisId;
            this.marketingId = marketingId;
        }
    }

    static final class Account {
        final String mode, login, password, userId, name, state, shareDisk, downloadPic;
        final List<Store> stores = new ArrayList<>();
        String storeId, channelId;
        boolean approved = true; // OA: may use the app (false: in the OA directory only)

        Account(String mode, String login, String password, String userId, String name, String state,
                String shareDisk, String downloadPic) {
            this.mode = mode;
            this.login = login;
            this.password = password;
            this.userId = userId;
            this.name = name;
            this.state = state;
            this.shareDisk = shareDisk;
            this.downloadPic = downloadPic;
        }

        String marketingId() {
            for (Store s : stores) {
                if (s.id.equals(storeId)) {
                    return s.marketingId;
                }
            }
            return channelId;
        }
    }

    static final class Tag {
        final String group, id, name;

        Tag(String group, String id, String name) {
            this.group = group;
            this.id = id;
            this.name = name;
        }
    }

    static final class Photo {
        String id, filesrc, title, desc, authorId, storeId, diskId;
        int width, height, color;
        boolean shared, deleted;
        long time; // epoch seconds of the last change
        final List<String> tags = new ArrayList<>(); // tag ids
        final List<double[]> spots = new ArrayList<>();
        final List<String> codes = new ArrayList<>();
        byte[] bytes; // uploaded file, else generated
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Store> stores = new LinkedHashMap<>();
    private final List<Tag> tags = new ArrayList<>();
    private final Map<String, String> disks = new LinkedHashMap<>(); // diskId -> name
    private final Map<String, Photo> photos = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> oaApplications = new LinkedHashMap<>();
    private final List<Map<String, String>> records = new ArrayList<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private String latestVersion = "2.1.0", releaseChannel = "own_channel", enforce = "2";

    Platform() {
        store("S001", "Xuhui Flagship Showroom", "CH01", "1", "HY1001", "MK01");
        store("S002", "Chaoyang Experience Store", "CH01", "0", "HY1002", "MK01");
        store("S003", "Futian Design Center", "CH02", "1", "HY2001", "MK02");
        store("S004", "Tianhe Partner Store", "CH03", "1", "HY3001", "MK03");

        account("hybris", "hybris01", "hybris123", "U1001", "Lin Hybris", "ok", "1", "1", "S001,S002,S003");
        account("hybris", "hybris02", "hybris123", "U1002", "Qian Hybris", "ok", "0", "0", "S002");
        account("hybris", "hybris03", "hybris123", "U1003", "Sun Hybris", "nostore", "0", "0", "");
        account("hybris", "hybris04", "hybris123", "U1004", "Zhou Hybris", "noauth", "0", "0", "S001");
        account("hybris", "hybris05", "hybris123", "U1005", "Wu Hybris", "expired", "0", "0", "S001");
        account("hybris", "hybris06", "hybris123", "U1006", "Zheng Hybris", "ok", "0", "0", "");
        account("oa", "oa.zhang", "oa123456", "U2001", "Zhang OA", "ok", "1", "1", "S001");
        account("oa", "oa.li", "oa123456", "U2002", "Li OA", "ok", "0", "0", "S002").approved = false;
        account("oa", "oa.wang", "oa123456", "U2003", "Wang OA", "reset", "0", "0", "S001");
        account("oa", "oa.chen", "oa123456", "U2004", "Chen OA", "nochannel", "0", "0", "S003");
        account("admin", "admin", "admin123", "U3001", "Admin", "ok", "1", "1", "S001");
        account("admin", "admin.off", "admin123", "U3002", "Admin Off", "disabled", "0", "0", "S001");
        account("admin", "admin.nostore", "admin123", "U3003", "Admin No Store", "nostore", "0", "0", "");
        account("b2b", "C1001-dealer1", "b2b12345", "U4001", "Dealer One", "ok", "1", "0", "S004");
        account("b2b", "C1002-dealer2", "b2b12345", "U4002", "Dealer Two", "expired", "0", "0", "S004");
        account("b2b", "C1001-dealer3", "b2b12345", "U4003", "Dealer Three", "nochannel", "0", "0", "S004");
        account("phone", "13800000001", "phone123", "U5001", "Designer Ma", "ok", "1", "1", "S003");
        account("phone", "13900000002", "phone123", "U5002", "Designer He", "disabled", "0", "0", "S003");
        account("phone", "13700000003", "phone123", "U5003", "Designer Xu", "nostore", "0", "0", "");
        account("art", "art01", "art12345", "U6001", "Art Studio", "ok", "1", "1", "S003");
        account("art", "art02", "art12345", "U6002", "Art Studio Old", "expired", "0", "0", "S003");

        tag("brand", "b01", "Oakline");
        tag("brand", "b02", "Nordhaus");
        tag("brand", "b03", "Lumen");
        tag("style", "s01", "Modern");
        tag("style", "s02", "Classic");
        tag("style", "s03", "Rustic");
        tag("application", "a01", "Living room");
        tag("application", "a02", "Bedroom");
        tag("application", "a03", "Kitchen");

        disks.put("disk01", "Showroom disk");
        disks.put("disk02", "Design team disk");

        long now = System.currentTimeMillis() / 1000;
        photo("1001", "Newcache_3_p1001.png", 1600, 1200, 0xC8A27A, "U1001", "S001", "Sunlit living room", "Oak sofa set by the window", "b01,s01,a01", "30:55:SKU-1001;68:62:SKU-1002", "disk01", true, now - 86400 * 30);
        photo("1002", "Newcache_3_p1002.png", 1200, 1600, 0x7A9CC8, "U1001", "S001", "Quiet bedroom", "Nordic bed with soft light", "b02,s01,a02", "50:60:SKU-2001", "disk01", true, now - 86400 * 29);
        photo("1003", "p1003_kitchen.png", 1600, 1000, 0xE0E0D0, "U2001", "S001", "Open kitchen", "Island kitchen in white oak", "b01,s02,a03", "45:50:SKU-3001;75:40:SKU-3002", "disk01", true, now - 86400 * 28);
        photo("1004", "p1004_lounge.png", 1400, 1050, 0x8FB996, "U2001", "S002", "Green lounge", "Rustic lounge chairs from an annulled order", "b03,s03,a01", "", "disk01", true, now - 86400 * 27);
        photo("1005", "Newcache_5_p1005.png", 1600, 1200, 0xB07AC8, "U5001", "S003", "Classic study", "Walnut desk and shelves", "b02,s02,a01", "40:45:SKU-4001", "disk02", true, now - 86400 * 26);
        photo("1006", "Newcache_5_p1006.png", 1000, 1500, 0xD9B44A, "U5001", "S003", "Kids bedroom", "Bright bunk bed corner", "b03,s01,a02", "35:70:SKU-5001;70:30:SKU-5002", "disk02", true, now - 86400 * 25);
        photo("1007", "p1007_dining.png", 1600, 900, 0xA0522D, "U1002", "S002", "Family dining", "Long table for eight", "b01,s03,a03", "50:65:SKU-6001", "", true, now - 86400 * 24);
        photo("1008", "p1008_loft.png", 1500, 1000, 0x607080, "U3001", "S001", "Loft living", "Steel and leather loft", "b02,s01,a01", "", "", true, now - 86400 * 23);
        photo("1009", "Newcache_7_p1009.png", 1200, 1200, 0xF08080, "U4001", "S004", "Dealer showroom", "Partner display of the sofa line", "b01,b02,s01,a01", "25:50:SKU-1001;55:50:SKU-7001;80:50:SKU-7002", "", true, now - 86400 * 22);
        photo("1010", "Newcache_7_p1010.png", 1600, 1200, 0x4682B4, "U6001", "S003", "Blue bedroom", "Art print above a low bed", "b03,s02,a02", "60:35:SKU-8001", "", true, now - 86400 * 21);
        photo("1011", "p1011_pantry.png", 1000, 1400, 0x9ACD32, "U5001", "S003", "Pantry wall", "Tall pantry cabinets", "b01,s02,a03", "50:50:SKU-9001", "disk02", false, now - 86400 * 20);
        photo("1012", "p1012_terrace.png", 1600, 1100, 0x20B2AA, "U1001", "S001", "Terrace corner", "Outdoor lounge by the rail", "b03,s03,a01", "", "", true, now - 86400 * 19);
        photo("1013", "p1013_removed.png", 1600, 1200, 0x808080, "U1001", "S001", "Removed photo", "Taken down by its author", "b01,s01,a01", "", "", true, now - 86400 * 18).deleted = true;
    }

    /*------------------------------------------------------------------ seeding */

    private void store(String id, String name, String channelId, String locationStatus, String hybrisId, String marketingId) {
        stores.put(id, new Store(id, name, channelId, locationStatus, hybrisId, marketingId));
    }

    private Account account(String mode, String login, String password, String userId, String name, String state,
                            String shareDisk, String downloadPic, String storeIds) {
        Account a = new Account(mode, login, password, userId, name, state, shareDisk, downloadPic);
        for (String id : split(storeIds)) {
            a.stores.add(stores.get(id));
        }
        a.storeId = a.stores.isEmpty() ? "" : a.stores.get(0).id;
        a.channelId = state.equals("nochannel") || a.stores.isEmpty() ? "" : a.stores.get(0).channelId;
        accounts.add(a);
        return a;
    }

    private void tag(String group, String id, String name) {
        tags.add(new Tag(group, id, name));
    }

    private Photo photo(String id, String filesrc, int width, int height, int color, String authorId, String storeId,
                        String title, String desc, String tagIds, String products, String diskId, boolean shared, long time) {
        Photo p = new Photo();
        p.id = id;
        p.filesrc = filesrc;
        p.width = width;
        p.height = height;
        p.color = color;
        p.authorId = authorId;
        p.storeId = storeId;
        p.title = title;
        p.desc = desc;
        p.tags.addAll(split(tagIds));
        for (String product : products.split(";")) {
            if (!product.isEmpty()) {
                String[] xyc = product.split(":");
                p.spots.add(new double[]{Double.parseDouble(xyc[0]), Double.parseDouble(xyc[1])});
                p.codes.add(xyc[2]);
            }
        }
        p.diskId = diskId;
        p.shared = shared;
        p.time = time;
        photos.put(id, p);
        return p;
    }

    /*------------------------------------------------------------------ settings for tests */

    synchronized void setLatestVersion(String name, String channel, String isEnforce) {
        latestVersion = name;
        releaseChannel = channel;
        enforce = isEnforce;
    }

    synchronized List<Map<String, String>> records() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : records) {
            copy.add(new LinkedHashMap<>(r));
        }
        return copy;
    }

    synchronized List<Map<String, String>> uploads() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> u : uploads) {
            copy.add(new LinkedHashMap<>(u));
        }
        return copy;
    }

    synchronized void deletePhoto(String id) {
        Photo p = photos.get(id);
        if (p != null) {
            p.deleted = true;
            p.time = System.currentTimeMillis() / 1000;
        }
    }

    synchronized void approveOa(String user) {
        Account a = find("oa", user);
        if (a != null) {
            a.approved = true;
            oaApplications.remove(user);
        }
    }

    /*------------------------------------------------------------------ API */

    /**
     * The answer to POST /v1/module/action, or null when the stand-in has no such call.
     * host is the request's Host header (for addresses of files the stand-in serves).
     */
    synchronized Map<String, Object> call(String module, String action, Map<String, String> p,
                                          String fileName, byte[] file, String host) {
        switch (module + "/" + action) {
            case "app/getappreleaseversion":
                return releaseVersion(p, host);
            case "bslidepage/version":
                return slideVersion(p, host);
            case "bacount/HybrisSignIn":
                return login("hybris", first(p.get("username"), p.get("logonName")), p.get("password"));
            case "bacount/loginOAsign":
                return login("oa", first(p.get("username"), p.get("logonName")), p.get("password"));
            case "bacount/loginsign":
                return login("admin", first(p.get("username"), p.get("logonName")), p.get("password"));
            case "bacount/loginART":
                return login("art", first(p.get("username"), p.get("logonName")), p.get("password"));
            case "bacount/CooperativeUserLogin":
                return login("b2b", p.get("code"), p.get("password"));
            case "account/designLogin":
                return login("phone", p.get("phone"), p.get("password"));
            case "bacount/userRecordStoreInfo":
                return storeInfo(p);
            case "bacount/OAsignin":
                return oaSignin(p);
            case "bacount/ApplyOaVerify":
                return oaApply(p);
            case "account/getRolePermissions":
                return rolePermissions(p);
            case "account/checktoken":
                return checkToken(p);
            case "bdesignphoto/getIsUpdate":
                return isUpdate(p);
            case "bsharephoto/userPhotoList":
            case "userphoto/photodisk":
                return photoList(action, p);
            case "bsharephoto/getUserPhotoInfo":
                return photoDetail(p);
            case "bsharephoto/userPhotoDetail":
                return photoInfo(p);
            case "bsharephoto/getSectionPicInfo":
                return sectionPics(p);
            case "bsharephoto/getDownloadUrl":
                return downloadUrl(p);
            case "userphoto/uploadSharePic":
                return upload(p, fileName, file);
            default:
                if (module.equals("record")) {
                    return record(action, p);
                }
                return null;
        }
    }

    private Map<String, Object> releaseVersion(Map<String, String> p, String host) {
        int cmp = compareVersions(v(p, "version"), latestVersion);
        return answer(OK, "ok", map(
                "version", latestVersion,
                "is_enforce", cmp < 0 ? enforce : cmp == 0 ? "0" : "1",
                "hints", hints(),
                "url", apkUrl(host),
                "release_channel", releaseChannel));
    }

    private Map<String, Object> slideVersion(Map<String, String> p, String host) {
        boolean older = compareVersions(v(p, "version"), latestVersion) < 0;
        return answer(OK, "ok", map(
                "update_results", older ? "true" : "false",
                "update_info", map(
                        "version", latestVersion,
                        "is_enforce", older ? enforce : "0",
                        "description", hints(),
                        "url", apkUrl(host))));
    }

    private String hints() {
        return "Version " + latestVersion + ": faster photo loading, store switching and upload fixes; annulled orders no longer show.";
    }

    private String apkUrl(String host) {
        return "http://" + host + "/files/app-" + latestVersion + ".apk";
    }

    private Map<String, Object> login(String mode, String login, String password) {
        Account a = find(mode, login);
        int err = a == null ? NOT_EXISTS : check(a, password);
        if (err != OK) {
            return answer(err, LOGIN_ERRORS[err], map());
        }
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        Map<String, Object> userType = map("channel_id", a.channelId);
        switch (mode) {
            case "hybris": {
                List<Object> list = new ArrayList<>();
                for (Store s : a.stores) {
                    list.add(map("storeName", s.name, "storeId", s.id, "channelId", s.channelId, "locationStatus", s.locationStatus));
                }
                return answer(OK, "ok", map("userId", a.userId, "token", token, "storelist", list));
            }
            case "admin":
            case "art":
                return answer(OK, "ok", map("token", token, "userinfo", map("userid", a.userId, "store_id", a.storeId,
                        "username", a.name), "userType", userType));
            case "b2b":
                return answer(OK, "ok", map("userId", a.userId, "token", token, "store_id", a.storeId, "marketing_id", a.marketingId()));
            case "phone":
                return answer(OK, "ok", map("user_id", a.userId, "token", token, "store_id", a.storeId, "phone", a.login,
                        "channel_id", a.channelId));
            default: // oa
                return answer(OK, "ok", map("userId", a.userId, "token", token, "store_id", a.storeId, "userType", userType));
        }
    }

    private int check(Account a, String password) {
        if (!a.password.equals(password)) {
            return PASSWORD_ERROR;
        }
        switch (a.state) {
            case "disabled":
                return PREVENT_LOGIN;
            case "expired":
                return EXPIRED;
            case "reset":
                return RESET_PASSWORD;
            case "noauth":
                return NO_AUTH;
            case "nostore":
                return NO_STORE;
            case "nochannel":
                return NO_CHANNEL;
            default:
                return a.approved ? OK : NOT_EXISTS;
        }
    }

    /** The store chosen after an account login; answers that store's Hybris id and marketing id. */
    private Map<String, Object> storeInfo(Map<String, String> p) {
        Account a = byUserId(v(p, "userId"));
        if (a == null) {
            return answer(NOT_EXISTS, "unknown user", map());
        }
        if (!v(p, "token").isEmpty() && tokens.get(v(p, "token")) != a) {
            return answer(BAD_TOKEN, "token invalid", map());
        }
        Store store = null;
        for (Store s : a.stores) {
            if (s.id.equals(v(p, "storeId"))) {
                store = s;
            }
        }
        if (store == null) {
            return answer(NO_STORE, "store not assigned to this user", map());
        }
        if (!store.channelId.equals(v(p, "channelId"))) {
            return answer(NO_CHANNEL, "channel does not match the store", map());
        }
        a.storeId = store.id;
        a.channelId = store.channelId;
        return answer(OK, "ok", map("store_id", store.id, "hybris_store_id", store.hybrisId, "marketing_id", store.marketingId));
    }

    private Map<String, Object> oaSignin(Map<String, String> p) {
        Account a = find("oa", v(p, "user"));
        if (a == null || !a.password.equals(v(p, "pass"))) {
            return answer(BAD_REQUEST, "OA account or password is wrong", map());
        }
        return answer(OK, "ok", map("userId", a.userId));
    }

    private Map<String, Object> oaApply(Map<String, String> p) {
        String user = v(p, "user");
        Account a = find("oa", user);
        if (a == null || !a.password.equals(v(p, "pass"))) {
            return answer(BAD_REQUEST, "OA account or password is wrong", map());
        }
        if (a.approved) {
            return answer(BAD_REQUEST, "This account can already use the app", map());
        }
        if (oaApplications.containsKey(user)) {
            return answer(BAD_REQUEST, "An application for this account is already waiting", map());
        }
        Map<String, String> application = new LinkedHashMap<>();
        for (String key : Arrays.asList("user", "name", "department", "phone", "email")) {
            application.put(key, v(p, key));
        }
        oaApplications.put(user, application);
        return answer(OK, "application received", map());
    }

    private Map<String, Object> rolePermissions(Map<String, String> p) {
        Account a = tokens.get(v(p, "token"));
        if (a == null) {
            return answer(BAD_TOKEN, "token invalid", map());
        }
        return answer(OK, "ok", map("shareDisk", a.shareDisk, "is_download_pic", a.downloadPic));
    }

    private Map<String, Object> checkToken(Map<String, String> p) {
        Account a = tokens.get(v(p, "token"));
        if (a == null) {
            return answer(BAD_TOKEN, "token invalid", map());
        }
        return answer(OK, "ok", map("userId", a.userId));
    }

    /** Whether a photo of the user changed after time (epoch seconds). */
    private Map<String, Object> isUpdate(Map<String, String> p) {
        Account a = tokens.get(v(p, "token"));
        if (a == null || !a.userId.equals(v(p, "userId"))) {
            return answer(BAD_TOKEN, "token invalid", map());
        }
        long since;
        try {
            since = Long.parseLong(v(p, "time"));
        } catch (NumberFormatException e) {
            return answer(BAD_REQUEST, "time must be epoch seconds", map());
        }
        boolean changed = false;
        for (Photo photo : photos.values()) {
            if (photo.authorId.equals(a.userId) && photo.time > since) {
                changed = true;
            }
        }
        return answer(OK, "ok", map("is_update", changed ? "true" : "false"));
    }

    private Map<String, Object> photoList(String action, Map<String, String> p) {
        List<Photo> scope;
        if (action.equals("photodisk")) {
            if (tokens.get(v(p, "token")) == null) {
                return answer(BAD_TOKEN, "token invalid", map());
            }
            if (!disks.containsKey(v(p, "diskId"))) {
                return answer(NOT_FOUND, "unknown disk", map());
            }
            scope = scope(v(p, "diskId"));
        } else {
            scope = scope("");
        }
        List<Photo> found = new ArrayList<>();
        long start = seconds(v(p, "start_time"), Long.MIN_VALUE), end = seconds(v(p, "end_time"), Long.MAX_VALUE);
        for (Photo photo : scope) {
            if (matches(photo, v(p, "userid"), v(p, "search"), v(p, "brand_id"), "", v(p, "lifestyle"), v(p, "function"), v(p, "store_id"))
                    && (!v(p, "is_product").equals("1") || !photo.codes.isEmpty())
                    && photo.time >= start && photo.time <= end) {
                found.add(photo);
            }
        }
        int limit = Math.max(1, integer(v(p, "limit"), 10)), page = Math.max(0, integer(v(p, "page"), 0));
        List<Object> list = new ArrayList<>();
        for (int i = page * limit; i < found.size() && i < (page + 1) * limit; i++) {
            Photo photo = found.get(i);
            list.add(map("id", photo.id, "filesrc", photo.filesrc, "src", photo.filesrc, "width", photo.width,
                    "height", photo.height, "name", photo.title));
        }
        return answer(OK, "ok", map("total", found.size(), "page", page, "limit", limit, "list", list));
    }

    /** One photo (PicDetailBean) with its neighbours in the list that the link's filters describe. */
    private Map<String, Object> photoDetail(Map<String, String> p) {
        Photo photo = photos.get(v(p, "user_photo_id"));
        if (photo == null) {
            return answer(NOT_FOUND, "unknown photo", map());
        }
        if (photo.deleted) {
            return answer(PHOTO_DELETED, "photo deleted", map());
        }
        boolean disk = v(p, "cmd").equals("userphoto") || !v(p, "diskId").isEmpty();
        List<Photo> list = new ArrayList<>();
        for (Photo other : scope(disk ? v(p, "diskId") : "")) {
            if (matches(other, v(p, "userId"), v(p, "search"), v(p, "brand"), v(p, "brand_name"), v(p, "lifestyle"),
                    v(p, "function"), v(p, "store_id"))) {
                list.add(other);
            }
        }
        int at = list.indexOf(photo);
        Map<String, Object> filter = map("brand", v(p, "brand"), "search", v(p, "search"), "brand_name", v(p, "brand_name"));
        Map<String, Object> val = map(
                "id", photo.id,
                "filesrc", photo.filesrc,
                "width", String.valueOf(photo.width),
                "height", String.valueOf(photo.height),
                "tags", map("brand", tagNames(photo, "brand"), "style", tagNames(photo, "style"),
                        "application", tagNames(photo, "application")),
                "author", map("user_id", photo.authorId, "username", authorName(photo)),
                "store", map("store_id", photo.storeId, "store_name", storeName(photo)),
                "title", map("name", photo.title),
                "desc", map("content", photo.desc),
                "productList", products(photo),
                "prepic", map("user_photo_id", at > 0 ? list.get(at - 1).id : "", "data", filter),
                "nextpic", map("user_photo_id", at >= 0 && at < list.size() - 1 ? list.get(at + 1).id : "", "data", filter));
        return answer(OK, "ok", val);
    }

    /** One photo (UserPhotoinfoBean): every tag of each group, with exist 1 for the photo's own. */
    private Map<String, Object> photoInfo(Map<String, String> p) {
        Photo photo = photos.get(v(p, "id"));
        if (photo == null) {
            return answer(NOT_FOUND, "unknown photo", map());
        }
        if (photo.deleted) {
            return answer(PHOTO_DELETED, "photo deleted", map());
        }
        List<Object> groups = new ArrayList<>();
        for (String group : Arrays.asList("brand", "style", "application")) {
            List<Object> tagList = new ArrayList<>();
            for (Tag t : tags) {
                if (t.group.equals(group)) {
                    tagList.add(map("id", t.id, "name", t.name, "exist", photo.tags.contains(t.id) ? 1 : 0));
                }
            }
            groups.add(map("id", group, "tagList", tagList));
        }
        return answer(OK, "ok", map(
                "id", photo.id,
                "width", photo.width,
                "height", photo.height,
                "tags", groups,
                "productList", products(photo),
                "username", authorName(photo),
                "store_name", storeName(photo),
                "name", photo.title,
                "desc", photo.desc));
    }

    /** The section pictures of a photo: one angle per product, a combination, a size chart, the large picture. */
    private Map<String, Object> sectionPics(Map<String, String> p) {
        Photo photo = photos.get(v(p, "id"));
        if (photo == null || photo.deleted) {
            return answer(NOT_FOUND, "unknown item", map());
        }
        List<Object> sections = new ArrayList<>();
        for (String identify : Arrays.asList("sku_angle", "sku_combination", "sku_size", "max_pic")) {
            List<Object> images = new ArrayList<>();
            for (String filesrc : sectionFiles(photo, identify)) {
                images.add(map("filesrc", filesrc));
            }
            sections.add(map("identify", identify, "data", map("images", images)));
        }
        return answer(OK, "ok", map("id", photo.id, "type", v(p, "type"), "sectionitem", sections));
    }

    private List<String> sectionFiles(Photo photo, String identify) {
        String base = block(photo.filesrc).equals("1") ? "s" + photo.id : "Newcache_" + block(photo.filesrc) + "_s" + photo.id;
        List<String> files = new ArrayList<>();
        switch (identify) {
            case "sku_angle":
                for (int i = 1; i <= photo.codes.size(); i++) {
                    files.add(base + "_angle" + i + ".png");
                }
                break;
            case "sku_combination":
                files.add(base + "_combination.png");
                break;
            case "sku_size":
                files.add(base + "_size.png");
                break;
            default:
                files.add(photo.filesrc);
        }
        return files;
    }

    /** The file to download for a picture: found by its file name, else by the photo id in sourceUrl. */
    private Map<String, Object> downloadUrl(Map<String, String> p) {
        if (tokens.get(v(p, "token")) == null) {
            return answer(BAD_TOKEN, "token invalid", map());
        }
        String src = v(p, "src");
        for (Photo photo : photos.values()) {
            if (!photo.deleted && (photo.filesrc.equals(src) || sectionFile(photo, src))) {
                return answer(OK, "ok", map("filesrc", src));
            }
        }
        Matcher m = Pattern.compile("/(?:preview_photo|preview_project)/([^/?#]+)|\"i\":\"([^\"]*)\"").matcher(v(p, "sourceUrl"));
        if (m.find()) {
            Photo photo = photos.get(m.group(1) != null ? m.group(1) : m.group(2));
            if (photo != null && !photo.deleted) {
                return answer(OK, "ok", map("filesrc", photo.filesrc));
            }
        }
        return answer(NOT_FOUND, "unknown picture", map());
    }

    private boolean sectionFile(Photo photo, String filesrc) {
        for (String identify : Arrays.asList("sku_angle", "sku_combination", "sku_size")) {
            if (sectionFiles(photo, identify).contains(filesrc)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> upload(Map<String, String> p, String fileName, byte[] file) {
        Account a = tokens.get(v(p, "token"));
        if (a == null) {
            return answer(BAD_TOKEN, "token invalid", map());
        }
        String diskId = v(p, "diskId");
        if (!disks.containsKey(diskId)) {
            return answer(BAD_REQUEST, diskId.isEmpty() ? "no diskId" : "unknown diskId", map());
        }
        if (file == null) {
            return answer(BAD_REQUEST, "no file", map());
        }
        String name = fileName == null || fileName.isEmpty() ? "upload" : fileName.replaceAll("[^A-Za-z0-9.-]", "-");
        Photo photo = new Photo();
        photo.id = String.valueOf(2001 + uploads.size());
        photo.filesrc = "up" + photo.id + "_" + name;
        photo.title = name;
        photo.desc = "Uploaded by " + a.name;
        photo.authorId = a.userId;
        photo.storeId = a.storeId;
        photo.diskId = diskId;
        photo.bytes = file;
        photo.time = System.currentTimeMillis() / 1000;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
            if (image != null) {
                photo.width = image.getWidth();
                photo.height = image.getHeight();
            }
        } catch (IOException e) {
            // not a picture ImageIO reads: kept with size 0
        }
        photos.put(photo.id, photo);
        Map<String, String> u = new LinkedHashMap<>();
        u.put("id", photo.id);
        u.put("filesrc", photo.filesrc);
        u.put("fileName", fileName == null ? "" : fileName);
        u.put("size", String.valueOf(file.length));
        u.put("diskId", diskId);
        u.put("userId", a.userId);
        u.put("sentUserId", v(p, "userId"));
        u.put("time", String.valueOf(photo.time));
        uploads.add(u);
        return answer(OK, "ok", map("id", photo.id, "filesrc", photo.filesrc, "diskId", diskId));
    }

    private Map<String, Object> record(String action, Map<String, String> p) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("type", action);
        r.put("received", String.valueOf(System.currentTimeMillis()));
        r.putAll(p);
        records.add(r);
        return answer(OK, "ok", map("count", records.size()));
    }

    /*------------------------------------------------------------------ files */

    /** A PNG of a picture the stand-in knows (photo, section picture or upload), or null. */
    synchronized byte[] picture(String block, int size, String filesrc) {
        if (!block.equals(block(filesrc))) {
            return null;
        }
        for (Photo photo : photos.values()) {
            if (photo.filesrc.equals(filesrc) && photo.bytes != null) {
                return photo.bytes;
            }
            if (photo.filesrc.equals(filesrc) || sectionFile(photo, filesrc)) {
                int color = photo.filesrc.equals(filesrc) ? photo.color : photo.color ^ (filesrc.hashCode() & 0x3F3F3F);
                return png(photo.width, photo.height, size, color, photo.filesrc.equals(filesrc) ? photo.spots : Collections.<double[]>emptyList());
            }
        }
        return null;
    }

    private static byte[] png(int width, int height, int size, int rgb, List<double[]> spots) {
        double scale = Math.min(1.0, Math.max(1, size) / (double) Math.max(width, height));
        int w = Math.max(1, (int) Math.round(width * scale)), h = Math.max(1, (int) Math.round(height * scale));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int r = Math.max(2, Math.min(w, h) / 30);
        for (double[] spot : spots) {
            g.fillOval((int) (spot[0] / 100 * w) - r, (int) (spot[1] / 100 * h) - r, 2 * r, 2 * r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The installer of the latest version (a small zip naming the version), or null for another name. */
    synchronized byte[] apk(String version) {
        if (!version.equals(latestVersion)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionName=" + version + "\nchannel=" + releaseChannel + "\n").getBytes("UTF-8"));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /*------------------------------------------------------------------ helpers */

    private List<Photo> scope(String diskId) {
        List<Photo> list = new ArrayList<>();
        for (Photo photo : photos.values()) {
            if (!photo.deleted && (diskId.isEmpty() ? photo.shared : diskId.equals(photo.diskId))) {
                list.add(photo);
            }
        }
        Collections.sort(list, (a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : a.id.compareTo(b.id));
        return list;
    }

    private boolean matches(Photo photo, String userId, String search, String brand, String brandName, String style,
                            String application, String storeId) {
        if (!userId.isEmpty() && !userId.equals(photo.authorId)) {
            return false;
        }
        if (!storeId.isEmpty() && !storeId.equals(photo.storeId)) {
            return false;
        }
        if (!hasTag(photo, "brand", brand) || !hasTag(photo, "brand", brandName)
                || !hasTag(photo, "style", style) || !hasTag(photo, "application", application)) {
            return false;
        }
        if (search.isEmpty()) {
            return true;
        }
        StringBuilder text = new StringBuilder(photo.title + " " + photo.desc + " " + storeName(photo) + " " + photo.codes);
        for (Tag t : tags) {
            if (photo.tags.contains(t.id)) {
                text.append(' ').append(t.name);
            }
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    /** True when wanted is empty or one of its comma-separated ids/names is a tag of the photo in that group. */
    private boolean hasTag(Photo photo, String group, String wanted) {
        if (wanted.isEmpty()) {
            return true;
        }
        for (String w : split(wanted)) {
            for (Tag t : tags) {
                if (t.group.equals(group) && photo.tags.contains(t.id) && (t.id.equals(w) || t.name.equalsIgnoreCase(w))) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Object> tagNames(Photo photo, String group) {
        List<Object> names = new ArrayList<>();
        for (Tag t : tags) {
            if (t.group.equals(group) && photo.tags.contains(t.id)) {
                names.add(t.name);
            }
        }
        return names;
    }

    private List<Object> products(Photo photo) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < photo.codes.size(); i++) {
            list.add(map("x", photo.spots.get(i)[0], "y", photo.spots.get(i)[1], "code", photo.codes.get(i)));
        }
        return list;
    }

    private String authorName(Photo photo) {
        Account a = byUserId(photo.authorId);
        return a == null ? "" : a.name;
    }

    private String storeName(Photo photo) {
        Store s = stores.get(photo.storeId);
        return s == null ? "" : s.name;
    }

    private Account find(String mode, String login) {
        for (Account a : accounts) {
            if (a.mode.equals(mode) && a.login.equals(login)) {
                return a;
            }
        }
        return null;
    }

    private Account byUserId(String userId) {
        for (Account a : accounts) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    static String block(String filesrc) {
        String[] s = filesrc.split("_");
        return s[0].equals("Newcache") && s.length > 1 ? s[1] : "1";
    }

    /** Negative when installed is older than latest (dotted numbers; missing parts count 0). */
    static int compareVersions(String installed, String latest) {
        String[] a = installed.split("[^0-9]+"), b = latest.split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /** Epoch seconds (milliseconds are accepted too); def when empty or not a number. */
    private static long seconds(String value, long def) {
        try {
            long t = Long.parseLong(value.trim());
            return t > 100000000000L ? t / 1000 : t;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int integer(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : b == null ? "" : b;
    }

    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    static Map<String, Object> answer(int err, String msg, Map<String, Object> val) {
        return map("err", err, "msg", msg, "val", val);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
