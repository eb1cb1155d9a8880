// Stand-in for the app's content server, which can't be had here: every call of API.md, computed from the in-memory state and the request.
package com.soldeto.streambox.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Routes {
    record Out(int status, String type, byte[] body) {}

    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body;
        Fail(int status, JSONObject body) { super(body.optString("message")); this.status = status; this.body = body; }
    }

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String MEDIA = "id,type,title,description,poster_url,backdrop_url,year,category_id,access_level,age_rating,top_rank,rating_avg,ratings_count";
    private final JSONObject st;
    private final Map<String, Out> files = new HashMap<>();

    Routes(JSONObject state) throws Exception {
        st = state;
        for (JSONObject r : list("releases")) {
            byte[] b = r.optString("content").repeat(64).getBytes(StandardCharsets.UTF_8); // a few KB: the app refuses an update under 1 KB
            set(r, "size_bytes", b.length);
            set(r, "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)));
            set(r, "download_url", "/files/" + r.optString("file"));
            files.put(r.optString("download_url"), new Out(200, "application/vnd.android.package-archive", b));
        }
    }

    Object handle(Req r) throws Exception {
        r.user = user(r);
        String h = r.header("X-Profile-Id");
        if (r.user != null && h != null && h.trim().matches("\\d+")) r.profile = first(list(r.user.optJSONArray("profiles")), p -> p.optLong("id") == Long.parseLong(h.trim()));
        boolean post = r.method.equals("POST");
        return switch (r.path) {
            case "/api/mobile/login.php" -> login(r);
            case "/api/mobile/register.php" -> register(r);
            case "/api/mobile/social_login.php" -> social(r);
            case "/api/mobile/auth_config.php" -> cfg("auth");
            case "/api/mobile/me.php" -> me(r);
            case "/api/mobile/account.php" -> account(r);
            case "/api/mobile/password.php" -> password(r);
            case "/api/mobile/profiles.php" -> post ? selectProfile(r) : o("items", map(list(need(r).optJSONArray("profiles")), this::profile));
            case "/api/mobile/push_token.php" -> pushToken(r);
            case "/api/mobile/brand.php" -> cfg("brand");
            case "/api/mobile/app_update.php" -> update(r);
            case "/api/mobile/home.php" -> home(r);
            case "/api/mobile/search.php" -> search(r);
            case "/api/mobile/ads.php" -> set(copy(cfg("ads")), "vip_active", vip(r.user));
            case "/api/mobile/catalog.php" -> catalog(r);
            case "/api/mobile/media.php" -> o("media", media(must("media", r.l("id")), r.user));
            case "/api/mobile/channels.php" -> channels(r);
            case "/api/mobile/musics.php" -> music(r);
            case "/api/mobile/dorama_catalog.php" -> doramaCatalog(r);
            case "/api/mobile/dorama_episodes.php" -> episodes(r);
            case "/api/mobile/dorama_continue.php" -> post ? saveDorama(r) : doramaContinue(r);
            case "/api/community.php" -> post ? communityPost(r) : communityGet(r);
            case "/api/mobile/notifications.php" -> notifications();
            case "/api/mobile/news.php" -> o("items", map(sorted(list("news"), "published_at"), n -> pick(n, "id,kind,title,body,image_url,published_at")));
            case "/api/mobile/plans.php" -> o("items", map(list("plans"), p -> pick(p, "id,name,price_label,months,max_screens,checkout_url")));
            case "/api/mobile/rewards.php" -> rewards(need(r));
            case "/api/mobile/games.php" -> games(r);
            case "/api/mobile/game_points.php" -> post ? gameAction(r) : o("points", points(need(r)));
            case "/api/mobile/books.php" -> books(r);
            case "/games/play.php" -> gamePage(r);
            default -> file(r);
        };
    }

    // ---- account and sign-in

    private JSONObject login(Req r) {
        JSONObject u = byEmail(r.s("email"));
        if (u == null || !u.optString("password").equals(r.p.optString("password"))) throw fail(401, "E-mail ou senha incorretos.");
        return o("token", session(u, r));
    }

    private JSONObject register(Req r) {
        String name = r.s("name"), email = r.s("email"), pw = r.p.optString("password"), device = r.s("device_id");
        if (name.isEmpty() || email.isEmpty() || pw.isBlank()) throw fail(400, "Preencha nome, e-mail e senha.");
        if (byEmail(email) != null) throw fail(400, "Este e-mail já está cadastrado.");
        if (!device.isEmpty() && first(list("users"), u -> device.equals(u.optString("device_id"))) != null)
            throw fail(409, "Este aparelho já possui uma conta cadastrada.");
        JSONObject u = newUser(name, email, pw);
        set(u, "device_id", device);
        JSONObject ref = first(list("users"), x -> !r.s("referral_code").isEmpty() && x.optString("referral_code").equalsIgnoreCase(r.s("referral_code")));
        if (ref != null && ref != u) {
            int days = st.optJSONObject("settings").optInt("referral_vip_days");
            set(ref, "invited", ref.optInt("invited") + 1);
            set(ref, "vip_days_earned", ref.optInt("vip_days_earned") + days);
            extend(ref, days * 1440L);
        }
        return o("token", session(u, r));
    }

    private JSONObject social(Req r) {
        String token = r.s("id_token");
        if (token.isEmpty()) throw fail(400, "Token de acesso ausente.");
        String who = token.substring(token.indexOf(':') + 1);
        String email = who.contains("@") ? who : who.replaceAll("\\W", "") + "@social.streambox.test";
        JSONObject u = first(list("users"), x -> token.equals(x.optString("social_id")));
        if (u == null) u = byEmail(email);
        if (u == null) u = newUser(who.length() > 40 ? who.substring(0, 40) : who, email, UUID.randomUUID().toString());
        set(u, "social_id", token);
        return o("token", session(u, r));
    }

    private String session(JSONObject u, Req r) {
        String device = r.s("device_id");
        JSONObject sessions = st.optJSONObject("sessions");
        Set<String> devices = new HashSet<>();
        for (String t : keys(sessions)) {
            JSONObject s = sessions.optJSONObject(t);
            if (s.optLong("user_id") == u.optLong("id")) devices.add(s.optString("device_id"));
        }
        if (!devices.contains(device) && devices.size() >= Math.max(1, u.optInt("max_screens", 1)))
            throw new Fail(409, o("ok", false, "error_code", "screen_limit_reached", "message", "Limite de " + devices.size() + " tela(s) simultânea(s) atingido nesta conta."));
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        set(sessions, token, o("user_id", u.optLong("id"), "device_id", device, "device_name", r.s("device_name"), "device_type", r.s("device_type"), "created_at", now()));
        return token;
    }

    private JSONObject newUser(String name, String email, String password) {
        long id = seq();
        JSONObject u = o("id", id, "name", name, "email", email, "password", password, "plan_name", "", "ends_at", "", "max_screens", 1,
                "referral_code", "SB" + id, "points", 0, "invited", 0, "vip_days_earned", 0, "avatar_url", "", "progress", new JSONObject(),
                "profiles", new JSONArray().put(o("id", seq(), "name", name, "avatar", "avatar_01")));
        st.optJSONArray("users").put(u);
        return u;
    }

    private JSONObject me(Req r) {
        JSONObject u = need(r);
        return o("user", pick(u, "id,name,email,avatar_url"), "subscription", o("status", vip(u) ? "active" : "inactive", "plan_name", u.optString("plan_name"),
                "ends_at", u.optString("ends_at"), "max_screens", u.optInt("max_screens", 1)), "banners", banners());
    }

    private JSONObject account(Req r) {
        JSONObject u = need(r);
        String name = r.s("name"), email = r.s("email");
        if (name.isEmpty() || email.isEmpty()) throw fail(400, "Informe nome e e-mail.");
        JSONObject other = byEmail(email);
        if (other != null && other != u) throw fail(400, "Este e-mail já é usado por outra conta.");
        set(u, "name", name);
        set(u, "email", email);
        return o("ok", true);
    }

    private JSONObject password(Req r) {
        JSONObject u = need(r);
        if (!u.optString("password").equals(r.p.optString("old_password"))) throw fail(400, "Senha atual incorreta.");
        if (r.p.optString("new_password").length() < 6) throw fail(400, "A nova senha precisa de pelo menos 6 caracteres.");
        set(u, "password", r.p.optString("new_password"));
        return o("ok", true);
    }

    private JSONObject profile(JSONObject p) {
        boolean kids = p.optInt("kids") == 1;
        return o("id", p.optLong("id"), "name", p.optString("name"), "avatar", p.optString("avatar"), "avatar_url", p.optString("avatar_url"), "kids", kids,
                "age_limit", p.optInt("age_limit", 18), "adult_allowed", !kids, "pin_required", !p.optString("pin").isEmpty());
    }

    private JSONObject selectProfile(Req r) {
        JSONObject u = need(r);
        if (!r.s("action").equals("select")) throw fail(400, "Ação inválida.");
        JSONObject p = first(list(u.optJSONArray("profiles")), x -> x.optLong("id") == r.l("profile_id"));
        if (p == null) throw fail(404, "Perfil não encontrado.");
        if (!p.optString("pin").isEmpty() && !p.optString("pin").equals(r.s("pin"))) throw fail(403, "PIN incorreto.");
        return o("ok", true, "profile", profile(p));
    }

    private JSONObject pushToken(Req r) {
        JSONObject u = need(r);
        if (r.s("token").isEmpty()) throw fail(400, "Token ausente.");
        JSONArray tokens = st.optJSONArray("push_tokens");
        for (int i = tokens.length() - 1; i >= 0; i--) if (tokens.optJSONObject(i).optString("token").equals(r.s("token"))) tokens.remove(i);
        tokens.put(o("user_id", u.optLong("id"), "token", r.s("token"), "device_id", r.s("device_id"), "device_type", r.s("device_type"), "created_at", now()));
        return o("ok", true);
    }

    // ---- start-up and home

    private JSONObject update(Req r) {
        long current = r.l("version_code");
        JSONObject best = null;
        for (JSONObject x : list("releases"))
            if (x.optBoolean("published") && x.optLong("version_code") > current && (best == null || x.optLong("version_code") > best.optLong("version_code"))) best = x;
        return o("update", best == null ? null : pick(best, "release_id,version_code,version_name,changelog,mandatory,size_bytes,sha256,download_url,published_at"));
    }

    /** A kids profile sees only age_rating "L". */
    private List<JSONObject> forProfile(Req r, String key) {
        boolean kids = r.profile != null && r.profile.optInt("kids") == 1;
        return filter(list(key), m -> !kids || m.optString("age_rating").equals("L"));
    }

    /** Newest first, for the profile. */
    private List<JSONObject> visible(Req r) {
        List<JSONObject> l = forProfile(r, "media");
        l.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("id")).reversed());
        return l;
    }

    private static List<JSONObject> top10(List<JSONObject> l) {
        List<JSONObject> t = filter(l, m -> m.optInt("top_rank") >= 1 && m.optInt("top_rank") <= 10);
        t.sort(Comparator.comparingInt(m -> m.optInt("top_rank")));
        return t;
    }

    private JSONObject media(JSONObject m, JSONObject u) {
        JSONObject v = pick(m, MEDIA);
        JSONObject c = find("categories", m.optLong("category_id"));
        set(v, "category", c == null ? "" : c.optString("name"));
        return set(v, "progress", progress(m, u));
    }

    private static int progress(JSONObject m, JSONObject u) { return u == null ? 0 : u.optJSONObject("progress").optInt(m.optString("id")); }

    private JSONObject home(Req r) {
        List<JSONObject> ms = visible(r);
        Function<JSONObject, Object> view = m -> media(m, r.user);
        List<Object> stories = new ArrayList<>();
        JSONArray ids = st.optJSONArray("stories");
        for (int i = 0; i < ids.length(); i++) { long id = ids.optLong(i); JSONObject m = first(ms, x -> x.optLong("id") == id); if (m != null) stories.add(view.apply(m)); }
        List<JSONObject> doramas = list("doramas");
        doramas.sort(Comparator.comparingLong((JSONObject d) -> d.optLong("id")).reversed());
        return o("banners", banners(), "stories", new JSONArray(stories),
                "continue", map(filter(ms, m -> progress(m, r.user) >= 1 && progress(m, r.user) <= 99), view),
                "recent_movies", map(limit(filter(ms, m -> m.optString("type").equals("movie")), 10), view),
                "recent_series", map(limit(filter(ms, m -> m.optString("type").equals("series")), 10), view),
                "top10", map(top10(ms), view), "latest", map(limit(ms, 12), view), "recent_doramas", map(doramas, this::dorama),
                "channels", map(forProfile(r, "channels"), c -> channel(c, r.user)), "matches", st.optJSONArray("matches"),
                "musics", st.optJSONArray("musics"), "radios", st.optJSONArray("radios"));
    }

    private JSONArray banners() { return map(list("banners"), b -> pick(b, "id,title,subtitle,image_url,mobile_image_url,badge,kind,link_type,media_id,plan_id,external_url,button_text,dorama_id,logo_url")); }

    private JSONObject search(Req r) {
        String q = r.s("q").toLowerCase(Locale.ROOT);
        List<JSONObject> l = q.length() < 2 ? List.of() : filter(visible(r), m -> m.optString("title").toLowerCase(Locale.ROOT).contains(q));
        return o("items", map(l, m -> media(m, r.user)));
    }

    // ---- catalogue, TV, music

    private JSONObject catalog(Req r) {
        String type = r.s("type");
        long category = r.l("category_id");
        List<JSONObject> l = filter(visible(r), m -> (type.isEmpty() || type.equals(m.optString("type"))) && (category == 0 || category == m.optLong("category_id")));
        return page(r, r.s("section").equals("top10") ? top10(l) : l, m -> media(m, r.user), 20);
    }

    private JSONObject channel(JSONObject c, JSONObject u) {
        return set(pick(c, "id,name,logo_url,category,access_level,age_rating"), "can_play", c.optString("access_level").equals("free") || vip(u));
    }

    private JSONObject channels(Req r) {
        if (!r.s("action").equals("play")) return o("items", map(forProfile(r, "channels"), c -> channel(c, r.user)));
        JSONObject c = must("channels", r.l("id"));
        if (!channel(c, r.user).optBoolean("can_play")) throw fail(403, "Canal exclusivo para assinantes VIP.");
        return o("stream_url", c.optString("stream_url"));
    }

    private JSONObject music(Req r) {
        if (!r.s("action").equals("detail")) throw fail(400, "Ação inválida.");
        JSONObject m = copy(must("musics", r.l("id")));
        return o("music", set(m, "queue", map(list("musics"), x -> o("id", x.optLong("id")))));
    }

    // ---- doramas

    private static List<JSONObject> episodeList(JSONObject d) {
        List<JSONObject> l = list(d.optJSONArray("episodes"));
        l.sort(Comparator.comparingInt(e -> e.optInt("episode_number")));
        return l;
    }

    private JSONObject dorama(JSONObject d) {
        List<JSONObject> eps = episodeList(d);
        JSONObject c = find("dorama_categories", d.optLong("category_id"));
        return o("id", d.optLong("id"), "title", d.optString("title"), "poster_url", d.optString("poster_url"), "episode_count", eps.size(),
                "total_views", d.optLong("total_views"), "category_name", c == null ? "" : c.optString("name"), "first_episode_id", eps.isEmpty() ? 0 : eps.get(0).optLong("id"));
    }

    private JSONObject doramaCatalog(Req r) {
        long category = r.l("category_id");
        List<JSONObject> l = filter(list("doramas"), d -> category == 0 || d.optLong("category_id") == category);
        l.sort(Comparator.comparingLong((JSONObject d) -> r.s("sort").equals("popular") ? d.optLong("total_views") : d.optLong("id")).reversed());
        return set(page(r, l, this::dorama, 24), "categories", map(list("dorama_categories"), c -> pick(c, "id,name")));
    }

    private static JSONObject episode(JSONObject e) {
        long id = e.optLong("id");
        return o("id", id, "episode_number", e.optInt("episode_number"), "title", e.optString("title"), "video_url", "/media/ep" + id + ".wav", "thumb_url", "/img/ep" + id + ".png");
    }

    private JSONObject episodes(Req r) {
        JSONObject d = must("doramas", r.l("dorama_id"));
        set(d, "total_views", d.optLong("total_views") + 1);
        return o("dorama", pick(d, "id,title"), "items", map(episodeList(d), Routes::episode));
    }

    private JSONObject doramaContinue(Req r) {
        JSONObject u = need(r);
        List<Object> items = new ArrayList<>();
        for (JSONObject p : filter(list("dorama_progress"), p -> p.optLong("user_id") == u.optLong("id"))) {
            JSONObject d = find("doramas", p.optLong("dorama_id"));
            JSONObject e = d == null ? null : first(list(d.optJSONArray("episodes")), x -> x.optLong("id") == p.optLong("short_id"));
            if (e != null) items.add(0, o("dorama_id", d.optLong("id"), "short_id", e.optLong("id"), "seconds", p.optLong("seconds"), "poster_url", d.optString("poster_url"),
                    "thumb_url", episode(e).optString("thumb_url"), "series_title", d.optString("title"), "episode_number", e.optInt("episode_number")));
        }
        return o("items", new JSONArray(items));
    }

    private JSONObject saveDorama(Req r) {
        JSONObject u = need(r), d = must("doramas", r.l("dorama_id"));
        if (first(list(d.optJSONArray("episodes")), e -> e.optLong("id") == r.l("short_id")) == null) throw fail(404, "Episódio não encontrado.");
        JSONArray all = st.optJSONArray("dorama_progress");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject p = all.optJSONObject(i);
            if (p.optLong("user_id") == u.optLong("id") && p.optLong("dorama_id") == d.optLong("id")) all.remove(i);
        }
        all.put(o("user_id", u.optLong("id"), "dorama_id", d.optLong("id"), "short_id", r.l("short_id"), "seconds", Math.max(0, r.l("seconds"))));
        return o("ok", true);
    }

    // ---- community, notifications

    private JSONObject communityGet(Req r) {
        JSONObject u = need(r);
        if (r.s("action").equals("requests")) {
            List<JSONObject> mine = filter(list("requests"), x -> x.optLong("user_id") == u.optLong("id"));
            Collections.reverse(mine);
            return o("items", map(mine, x -> pick(x, "id,title,media_type,status,admin_note")));
        }
        if (!r.s("action").equals("messages")) throw fail(400, "Ação inválida.");
        return o("items", map(list("messages"), m -> {
            JSONObject a = find("users", m.optLong("user_id")), reply = find("messages", m.optLong("reply_to_id"));
            JSONObject ra = reply == null ? null : find("users", reply.optLong("user_id"));
            return o("id", m.optLong("id"), "user_id", m.optLong("user_id"), "author", a == null ? "" : a.optString("name"), "avatar_url", a == null ? "" : a.optString("avatar_url"),
                    "body", m.optString("body"), "image_url", m.optString("image_url"), "reply_to_id", reply == null ? 0 : reply.optLong("id"),
                    "reply_author", ra == null ? "" : ra.optString("name"), "reply_body", reply == null ? "" : reply.optString("body"),
                    "created_at", m.optString("created_at"), "created_at_ms", LocalDateTime.parse(m.optString("created_at"), FMT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }), "me", u.optLong("id"), "ui", o("banner_title", st.optJSONObject("settings").optString("community_banner")));
    }

    private JSONObject communityPost(Req r) {
        JSONObject u = need(r);
        switch (r.s("action")) {
            case "send" -> {
                if (r.s("body").isEmpty() && r.file == null) return o("ok", false, "message", "Escreva uma mensagem ou escolha uma imagem.");
                JSONObject reply = find("messages", r.l("reply_to_id"));
                long id = seq();
                st.optJSONArray("messages").put(o("id", id, "user_id", u.optLong("id"), "body", r.s("body"), "image_url", r.file == null ? "" : upload(r),
                        "reply_to_id", reply == null ? 0 : reply.optLong("id"), "created_at", now()));
                return o("ok", true, "id", id);
            }
            case "avatar" -> {
                if (r.file == null) throw fail(400, "Escolha uma imagem.");
                set(u, "avatar_url", upload(r));
                return o("ok", true, "avatar_url", u.optString("avatar_url"));
            }
            case "request" -> {
                if (r.s("title").length() < 2) return o("ok", false, "message", "Informe o título do pedido.");
                st.optJSONArray("requests").put(o("id", seq(), "user_id", u.optLong("id"), "title", r.s("title"), "media_type", r.s("media_type"),
                        "release_year", r.i("release_year", 0), "details", r.s("details"), "status", "pending", "admin_note", "", "created_at", now()));
                return o("ok", true);
            }
            default -> throw fail(400, "Ação inválida.");
        }
    }

    private String upload(Req r) {
        String path = "/uploads/" + seq();
        files.put(path, new Out(200, r.fileType == null ? "application/octet-stream" : r.fileType, r.file));
        return path;
    }

    private JSONObject notifications() {
        return o("items", map(sorted(list("notifications"), "created_at"), n -> {
            JSONObject v = pick(n, "id,kind,title,body,created_at,media_id");
            return n.optString("kind").equals("football") ? set(v, "match", find("matches", n.optLong("match_id"))) : v;
        }));
    }

    // ---- rewards, games, books

    private JSONObject rewards(JSONObject u) {
        return o("referral_code", u.optString("referral_code"), "invited", u.optInt("invited"), "vip_days_earned", u.optInt("vip_days_earned"), "points", points(u));
    }

    private List<JSONObject> sessions(JSONObject u) { return filter(list("game_sessions"), s -> s.optLong("user_id") == u.optLong("id")); }

    private JSONObject points(JSONObject u) {
        JSONObject c = cfg("points");
        long day = System.currentTimeMillis() - 86_400_000L;
        int today = sessions(u).stream().filter(s -> s.optLong("claimed_ms") > day).mapToInt(s -> s.optInt("earned")).sum();
        return o("balance", u.optInt("points"), "earned_today", today, "daily_limit", c.optInt("daily_limit"), "redeem_cost", c.optInt("redeem_cost"), "vip_minutes", c.optInt("vip_minutes"));
    }

    private JSONObject gameAction(Req r) {
        JSONObject u = need(r), c = cfg("points");
        long now = System.currentTimeMillis();
        String action = r.s("action");
        if (action.equals("start")) {
            JSONObject g = game(r);
            long used = sessions(u).stream().filter(s -> s.optLong("started_ms") > now - 86_400_000L).count();
            if (used >= c.optInt("daily_rounds")) throw fail(403, "Você já usou todas as rodadas das últimas 24h.");
            long id = seq();
            st.optJSONArray("game_sessions").put(o("id", id, "user_id", u.optLong("id"), "slug", g.optString("slug"), "started_ms", now, "beat_ms", now, "played_ms", 0, "earned", 0, "claimed_ms", 0));
            return o("session_id", id, "points", o("rounds_used", used + 1, "daily_rounds", c.optInt("daily_rounds"), "points_per_game", c.optInt("points_per_game"), "min_minutes", c.optInt("min_minutes")));
        }
        if (action.equals("redeem")) {
            if (u.optInt("points") < c.optInt("redeem_cost")) throw fail(400, "Pontos insuficientes para o resgate.");
            set(u, "points", u.optInt("points") - c.optInt("redeem_cost"));
            extend(u, c.optInt("vip_minutes"));
            return o("ok", true, "points", points(u));
        }
        JSONObject s = first(sessions(u), x -> x.optLong("id") == r.l("session_id"));
        if (s == null) throw fail(404, "Sessão de jogo não encontrada.");
        if (action.equals("heartbeat")) {
            set(s, "played_ms", s.optLong("played_ms") + now - s.optLong("beat_ms"));
            set(s, "beat_ms", now);
            return o("ok", true, "played_seconds", s.optLong("played_ms") / 1000);
        }
        if (!action.equals("claim")) throw fail(400, "Ação inválida.");
        int earn = c.optInt("points_per_game");
        boolean pays = s.optLong("claimed_ms") == 0 && s.optLong("played_ms") >= c.optLong("min_minutes") * 60_000L
                && points(u).optInt("earned_today") + earn <= c.optInt("daily_limit");
        if (pays) {
            set(s, "claimed_ms", now);
            set(s, "earned", earn);
            set(u, "points", u.optInt("points") + earn);
        }
        return o("earned", pays ? earn : 0, "points", points(u));
    }

    private JSONObject game(Req r) {
        JSONObject g = first(list("games"), x -> x.optString("slug").equals(r.s("slug")));
        if (g == null) throw fail(404, "Jogo não encontrado.");
        if (g.optInt("premium") != 0 && !vip(r.user)) throw fail(403, "Jogo exclusivo para assinantes VIP.");
        return g;
    }

    private JSONObject games(Req r) {
        JSONObject c = cfg("games");
        return o("items", map(list("games"), g -> set(pick(g, "slug,title,category,icon,premium"), "locked", g.optInt("premium") != 0 && !vip(r.user))),
                "cards_branded", c.optBoolean("cards_branded"), "brand_logo_url", c.optString("brand_logo_url"));
    }

    private Out gamePage(Req r) {
        JSONObject g = game(r);
        return new Out(200, "text/html; charset=utf-8", Blobs.game(g.optString("icon"), g.optString("title")));
    }

    private boolean canDownload(JSONObject b, JSONObject u) { return u != null && (b.optString("access_level").equals("free") || vip(u)); }

    private Object books(Req r) {
        if (!r.s("action").equals("file"))
            return o("items", map(list("books"), b -> set(pick(b, "id,title,author,format,access_level,description,cover_url,category_id"), "can_download", canDownload(b, r.user))),
                    "categories", map(list("book_categories"), c -> pick(c, "id,name")), "authenticated", r.user != null);
        JSONObject u = need(r), b = must("books", r.l("id"));
        if (!canDownload(b, u)) throw fail(403, "Livro exclusivo para assinantes VIP.");
        return new Out(200, "application/pdf", Blobs.pdf(b.optString("title"), b.optString("text")));
    }

    private Out file(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (files.containsKey(r.path)) return files.get(r.path);
        if (r.path.startsWith("/img/") && name.endsWith(".png")) return new Out(200, "image/png", Blobs.png(name));
        if (r.path.startsWith("/media/") && name.endsWith(".wav")) return new Out(200, "audio/wav", Blobs.wav(name));
        throw fail(404, "Não encontrado: " + r.path);
    }

    // ---- helpers

    private JSONObject user(Req r) {
        JSONObject s = st.optJSONObject("sessions").optJSONObject(String.valueOf(r.header("X-Streambox-Token")).trim());
        return s == null ? null : find("users", s.optLong("user_id"));
    }

    private static JSONObject need(Req r) {
        if (r.user == null) throw fail(401, "Sessão expirada. Entre novamente.");
        return r.user;
    }

    private JSONObject byEmail(String email) { return first(list("users"), u -> u.optString("email").equalsIgnoreCase(email)); }

    private boolean vip(JSONObject u) { return u != null && u.optString("ends_at").compareTo(now()) > 0; }

    private void extend(JSONObject u, long minutes) {
        LocalDateTime from = vip(u) ? LocalDateTime.parse(u.optString("ends_at"), FMT) : LocalDateTime.now();
        set(u, "ends_at", from.plusMinutes(minutes).format(FMT));
        if (u.optString("plan_name").isEmpty()) set(u, "plan_name", "VIP Clube");
    }

    private long seq() {
        long n = st.optLong("seq", 1000) + 1;
        set(st, "seq", n);
        return n;
    }

    private JSONObject cfg(String key) { return st.optJSONObject("settings").optJSONObject(key); }

    private static String now() { return LocalDateTime.now().format(FMT); }

    private List<JSONObject> list(String key) { return list(st.optJSONArray(key)); }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    private JSONObject find(String key, long id) { return first(list(key), x -> x.optLong("id") == id); }

    private JSONObject must(String key, long id) {
        JSONObject x = find(key, id);
        if (x == null) throw fail(404, "Item não encontrado.");
        return x;
    }

    private static JSONObject first(List<JSONObject> l, Predicate<JSONObject> f) { return l.stream().filter(f).findFirst().orElse(null); }

    private static List<JSONObject> filter(List<JSONObject> l, Predicate<JSONObject> f) { return l.stream().filter(f).collect(Collectors.toList()); }

    private static List<JSONObject> limit(List<JSONObject> l, int n) { return l.subList(0, Math.min(n, l.size())); }

    /** Newest first by a "YYYY-MM-DD HH:MM:SS" field. */
    private static List<JSONObject> sorted(List<JSONObject> l, String key) {
        l.sort(Comparator.comparing((JSONObject x) -> x.optString(key)).reversed());
        return l;
    }

    private static JSONArray map(List<JSONObject> l, Function<JSONObject, Object> f) { return new JSONArray(l.stream().map(f).collect(Collectors.toList())); }

    private static JSONObject page(Req r, List<JSONObject> l, Function<JSONObject, Object> f, int fallback) {
        int limit = Math.max(1, r.i("limit", fallback)), from = Math.min(l.size(), (Math.max(1, r.i("page", 1)) - 1) * limit), to = Math.min(l.size(), from + limit);
        return o("items", map(l.subList(from, to), f), "has_more", to < l.size(), "total", l.size());
    }

    private static List<String> keys(JSONObject j) {
        List<String> l = new ArrayList<>();
        j.keys().forEachRemaining(l::add);
        return l;
    }

    /** The listed keys of src; a missing one is 0 when its name ends in "id", else "". */
    private static JSONObject pick(JSONObject src, String keys) {
        JSONObject v = new JSONObject();
        for (String k : keys.split(",")) set(v, k, src.has(k) ? src.opt(k) : k.endsWith("id") ? 0 : "");
        return v;
    }

    private static JSONObject copy(JSONObject j) {
        try { return new JSONObject(j.toString()); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static JSONObject set(JSONObject j, String key, Object value) {
        try { return j.put(key, value == null ? JSONObject.NULL : value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static Fail fail(int status, String message) { return new Fail(status, o("ok", false, "message", message)); }
}
