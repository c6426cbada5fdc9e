// Stand-in for the app's own backend (part of StandInBackend), which cannot be reached here: the
// endpoints ApiService calls, served from seed.json, with follows, saved programs, watch
// progress and chat likes kept per user in memory. Loopback only.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Linear channels repeat their schedule every day from midnight UTC; a linear program's id is
 * lin_&lt;channel&gt;_&lt;start ms&gt;. MiLB games start the given minutes after the backend started; the
 * program list holds those not yet concluded.
 */
final class AppApi {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private final JsonObject seed;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, Set<String>> teamFollows = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> playerFollows = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> savedPrograms = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Integer>> watchProgress = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> chatLikes = new ConcurrentHashMap<>();

    /** Added to the time now, so tests can move the schedules along. */
    volatile long clockOffsetMs;

    AppApi() {
        seed = JsonParser.parseReader(new InputStreamReader(
                AppApi.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "").split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        Object reply;
        try {
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            reply = route(method, path, query, body.isJsonObject() ? body.getAsJsonObject() : null);
        } catch (RuntimeException e) {
            reply = 400;
        }
        if (reply instanceof Integer) {
            exchange.sendResponseHeaders((Integer) reply, -1);
            exchange.close();
            return;
        }
        byte[] bytes = new Gson().toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON reply, or an HTTP status with no body. */
    private Object route(String method, String[] p, Map<String, String> q, JsonObject body) {
        String shape = method + " " + String.join("/", p).replaceAll("^(channels|programs|teams|users|chats)/[^/]+", "$1/*")
                .replaceAll("^users/\\*/(favorites/teams|saved-programs|watch-progress)/[^/]+$", "users/*/$1/*")
                .replaceAll("^chats/\\*/messages/[^/]+/like$", "chats/*/messages/*/like");
        switch (shape) {
            case "GET channels": return data(channels());
            case "GET channels/*": return orMissing(channel(p[1]));
            case "GET channels/*/current-program": {
                JsonObject channel = channelSeed(p[1]);
                return channel == null ? 404 : linearProgram(channel, now());
            }
            case "GET programs": {
                JsonArray page = new JsonArray();
                if ("milb_zone".equals(q.get("broadcastType")) && "1".equals(q.getOrDefault("page", "1"))) {
                    for (JsonElement game : seed.getAsJsonArray("milbGames")) {
                        JsonObject program = milbProgram(game.getAsJsonObject());
                        if (!"concluded".equals(program.get("status").getAsString())) page.add(program);
                    }
                }
                return data(page);
            }
            case "GET programs/*": return orMissing(program(p[1]));
            case "GET sections/in-player": return data(sections());
            case "GET sections/items":
                return sectionPage(section(q.get("apiType")), Integer.parseInt(q.get("cursor")), Integer.parseInt(q.get("limit")));
            case "GET teams/*/players": return data(teamPlayers(p[1], null));
            case "GET users/*/profile": {
                JsonObject profile = new JsonObject();
                profile.addProperty("userId", "user-" + p[1]);
                return profile;
            }
            case "GET users/*/favorites/teams": return data(followedTeams(p[1]));
            case "PUT users/*/favorites/teams/*": return change(teamFollows, p[1], p[4], true);
            case "DELETE users/*/favorites/teams/*": return change(teamFollows, p[1], p[4], false);
            case "GET users/*/favorites/players": return data(teamPlayers(null, set(playerFollows, p[1])));
            case "POST users/*/favorites/players": return changePlayers(p[1], body, true);
            case "POST users/*/favorites/players/remove": return changePlayers(p[1], body, false);
            case "GET users/*/saved-programs": return data(strings(set(savedPrograms, p[1])));
            case "PUT users/*/saved-programs/*": return change(savedPrograms, p[1], p[3], true);
            case "DELETE users/*/saved-programs/*": return change(savedPrograms, p[1], p[3], false);
            case "PUT users/*/watch-progress/*": {
                // A report without an offset (the start of watching) keeps the stored one.
                JsonElement offset = body.get("offsetSeconds");
                Map<String, Integer> progress = watchProgress.computeIfAbsent(p[1], key -> new ConcurrentHashMap<>());
                if (offset != null && !offset.isJsonNull()) progress.put(p[3], offset.getAsInt());
                return 204;
            }
            case "GET users/*/watch-progress/*": {
                JsonObject progress = new JsonObject();
                progress.addProperty("offsetSeconds", watchProgress.getOrDefault(p[1], Map.of()).get(p[3]));
                return progress;
            }
            case "GET chats/*/messages": return data(chat(p[1], q.get("userId")));
            case "POST chats/*/messages/*/like": return orMissing(toggleLike(p[1], Long.parseLong(p[3]), q.get("userId")));
            default: return 404;
        }
    }

    private static JsonObject data(JsonArray items) {
        JsonObject response = new JsonObject();
        response.add("data", items);
        return response;
    }

    private static Object orMissing(JsonObject value) {
        return value == null ? (Object) 404 : value;
    }

    private static Set<String> set(Map<String, Set<String>> store, String user) {
        return store.computeIfAbsent(user, key -> ConcurrentHashMap.newKeySet());
    }

    private static Object change(Map<String, Set<String>> store, String user, String id, boolean add) {
        if (add) set(store, user).add(id); else set(store, user).remove(id);
        return 204;
    }

    private Object changePlayers(String user, JsonObject body, boolean add) {
        for (JsonElement id : body.getAsJsonArray("playerIds")) {
            if (add) set(playerFollows, user).add(id.getAsString()); else set(playerFollows, user).remove(id.getAsString());
        }
        return 204;
    }

    private static JsonArray strings(Set<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private JsonArray channels() {
        JsonArray channels = new JsonArray();
        for (JsonElement channel : seed.getAsJsonArray("channels")) channels.add(channelDto(channel.getAsJsonObject()));
        return channels;
    }

    private JsonObject channelSeed(String uuid) {
        for (JsonElement channel : seed.getAsJsonArray("channels")) {
            if (channel.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return channel.getAsJsonObject();
        }
        return null;
    }

    private JsonObject channel(String uuid) {
        JsonObject channel = channelSeed(uuid);
        return channel == null ? null : channelDto(channel);
    }

    private static JsonObject channelDto(JsonObject seedChannel) {
        JsonObject channel = seedChannel.deepCopy();
        channel.remove("schedule");
        return channel;
    }

    /** The slot of the channel's daily schedule that contains the given time. */
    private JsonObject linearProgram(JsonObject channel, long at) {
        JsonArray schedule = channel.getAsJsonArray("schedule");
        long cycle = 0;
        for (JsonElement slot : schedule) cycle += slot.getAsJsonObject().get("minutes").getAsLong() * MINUTE;
        long dayStart = at - Math.floorMod(at, DAY);
        long cycleStart = dayStart + (at - dayStart) / cycle * cycle;
        long slotStart = cycleStart;
        for (JsonElement element : schedule) {
            JsonObject slot = element.getAsJsonObject();
            long slotEnd = slotStart + slot.get("minutes").getAsLong() * MINUTE;
            if (at < slotEnd) {
                String channelId = channel.get("id").getAsString();
                JsonObject program = new JsonObject();
                program.addProperty("id", "lin_" + channelId + "_" + slotStart);
                program.addProperty("title", slot.get("title").getAsString());
                program.addProperty("status", "live");
                program.addProperty("broadcastType", "linear");
                program.addProperty("channelUuid", channel.get("uuid").getAsString());
                program.addProperty("channelName", channel.get("name").getAsString());
                copy(channel, program, "chatId", "playback");
                copy(slot, program, "milbLevel");
                program.addProperty("startTime", slotStart);
                program.addProperty("endTime", slotEnd);
                return program;
            }
            slotStart = slotEnd;
        }
        throw new IllegalStateException("Empty schedule");
    }

    private static void copy(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            if (from.has(name)) to.add(name, from.get(name).deepCopy());
        }
    }

    private JsonObject team(long id) {
        for (JsonElement team : seed.getAsJsonArray("teams")) {
            if (team.getAsJsonObject().get("id").getAsLong() == id) return team.getAsJsonObject();
        }
        throw new IllegalArgumentException("No team " + id);
    }

    private JsonObject milbProgram(JsonObject game) {
        long start = startedAt + game.get("startMinutes").getAsLong() * MINUTE;
        long end = start + game.get("minutes").getAsLong() * MINUTE;
        long at = now();
        JsonObject program = new JsonObject();
        String id = game.get("id").getAsString();
        program.addProperty("id", id);
        program.addProperty("title", game.get("title").getAsString());
        program.addProperty("status", at < start ? "upcoming" : at < end ? "live" : "concluded");
        program.addProperty("broadcastType", "milb_zone");
        program.addProperty("milbLevel", game.get("milbLevel").getAsString());
        program.addProperty("saveProgramId", id);
        program.addProperty("gameId", Long.parseLong(id.substring(id.lastIndexOf('_') + 1)));
        program.addProperty("startTime", start);
        program.addProperty("endTime", end);
        copy(game, program, "chatId", "playback", "replayable", "vodUrl");
        int teamFollowers = 0;
        int playerFollowers = 0;
        for (String side : new String[]{"homeTeam", "awayTeam"}) {
            JsonObject team = team(game.get(side).getAsLong());
            JsonObject ref = new JsonObject();
            copy(team, ref, "id", "shortName", "logoUrl");
            program.add(side, ref);
            String teamId = team.get("id").getAsString();
            for (Set<String> teams : teamFollows.values()) teamFollowers += teams.contains(teamId) ? 1 : 0;
            for (Set<String> players : playerFollows.values()) {
                for (JsonElement player : teamPlayers(teamId, null)) {
                    playerFollowers += players.contains(player.getAsJsonObject().get("id").getAsString()) ? 1 : 0;
                }
            }
        }
        program.addProperty("favoriteTeamsCount", teamFollowers);
        program.addProperty("favoritePlayersCount", playerFollowers);
        return program;
    }

    private JsonObject prospectProgram(JsonObject prospect) {
        String playerId = prospect.get("playerId").getAsString();
        JsonObject player = teamPlayers(null, Set.of(playerId)).get(0).getAsJsonObject();
        JsonObject program = new JsonObject();
        program.addProperty("id", "prospect_" + playerId);
        program.addProperty("title", prospect.get("title").getAsString());
        program.addProperty("status", "concluded");
        program.addProperty("broadcastType", "prospect");
        program.addProperty("saveProgramId", "prospect_" + playerId);
        program.addProperty("prospect", true);
        program.addProperty("nonLinear", true);
        program.addProperty("replayable", true);
        program.addProperty("milbLevel", player.get("leagueLevel").getAsString());
        program.addProperty("playerTeamId", player.get("teamId").getAsString());
        program.addProperty("playerTeamName", team(player.get("teamId").getAsLong()).get("name").getAsString());
        copy(prospect, program, "vodUrl");
        return program;
    }

    /** A one-off studio show: nothing to play until it airs. */
    private JsonObject eventProgram(JsonObject event) {
        JsonObject program = new JsonObject();
        program.addProperty("id", event.get("id").getAsString());
        program.addProperty("title", event.get("title").getAsString());
        program.addProperty("status", "upcoming");
        program.addProperty("broadcastType", "event");
        program.addProperty("nonLinear", true);
        program.addProperty("startTime", startedAt + event.get("startMinutes").getAsLong() * MINUTE);
        return program;
    }

    private JsonObject program(String id) {
        if (id.startsWith("lin_")) {
            String[] parts = id.split("_");
            for (JsonElement channel : seed.getAsJsonArray("channels")) {
                if (channel.getAsJsonObject().get("id").getAsString().equals(parts[1])) {
                    return linearProgram(channel.getAsJsonObject(), Long.parseLong(parts[2]));
                }
            }
        }
        for (JsonElement game : seed.getAsJsonArray("milbGames")) {
            if (game.getAsJsonObject().get("id").getAsString().equals(id)) return milbProgram(game.getAsJsonObject());
        }
        for (JsonElement event : seed.getAsJsonArray("events")) {
            if (event.getAsJsonObject().get("id").getAsString().equals(id)) return eventProgram(event.getAsJsonObject());
        }
        for (JsonElement prospect : seed.getAsJsonArray("prospects")) {
            if (id.equals("prospect_" + prospect.getAsJsonObject().get("playerId").getAsString())) {
                return prospectProgram(prospect.getAsJsonObject());
            }
        }
        return null;
    }

    private JsonObject section(String apiType) {
        for (JsonElement section : seed.getAsJsonArray("sections")) {
            if (section.getAsJsonObject().get("apiType").getAsString().equals(apiType)) return section.getAsJsonObject();
        }
        throw new IllegalArgumentException("No section " + apiType);
    }

    /** The section's items from the cursor (an index) on, at most limit of them. */
    private JsonObject sectionPage(JsonObject section, int from, int limit) {
        JsonArray ids = section.getAsJsonArray("items");
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(ids.size(), from + limit); i++) items.add(program(ids.get(i).getAsString()));
        JsonObject page = data(items);
        page.addProperty("nextCursor", from + limit < ids.size() ? String.valueOf(from + limit) : null);
        return page;
    }

    private JsonArray sections() {
        JsonArray sections = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("sections")) {
            JsonObject section = element.getAsJsonObject();
            int limit = section.get("limit").getAsInt();
            JsonObject first = sectionPage(section, 0, limit);
            JsonObject dto = new JsonObject();
            copy(section, dto, "id", "title", "type", "componentType", "apiType", "limit");
            dto.add("items", first.get("data"));
            dto.add("nextCursor", first.get("nextCursor"));
            sections.add(dto);
        }
        return sections;
    }

    /** The players of a team, or of the given ids. */
    private JsonArray teamPlayers(String teamId, Set<String> ids) {
        JsonArray players = new JsonArray();
        for (JsonElement player : seed.getAsJsonArray("players")) {
            JsonObject p = player.getAsJsonObject();
            if ((teamId != null && teamId.equals(p.get("teamId").getAsString())) || (ids != null && ids.contains(p.get("id").getAsString()))) {
                players.add(p.deepCopy());
            }
        }
        return players;
    }

    private JsonArray followedTeams(String user) {
        JsonArray teams = new JsonArray();
        for (String id : set(teamFollows, user)) {
            JsonObject team = new JsonObject();
            copy(team(Long.parseLong(id)), team, "name", "logoUrl");
            team.addProperty("id", id);
            teams.add(team);
        }
        return teams;
    }

    private JsonArray chat(String channelId, String user) {
        JsonArray messages = new JsonArray();
        JsonObject chats = seed.getAsJsonObject("chat");
        if (!chats.has(channelId)) return messages;
        for (JsonElement element : chats.getAsJsonArray(channelId)) {
            JsonObject message = element.getAsJsonObject().deepCopy();
            Set<String> likes = set(chatLikes, channelId + "/" + message.get("timetoken").getAsLong());
            message.addProperty("likeCount", likes.size());
            message.addProperty("likedByMe", user != null && likes.contains(user));
            messages.add(message);
        }
        return messages;
    }

    private JsonObject toggleLike(String channelId, long timetoken, String user) {
        Set<String> likes = set(chatLikes, channelId + "/" + timetoken);
        if (!likes.remove(user)) likes.add(user);
        for (JsonElement message : chat(channelId, user)) {
            if (message.getAsJsonObject().get("timetoken").getAsLong() == timetoken) return message.getAsJsonObject();
        }
        likes.remove(user);
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
