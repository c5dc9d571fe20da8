// Stand-in for the game's two servers, which can't be had: the game server (config api_url, called by
// NetworkManager over Volley: form-url-encoded POSTs to /api/...) and the referral server (config
// referal_url, called by ReferalsApi over Retrofit: /referal/player/...). It listens on 127.0.0.1 and
// answers from what it was sent and what it holds in memory: the players that /api/player/create made
// (ids and private keys it issues), their data saved by /api/player/update, leagues ranked from their
// scores, the server time signed for the anti-cheat check, other-games banners from a small list,
// referral links, the installs made through them and the rewards they give. Plain JDK only.
package com.torromex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandInServer {
    // The salt that AntiCheatManager checks out_key with: MD5(time + request_id + salt).
    private static final String TIME_SALT = "ANTICHEAT_SALT_PLACEHOLDER";
    private static final int LEAGUE_SIZE = 20;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    // Other games: banner id, name, package, url scheme, colour of the placeholder image.
    private static final String[][] GAMES = {
            {"1", "Harbor Tycoon", "com.example.harbortycoon", "harbortycoon://", "2e7d32"},
            {"2", "Rocket Farm", "com.example.rocketfarm", "rocketfarm://", "1565c0"},
            {"3", "Metro Builder", "com.example.metrobuilder", "metrobuilder://", "c62828"},
    };

    private static final Map<String, Map<String, String>> players = new LinkedHashMap<>();
    // Referrers whose link was opened, each waiting for the next player to be created.
    private static final Deque<String> invites = new ArrayDeque<>();
    // {reward id, referrer id, taken 0/1}: one per install made through a referrer's link.
    private static final List<long[]> rewards = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    private static String timeSalt = TIME_SALT;
    private static long lastPlayerId;

    private StandInServer() {
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
    }

    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    /** Stops serving and forgets everything it held. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        players.clear();
        invites.clear();
        rewards.clear();
        lastPlayerId = 0;
        timeSalt = TIME_SALT;
    }

    /** Signs the server times that follow with another salt, as a forged answer would be (null: the right one). */
    public static synchronized void setTimeSalt(String salt) {
        timeSalt = salt == null ? TIME_SALT : salt;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> p = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), p);
        readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);

        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        synchronized (StandInServer.class) {
            if (path.startsWith("/api/img/")) {
                type = "image/png";
                body = image(path.substring("/api/img/".length()));
            } else if (path.startsWith("/referal/invite/")) {
                type = "text/plain; charset=utf-8";
                String text = invite(path.substring("/referal/invite/".length()));
                body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            } else {
                String json = null;
                if (path.startsWith("/api/")) json = api(path.substring(5), p, base);
                if (path.startsWith("/referal/")) json = referal(path.substring(9), p, base);
                if (json == null) {
                    status = 404;
                    json = error(-404, "no such call " + path);
                }
                body = json.getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            status = 404;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String api(String call, Map<String, String> p, String base) {
        switch (call) {
            case "player/create":
                return createPlayer(p);
            case "player/update": {
                Map<String, String> player = signedIn(p);
                if (player == null) return error(-2, "unknown player or wrong key");
                String score = p.get("score");
                if (score != null && !score.matches("\\d{1,9}")) return error(-3, "bad score");
                String data = p.get("data");
                if (data != null && !(data.trim().startsWith("{") && data.trim().endsWith("}"))) return error(-3, "bad data");
                for (String key : Arrays.asList("nick", "score", "push_token", "soc_network", "soc_id", "data")) {
                    if (p.get(key) != null) player.put(key, p.get(key));
                }
                return "{\"player\":" + playerJson(player, ranking()) + "}";
            }
            case "start-data":
                if (p.get("request_id") == null) return error(-3, "no request_id");
                return "{\"anticheat-time\":" + signedTime(p.get("request_id"))
                        + ",\"news-get\":{\"league_recalc\":" + System.currentTimeMillis() / DAY_MS + "}}";
            case "anticheat-time":
                if (p.get("request_id") == null) return error(-3, "no request_id");
                return "{\"anticheat-time\":" + signedTime(p.get("request_id")) + "}";
            case "player/get": {
                Map<String, String> player = players.get(p.get("id"));
                if (player == null) return error(-4, "no player " + p.get("id"));
                return "{\"player\":" + playerJson(player, ranking()) + "}";
            }
            case "league/players": {
                List<Map<String, String>> ranking = ranking();
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> player : ranking) {
                    if (String.valueOf(league(player, ranking)).equals(p.get("league"))) found.add(player);
                }
                return playersJson(found, ranking);
            }
            case "players/by-soc": {
                List<String> ids = Arrays.asList(p.getOrDefault("soc_ids", "").split(","));
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> player : players.values()) {
                    if (p.get("network") != null && p.get("network").equals(player.get("soc_network"))
                            && ids.contains(player.get("soc_id"))) found.add(player);
                }
                return playersJson(found, ranking());
            }
            case "player/code": {
                Map<String, String> player = signedIn(p);
                if (player == null) return error(-2, "unknown player or wrong key");
                return "{\"code\":" + q(player.getOrDefault("country", "")) + "}";
            }
            case "other-games": {
                StringBuilder sb = new StringBuilder("{\"page_name\":\"other_games\",\"banners\":[");
                for (String[] game : GAMES) {
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append("{\"banner_id\":").append(game[0]).append(",\"name\":").append(q(game[1]))
                            .append(",\"img\":").append(q(base + "/api/img/" + game[0] + ".png"))
                            .append(",\"link\":").append(q("market://details?id=" + game[2]))
                            .append(",\"url_shema\":").append(q(game[3])).append('}');
                }
                return sb.append("]}").toString();
            }
            default:
                return null;
        }
    }

    private static String createPlayer(Map<String, String> p) {
        String id = String.valueOf(++lastPlayerId);
        String key = new BigInteger(128, random).toString(16);
        Map<String, String> player = new HashMap<>();
        player.put("player_id", id);
        player.put("privk", key);
        player.put("score", "0");
        if (p.get("country") != null) player.put("country", p.get("country"));
        if (p.get("push_token") != null) player.put("push_token", p.get("push_token"));
        String referrer = invites.poll();
        if (referrer != null) {
            player.put("referrer", referrer);
            rewards.add(new long[]{rewards.size() + 1, Long.parseLong(referrer), 0});
        }
        players.put(id, player);
        return "{\"player_id\":" + q(id) + ",\"privk\":" + q(key) + "}";
    }

    private static String referal(String call, Map<String, String> p, String base) {
        String id = p.get("player_id");
        Map<String, String> player = players.get(id);
        switch (call) {
            case "player/get-link":
                if (player == null) return referalAnswer(1, "no player " + id, "{}");
                return referalAnswer(0, "", "{\"link\":" + q(base + "/referal/invite/" + id) + "}");
            case "player/check-installation":
                if (player == null) return referalAnswer(1, "no player " + id, "{}");
                return referalAnswer(0, "", "{\"install_by_ref\":" + (player.containsKey("referrer") ? 1 : 0) + "}");
            case "player/take-reward": {
                if (player == null) return referalAnswer(1, "no player " + id, "{}");
                String lastParam = p.getOrDefault("last_reward_id", "-1");
                long last = lastParam.matches("-?\\d{1,9}") ? Long.parseLong(lastParam) : -1;
                // Each reward is handed out once; an answer with nothing new repeats the id it was sent.
                int count = 0;
                long newest = Math.max(last, 0);
                for (long[] reward : rewards) {
                    if (reward[1] == Long.parseLong(id) && reward[2] == 0 && reward[0] > last) {
                        reward[2] = 1;
                        count++;
                        newest = Math.max(newest, reward[0]);
                    }
                }
                return referalAnswer(0, "", "{\"reward_count\":" + count + ",\"last_reward_id\":" + newest + "}");
            }
            default:
                return null;
        }
    }

    /** Opening a referral link: the next player created counts as installed through it. */
    private static String invite(String referrer) {
        if (!players.containsKey(referrer)) return null;
        invites.add(referrer);
        return "invitation of player " + referrer + " noted: the next install takes it";
    }

    private static String referalAnswer(int errorCode, String message, String response) {
        return "{\"error_code\":" + errorCode + ",\"error_message\":" + q(message) + ",\"response\":" + response + "}";
    }

    private static Map<String, String> signedIn(Map<String, String> p) {
        Map<String, String> player = players.get(p.get("player_id"));
        return player != null && player.get("privk").equals(p.get("privk")) ? player : null;
    }

    /** The server time in seconds, as a string, signed with the request id. */
    private static String signedTime(String requestId) {
        String time = String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0);
        return "{\"time\":" + q(time) + ",\"out_key\":" + q(md5(time + requestId + timeSalt)) + "}";
    }

    /** Every player by score, highest first; ties by the older id. */
    private static List<Map<String, String>> ranking() {
        List<Map<String, String>> ranking = new ArrayList<>(players.values());
        ranking.sort(Comparator.comparingInt((Map<String, String> player) -> -Integer.parseInt(player.get("score")))
                .thenComparingLong(player -> Long.parseLong(player.get("player_id"))));
        return ranking;
    }

    /** League 1 holds the best LEAGUE_SIZE players, league 2 the next ones, and so on. */
    private static int league(Map<String, String> player, List<Map<String, String>> ranking) {
        return 1 + ranking.indexOf(player) / LEAGUE_SIZE;
    }

    private static String playersJson(List<Map<String, String>> found, List<Map<String, String>> ranking) {
        StringBuilder sb = new StringBuilder("{\"players\":[");
        for (int i = 0; i < found.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(playerJson(found.get(i), ranking));
        }
        return sb.append("]}").toString();
    }

    private static String playerJson(Map<String, String> player, List<Map<String, String>> ranking) {
        StringBuilder sb = new StringBuilder("{\"player_id\":").append(q(player.get("player_id")))
                .append(",\"nick\":").append(q(player.getOrDefault("nick", "")))
                .append(",\"score\":").append(player.get("score"))
                .append(",\"league\":").append(league(player, ranking))
                .append(",\"soc\":[");
        if (player.get("soc_network") != null && player.get("soc_id") != null) {
            sb.append("{\"network\":").append(q(player.get("soc_network")))
                    .append(",\"soc_id\":").append(q(player.get("soc_id"))).append('}');
        }
        sb.append(']');
        // The city as the player's client sent it; a player who never saved has none.
        if (player.get("data") != null) sb.append(",\"data\":").append(player.get("data"));
        return sb.append('}').toString();
    }

    private static String error(int id, String message) {
        return "{\"error\":{\"id\":" + id + ",\"message\":" + q(message) + "}}";
    }

    /** A solid square in the game's colour, as the banner's placeholder image. */
    private static byte[] image(String name) throws IOException {
        for (String[] game : GAMES) {
            if (!name.equals(game[0] + ".png")) continue;
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(Integer.parseInt(game[4], 16)).getRGB();
            for (int x = 0; x < 96; x++) {
                for (int y = 0; y < 96; y++) image.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        return null;
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // a malformed pair is left out
            }
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String q(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
