// Stand-in for the InLoop events backend (the real server can't be had): the in-memory state, seeded from stubs/backend-data.txt, and the answers of the /rss/*.php endpoints.
package stub;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds venues, events, promoters, guest lists, banners, guests and the config. Every entry point
 * is synchronized, so each answer sees one consistent state whatever thread asks.
 */
final class Store {
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US);
	private static final List<String> SEARCH_KEYS = List.of("query_search", "query_artist", "query_venue", "query_promoter", "promoter_id", "query_event");

	private record Genre(int id, String name, String rank, String code, boolean visible, String desc) {}
	private record Region(int id, String name, String rank, String code, String lat, String lon, String radius, String desc) {}
	private record Venue(String id, String name, String address, String city, String state, String zip, int regionId) {}
	private record Promoter(String id, String name, String email, String phone, String rank, String payment) {}
	private record GuestList(int id, int eventId, String promoterId, String type, String rank, boolean manual, String price, String fee, String priceInfo, String payment, String email) {}
	private record Rank(Guest guest, Event event, float rank, String comment, String promoterId) {}

	private static final class Event {
		int id, genreId, guests, rankCount, impressions, listedClicks, ticketClicks;
		float rank;
		String name, time = "", venueId, lineup = "", price = "", amount = "", ticket = "", ticketSource = "inLoop", flyer = "", details = "", content = "", ageLimit = "";
		LocalDate date;
		boolean active = true;
		List<String> promoters = new ArrayList<>();
		LocalDateTime updated;
	}

	private static final class Banner {
		int id, genreId, regionId, maxImpressions, maxClicks, impressions, clicks;
		String name, weight, promoterId, image, url;
		LocalDateTime updated;
	}

	private static final class Guest {
		int id;
		String first, last, email, code;
		boolean verified, notifications = true;
	}

	private static final class Reg {
		Guest guest;
		Event event;
		GuestList list;
		LocalDate date;
		boolean listed, attended;
		String message = "";
	}

	private final Map<Integer, Genre> genres = new LinkedHashMap<>();
	private final Map<Integer, Region> regions = new LinkedHashMap<>();
	private final Map<String, Venue> venues = new LinkedHashMap<>();
	private final Map<String, Promoter> promoters = new LinkedHashMap<>();
	private final Map<Integer, Event> events = new LinkedHashMap<>();
	private final List<GuestList> lists = new ArrayList<>();
	private final Map<Integer, Banner> banners = new LinkedHashMap<>();
	private final Map<String, Guest> guests = new LinkedHashMap<>();
	private final List<Reg> regs = new ArrayList<>();
	private final Map<String, Rank> ranks = new LinkedHashMap<>();
	private final List<String> tips = new ArrayList<>();
	private String[] featured;
	private Random codes;
	private LocalDateTime lastStamp = LocalDateTime.MIN; // kept across reloads, so stamps only grow

	/** Replaces the whole state with the records of the data file; see the file's comments for the fields. */
	synchronized void load(List<String> lines) {
		genres.clear(); regions.clear(); venues.clear(); promoters.clear(); events.clear(); lists.clear();
		banners.clear(); guests.clear(); regs.clear(); ranks.clear(); tips.clear();
		featured = null;
		codes = new Random(7);
		LocalDate today = LocalDate.now();
		LocalDateTime seeded = nextStamp();
		int n = 0;
		for (String line : lines) {
			n++;
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = Arrays.stream(Arrays.copyOf(line.split("\\|", -1), 17)).map(s -> s == null ? "" : s.trim()).toArray(String[]::new);
			try {
				switch (f[0]) {
					case "genre" -> genres.put(num(f[1]), new Genre(num(f[1]), f[2], f[3], f[4], "YES".equals(f[5]), f[6]));
					case "region" -> regions.put(num(f[1]), new Region(num(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8]));
					case "venue" -> venues.put(f[1], new Venue(f[1], f[2], f[3], f[4], f[5], f[6], num(f[7])));
					case "promoter" -> promoters.put(f[1], new Promoter(f[1], f[2], f[3], f[4], f[5], f[6]));
					case "event" -> {
						Event e = new Event();
						e.id = num(f[1]); e.name = f[2]; e.date = today.plusDays(num(f[3])); e.time = f[4];
						e.genreId = num(f[5]); e.venueId = f[6]; e.promoters.addAll(splitList(f[7])); e.lineup = f[8];
						e.price = f[9]; e.amount = f[10]; e.ticket = f[11];
						e.flyer = f[12].isEmpty() ? "" : "e" + e.id + "-" + f[12].toLowerCase(Locale.ROOT) + ".png";
						e.guests = num(f[13]);
						String[] rank = f[14].split("/");
						e.rank = Float.parseFloat(rank[0]); e.rankCount = num(rank[1]);
						e.details = f[15]; e.updated = seeded;
						events.put(e.id, e);
					}
					case "list" -> lists.add(new GuestList(num(f[1]), num(f[2]), f[3], f[4], f[5], "true".equals(f[6]), f[7], f[8], f[9], f[10], f[11]));
					case "banner" -> {
						Banner b = new Banner();
						b.id = num(f[1]); b.name = f[2]; b.weight = f[3]; b.genreId = num(f[4]); b.regionId = num(f[5]); b.promoterId = f[6];
						b.image = "b" + b.id + "-" + f[7].toLowerCase(Locale.ROOT) + ".png"; b.url = f[8];
						b.maxImpressions = num(f[9]); b.maxClicks = num(f[10]); b.updated = seeded;
						banners.put(b.id, b);
					}
					case "guest" -> {
						Guest g = new Guest();
						g.id = num(f[1]); g.first = f[2]; g.last = f[3]; g.email = f[4]; g.code = f[5]; g.verified = "YES".equals(f[6]);
						guests.put(key(g.email), g);
					}
					case "reg" -> {
						Reg r = new Reg();
						r.guest = guests.get(key(f[1])); r.event = events.get(num(f[2]));
						r.list = f[3].isEmpty() ? null : lists.stream().filter(l -> l.id() == num(f[3])).findFirst().orElseThrow();
						r.listed = "YES".equals(f[4]); r.attended = "YES".equals(f[5]); r.message = f[6];
						r.date = r.event.date.minusDays(2);
						regs.add(r);
					}
					case "rank" -> {
						Guest g = guests.get(key(f[1]));
						Event e = events.get(num(f[2]));
						ranks.put(g.id + ":" + e.id, new Rank(g, e, Float.parseFloat(f[3]), f[4], e.promoters.isEmpty() ? "" : e.promoters.get(0)));
					}
					case "featured" -> featured = f;
					case "tip" -> tips.add(f[1]);
					default -> throw new IllegalArgumentException("unknown record " + f[0]);
				}
			} catch (RuntimeException ex) {
				throw new IllegalArgumentException("backend data line " + n + ": " + ex.getMessage() + ": " + line, ex);
			}
		}
	}

	/** The answer of /rss/{endpoint}.php, or null for an unknown endpoint. base is the stub's own http://host:port. */
	synchronized String answer(String endpoint, Map<String, String> p, String base) {
		return switch (endpoint) {
			case "ShowEvents" -> showEvents(p, base);
			case "ShowGuestEvents" -> showGuestEvents(p, base);
			case "GetConfig" -> getConfig(p);
			case "ShowBanners" -> showBanners(p, base);
			case "RegisterGuest" -> registerGuest(p);
			case "AddGuest" -> addGuest(p);
			case "RankEvent" -> rankEvent(p);
			case "UpdateStats" -> updateStats(p);
			case "UpdateBanner" -> updateBanner(p);
			case "UpdateEvent" -> updateEvent(p);
			case "EmailGuestlists" -> emailGuestlists(p);
			default -> null;
		};
	}

	/** A small HTML page for ticket links (/tickets/ID) and the website share link (?event_id=ID), or null. */
	synchronized String page(String path, Map<String, String> p) {
		String id = path.matches(".*/tickets/\\d+/?") ? path.replaceAll(".*/tickets/(\\d+)/?", "$1") : p.get("event_id");
		Event e = events.get(num(id, -1));
		if (e == null)
			return null;
		Venue v = venues.get(e.venueId);
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(e.name) + "</title></head><body><h1>" + esc(e.name)
			+ "</h1><p>" + SHORT.format(e.date) + ", " + esc(e.time) + (v == null ? "" : " at " + esc(v.name())) + "</p><p>" + esc(e.price) + "</p></body></html>";
	}

	private String showEvents(Map<String, String> p, String base) {
		List<Event> found;
		if (p.containsKey("event_id")) {
			Set<Integer> want = ids(p.get("event_id"));
			found = events.values().stream().filter(e -> want != null && want.contains(e.id)).toList();
		} else {
			Set<Integer> gs = ids(p.get("query_genre")), rs = ids(p.get("query_region"));
			LocalDate from = date(p.get("query_date"), LocalDate.now());
			if (!p.containsKey("end_date") && SEARCH_KEYS.stream().noneMatch(p::containsKey)) {
				found = events.values().stream().filter(e -> shown(e, gs, rs) && e.date.equals(from))
					.sorted(Comparator.comparingDouble((Event e) -> -rank(e)[0]).thenComparingInt(e -> e.id)).toList();
			} else {
				LocalDate to = date(p.get("end_date"), null);
				boolean tickets = "YES".equals(p.get("tickets"));
				found = events.values().stream().filter(e -> shown(e, gs, rs) && !e.date.isBefore(from) && (to == null || !e.date.isAfter(to))
						&& (!tickets || !e.ticket.isEmpty()) && matches(e, p))
					.sorted(Comparator.comparing((Event e) -> e.date).thenComparingInt(e -> e.id)).limit(200).toList();
			}
		}
		Xml x = new Xml();
		found.forEach(e -> entry(x, e, base, null));
		return x.done();
	}

	private String showGuestEvents(Map<String, String> p, String base) {
		Xml x = new Xml();
		Guest g = guests.get(key(p.get("query_email")));
		int max = num(p.get("query_max"), 30);
		regs.stream().filter(r -> r.guest == g).sorted(Comparator.comparing((Reg r) -> r.event.date).thenComparingInt(r -> r.event.id).reversed())
			.limit(max > 0 ? max : 30).forEach(r -> entry(x, r.event, base, r));
		return x.done();
	}

	private String getConfig(Map<String, String> p) {
		Xml x = new Xml().open("genres");
		for (Genre g : genres.values())
			x.open("genre").leaf("im:genre_id", g.id()).leaf("im:genre_name", g.name()).leaf("im:genre_rank", g.rank()).leaf("im:genre_desc", g.desc())
				.leaf("im:genre_code", g.code()).leaf("im:genre_visible", g.visible() ? "YES" : "NO").close("genre");
		x.close("genres").open("regions");
		for (Region r : regions.values())
			x.open("region").leaf("im:region_id", r.id()).leaf("im:region_name", r.name()).leaf("im:region_rank", r.rank()).leaf("im:region_desc", r.desc())
				.leaf("im:region_code", r.code()).leaf("im:latitude", r.lat()).leaf("im:longitude", r.lon()).leaf("im:radius", r.radius()).close("region");
		x.close("regions").open("last_updates");
		boolean all = "YES".equals(p.get("show_all"));
		Set<Integer> gs = all ? null : ids(p.get("query_genre")), rs = all ? null : ids(p.get("query_region"));
		LocalDate from = all ? LocalDate.MIN : date(p.get("query_date"), LocalDate.now());
		TreeMap<LocalDate, LocalDateTime> newest = new TreeMap<>();
		for (Event e : events.values())
			if (shown(e, gs, rs) && !e.date.isBefore(from))
				newest.merge(e.date, e.updated, (a, b) -> a.isAfter(b) ? a : b);
		newest.forEach((d, t) -> x.el("last_update", null, "event_date", d.toString(), "update_time", STAMP.format(t)));
		x.close("last_updates");
		banners.values().stream().map(b -> b.updated).max(Comparator.naturalOrder()).ifPresent(t -> x.el("banner_updates", null, "update_time", STAMP.format(t)));
		if (featured != null || !tips.isEmpty()) {
			if (featured != null) {
				x.open("featured", "expire_date", LocalDate.now().plusDays(num(featured[5], 30)).toString(), "persistant", String.valueOf("true".equals(featured[6])));
				x.leaf("featured_title", featured[1]).leaf("featured_message", featured[2]).leaf("featured_message2", featured[3]).leaf("featured_url", featured[4]);
			} else
				x.open("featured");
			x.open("tips");
			tips.forEach(t -> x.leaf("tip", t));
			x.close("tips").close("featured");
		}
		return x.done();
	}

	private String showBanners(Map<String, String> p, String base) {
		Set<Integer> gs = ids(p.get("query_genre")), rs = ids(p.get("query_region"));
		Xml x = new Xml();
		for (Banner b : banners.values()) {
			if ((gs != null && b.genreId != 0 && !gs.contains(b.genreId)) || (rs != null && b.regionId != 0 && !rs.contains(b.regionId))
					|| (b.maxImpressions > 0 && b.impressions >= b.maxImpressions) || (b.maxClicks > 0 && b.clicks >= b.maxClicks))
				continue;
			Genre g = genres.get(b.genreId);
			Region r = regions.get(b.regionId);
			Promoter pr = promoters.get(b.promoterId);
			x.open("entry").leaf("im:banner_id", b.id).leaf("im:banner_name", b.name).leaf("im:banner_weight", b.weight)
				.leaf("im:banner_max_impressions", b.maxImpressions).leaf("im:banner_max_clicks", b.maxClicks)
				.leaf("im:banner_genre_id", b.genreId).leaf("im:banner_genre", g == null ? "" : g.name())
				.leaf("im:banner_region_id", b.regionId).leaf("im:banner_region", r == null ? "" : r.name());
			if (pr != null)
				x.leaf("im:banner_promoter", pr.name()).leaf("im:banner_promoter_id", pr.id());
			x.leaf("im:image", base + "/images/banners/" + b.image).leaf("im:image_name", b.image).leaf("im:banner_URL", absolute(base, b.url))
				.el("im:last_update", null, "update_time", STAMP.format(b.updated)).close("entry");
		}
		return x.done();
	}

	private String registerGuest(Map<String, String> p) {
		String email = str(p.get("email")), password = str(p.get("password"));
		if (email.isEmpty())
			return result(1, "Missing e-mail address", "email is required", null);
		if (!email.matches("[^@\\s|]+@[^@\\s|]+"))
			return result(2, "Invalid e-mail address", email, null);
		Guest g = guests.get(key(email));
		if (g != null && !password.isEmpty() && !password.equals(g.code))
			return result(3, "Authentication failed", "Wrong code for " + email, null);
		boolean created = g == null;
		if (created) {
			g = new Guest();
			g.id = guests.values().stream().mapToInt(x -> x.id).max().orElse(1000) + 1;
			g.email = email;
			// A code the app still holds (e.g. from before a stub restart) is kept; otherwise a new one is issued
			g.code = password.matches("[A-Za-z0-9]{4,32}") ? password : newCode();
			guests.put(key(email), g);
		}
		if (!str(p.get("first_name")).isEmpty()) g.first = str(p.get("first_name"));
		if (!str(p.get("last_name")).isEmpty()) g.last = str(p.get("last_name"));
		if (p.containsKey("notifications")) g.notifications = "YES".equals(p.get("notifications"));
		g.verified |= "YES".equals(p.get("verified"));
		return result(0, created ? "Guest registered" : "Guest updated", null, g.id + "|" + g.code + "|" + (g.verified ? "YES" : "NO"));
	}

	private String addGuest(Map<String, String> p) {
		Guest g = guests.get(key(p.get("email")));
		if (g == null || !(g.code.equals(str(p.get("password"))) || g.code.equals(str(p.get("code")))))
			return result(3, "Authentication failed", g == null ? "Unknown guest" : "Wrong code", null);
		Event e = events.get(num(p.get("event_ID"), -1));
		if (e == null)
			return result(2, "Unknown event", "No event " + str(p.get("event_ID")), null);
		if (e.date.isBefore(LocalDate.now().minusDays(1)))
			return result(2, "Event is over", e.name, null);
		String type = str(p.get("list_type")), pid = str(p.get("promoter_id"));
		GuestList list = null;
		if (!type.isEmpty()) {
			list = listsOf(e).stream().filter(l -> l.type().equalsIgnoreCase(type) && (pid.isEmpty() || l.promoterId().isEmpty() || l.promoterId().equals(pid)))
				.findFirst().orElse(null);
			if (list == null)
				return result(2, "Unknown guest list", type + " is not a list of " + e.name, null);
		}
		String when = e.name + " (" + SHORT.format(e.date) + ")";
		Reg r = regs.stream().filter(x -> x.guest == g && x.event == e).findFirst().orElse(null);
		if (r != null && r.list == list)
			return result(0, "Guest added", null, list == null ? "You are already attending " + when + "." : "You are already on the " + list.type() + " list for " + when + ".");
		if (r == null) {
			r = new Reg();
			r.guest = g;
			r.event = e;
			regs.add(r);
		}
		r.list = list;
		r.date = LocalDate.now();
		r.listed = list != null && !list.manual();
		r.message = r.listed ? "You're on the " + list.type() + " list for " + when + ". Show your ID at the door." : "";
		e.updated = nextStamp();
		return result(0, "Guest added", null, list == null ? "You are attending " + when + "."
			: r.listed ? "You are on the " + list.type() + " list for " + when + ". See you there!"
			: "You asked to join the " + list.type() + " list for " + when + ". Wait for the promoter's reply.");
	}

	private String rankEvent(Map<String, String> p) {
		Guest g = guests.get(key(p.get("email")));
		if (g == null)
			return result(3, "Authentication failed", "Unknown guest", null);
		Event e = events.get(num(p.get("event_id"), -1));
		if (e == null)
			return result(2, "Unknown event", "No event " + str(p.get("event_id")), null);
		float value;
		try {
			value = Float.parseFloat(str(p.get("guest_rank")));
		} catch (NumberFormatException ex) {
			value = -1;
		}
		if (!(value >= 0 && value <= 5))
			return result(1, "Bad rank", "guest_rank must be 0 to 5", null);
		ranks.put(g.id + ":" + e.id, new Rank(g, e, value, str(p.get("guest_comment")), str(p.get("promoter_id"))));
		e.updated = nextStamp();
		float[] rank = rank(e);
		return result(0, "Event ranked", null, fmt(rank[0]) + "|" + (int) rank[1]);
	}

	private String updateStats(Map<String, String> p) {
		Event e = events.get(num(p.get("query_ID"), -1));
		if (e == null)
			return result(2, "Unknown event", "No event " + str(p.get("query_ID")), null);
		e.impressions += num(p.get("query_Impressions"), 0);
		e.listedClicks += num(p.get("clicks_listed"), 0);
		e.ticketClicks += num(p.get("clicks_tickets"), 0);
		return result(0, "Stats updated", null, e.impressions + "|" + e.listedClicks + "|" + e.ticketClicks);
	}

	private String updateBanner(Map<String, String> p) {
		Banner b = banners.get(num(p.get("query_ID"), -1));
		if (b == null)
			return result(2, "Unknown banner", "No banner " + str(p.get("query_ID")), null);
		b.impressions += num(p.get("query_Impressions"), 0);
		b.clicks += num(p.get("query_Clicks"), 0);
		return result(0, "Banner updated", null, b.impressions + "|" + b.clicks);
	}

	private String updateEvent(Map<String, String> p) {
		int id = num(val(p, "event_id"), 0);
		Event e = events.get(id);
		if (e == null && val(p, "CreateMode").startsWith("Update"))
			return result(2, "Unknown event", "No event " + id + " to update", null);
		boolean created = e == null;
		if (created && (val(p, "event_name").isEmpty() || date(val(p, "event_date"), null) == null))
			return result(1, "Missing parameters", "event_name and event_date are required", null);
		Venue venue = venue(p);
		if (created && venue == null)
			return result(1, "Missing parameters", "venue_id or venue_name is required", null);
		if (created) {
			e = new Event();
			e.id = id > 0 ? id : events.keySet().stream().mapToInt(Integer::intValue).max().orElse(100) + 1;
			e.genreId = genres.values().stream().filter(Genre::visible).findFirst().map(Genre::id).orElse(0);
		}
		int genreId = num(val(p, "event_genre"), -1);
		if (!genres.containsKey(genreId))
			genreId = genres.values().stream().filter(g -> g.name().equalsIgnoreCase(val(p, "genre_name"))).map(Genre::id).findFirst().orElse(-1);
		if (genreId >= 0)
			e.genreId = genreId;
		if (venue != null) e.venueId = venue.id();
		if (!val(p, "event_name").isEmpty()) e.name = val(p, "event_name");
		if (date(val(p, "event_date"), null) != null) e.date = date(val(p, "event_date"), null);
		if (!val(p, "event_time").isEmpty()) e.time = val(p, "event_time");
		if (!val(p, "event_details").isEmpty()) e.details = val(p, "event_details");
		if (!val(p, "event_content").isEmpty()) e.content = val(p, "event_content");
		if (!val(p, "event_lineup").isEmpty()) e.lineup = val(p, "event_lineup");
		if (!val(p, "ticket_url").isEmpty()) e.ticket = val(p, "ticket_url");
		if (!val(p, "ticket_source").isEmpty()) e.ticketSource = val(p, "ticket_source");
		if (!val(p, "age_limit").isEmpty()) e.ageLimit = val(p, "age_limit");
		if (!val(p, "event_active").isEmpty()) e.active = !"NO".equals(val(p, "event_active"));
		String price = val(p, "admission0_info").isEmpty() ? val(p, "event_price") : val(p, "admission0_info");
		if (!price.isEmpty()) e.price = price;
		if (!val(p, "admission0_price").isEmpty()) e.amount = val(p, "admission0_price");
		String flyer = val(p, "event_flyer_filename").replaceAll(".*/", "");
		if (flyer.matches("[A-Za-z0-9._-]+")) e.flyer = flyer;
		List<String> named = splitList(val(p, "promoter_list")).stream().map(n -> promoters.values().stream().filter(pr -> pr.name().equalsIgnoreCase(n) || pr.id().equals(n)).findFirst())
			.flatMap(Optional::stream).map(Promoter::id).distinct().toList();
		if (!named.isEmpty()) e.promoters = new ArrayList<>(named);
		e.updated = nextStamp();
		events.put(e.id, e);
		return result(0, created ? "Event created" : "Event updated", null, String.valueOf(e.id));
	}

	/** The venue UpdateEvent names: a known venue_id, else a venue of that name, else a new one from the venue_* fields. */
	private Venue venue(Map<String, String> p) {
		String name = val(p, "venue_name");
		Venue v = venues.get(val(p, "venue_id"));
		if (v == null)
			v = venues.values().stream().filter(x -> x.name().equalsIgnoreCase(name)).findFirst().orElse(null);
		if (v == null && !name.isEmpty()) {
			int region = regions.values().stream().filter(r -> r.id() == num(val(p, "region_id"), 0) || r.code().equalsIgnoreCase(val(p, "venue_region"))
				|| r.name().equalsIgnoreCase(val(p, "region_name"))).findFirst().orElse(regions.values().iterator().next()).id();
			String id = String.valueOf(venues.keySet().stream().mapToInt(k -> num(k, 0)).max().orElse(0) + 1);
			v = new Venue(id, name, val(p, "venue_address"), val(p, "venue_city"), val(p, "venue_state"), val(p, "venue_zip"), region);
			venues.put(id, v);
		}
		return v;
	}

	private String emailGuestlists(Map<String, String> p) {
		LocalDate day = date(p.get("query_date"), LocalDate.now());
		StringBuilder j = new StringBuilder("{\"date\":\"" + day + "\",\"emailed\":[");
		int n = 0;
		for (Event e : events.values()) {
			if (!e.date.equals(day))
				continue;
			for (GuestList l : listsOf(e)) {
				List<Reg> on = regs.stream().filter(r -> r.event == e && r.list == l).toList();
				Promoter pr = promoters.get(l.promoterId());
				String to = !l.email().isEmpty() ? l.email() : pr == null ? "" : pr.email();
				String names = on.stream().filter(r -> r.listed).map(r -> json(str(r.guest.first) + " " + str(r.guest.last) + " <" + r.guest.email + ">")).collect(Collectors.joining(","));
				j.append(n++ > 0 ? "," : "").append("{\"event_id\":").append(e.id).append(",\"event\":").append(json(e.name)).append(",\"list_id\":").append(l.id())
					.append(",\"list\":").append(json(l.type())).append(",\"to\":").append(json(to)).append(",\"guests\":").append(on.stream().filter(r -> r.listed).count())
					.append(",\"pending\":").append(on.stream().filter(r -> !r.listed).count()).append(",\"names\":[").append(names).append("]}");
			}
		}
		return j.append("],\"count\":").append(n).append("}").toString();
	}

	/** One event feed entry; reg (ShowGuestEvents only) adds this guest's status. */
	private void entry(Xml x, Event e, String base, Reg reg) {
		Venue v = venues.get(e.venueId);
		Genre g = genres.get(e.genreId);
		Region r = v == null ? null : regions.get(v.regionId());
		float[] rank = rank(e);
		x.open("entry").leaf("im:event_ID", e.id).leaf("im:event_name", e.name).leaf("im:event_date", e.date).leaf("im:event_time", e.time)
			.el("im:last_update", null, "update_time", STAMP.format(e.updated)).leaf("im:event_active", e.active ? "YES" : "NO").leaf("im:age_limit", e.ageLimit)
			.leaf("im:event_genre_id", e.genreId).leaf("im:event_genre", g == null ? "" : g.name()).leaf("im:lineup", e.lineup);
		if (!e.price.isEmpty())
			x.el("im:price", e.price, e.amount.isEmpty() ? new String[] {"currency", "USD"} : new String[] {"currency", "USD", "amount", e.amount});
		x.leaf("description", e.details).leaf("content", e.content);
		if (!e.ticket.isEmpty())
			x.leaf("im:ticket_source", e.ticketSource).leaf("im:ticket_url", absolute(base, e.ticket));
		x.leaf("im:event_rank", fmt(rank[0])).leaf("im:event_rank_count", (int) rank[1]).leaf("im:guest_count", e.guests + regs.stream().filter(x2 -> x2.event == e).count());
		if (!e.flyer.isEmpty())
			x.leaf("im:image", base + "/images/flyers/" + e.flyer).leaf("im:image_name", e.flyer);
		if (v != null)
			x.leaf("im:venue_id", v.id()).leaf("title", v.name()).leaf("address", v.address()).leaf("city", v.city()).leaf("state", v.state()).leaf("zip", v.zip())
				.leaf("im:venue_private", "NO").leaf("im:region_id", v.regionId()).leaf("im:region", r == null ? "" : r.name());
		List<Promoter> prs = e.promoters.stream().map(promoters::get).filter(Objects::nonNull).toList();
		if (!prs.isEmpty()) {
			promoter(x, prs.get(0)).open("promoters");
			prs.forEach(pr -> promoter(x.open("promoter"), pr).leaf("im:payment_info", pr.payment()).close("promoter"));
			x.close("promoters");
		}
		List<GuestList> ls = listsOf(e);
		if (!ls.isEmpty()) {
			x.open("promoter_lists");
			ls.forEach(l -> list(x.open("promoter_list"), l).close("promoter_list"));
			x.close("promoter_lists");
		}
		if (reg != null) {
			x.leaf("im:register_date", reg.date).leaf("im:guest_attending", "YES").leaf("im:guest_listed", reg.listed ? "YES" : "NO")
				.leaf("im:guest_attended", reg.attended ? "YES" : "NO");
			Rank mine = ranks.get(reg.guest.id + ":" + e.id);
			if (mine != null)
				x.leaf("im:guest_rank", fmt(mine.rank())).leaf("im:guest_comment", mine.comment());
			if (reg.list != null) {
				list(x.open("guest_list"), reg.list);
				if (reg.listed)
					x.leaf("im:list_message", reg.message);
				x.close("guest_list");
			}
		}
		x.close("entry");
	}

	private static Xml promoter(Xml x, Promoter pr) {
		return x.leaf("im:promoter_id", pr.id()).leaf("im:promoter", pr.name()).leaf("im:promoter_email", pr.email())
			.leaf("im:promoter_telephone", pr.phone()).leaf("im:promoter_rank", pr.rank());
	}

	private static Xml list(Xml x, GuestList l) {
		x.leaf("im:list_id", l.id()).leaf("im:promoter_id", l.promoterId()).leaf("im:list_type", l.type()).leaf("list_rank", l.rank())
			.leaf("im:price_info", l.priceInfo()).leaf("payment_info", l.payment());
		if (!l.price().isEmpty())
			x.el("im:price", l.price(), "currency", "USD");
		return x.leaf("im:service_fee", l.fee()).leaf("im:list_manual", l.manual() ? "YES" : "NO").leaf("im:list_email", l.email()).leaf("im:guestlist_type", "Web");
	}

	private List<GuestList> listsOf(Event e) {
		return lists.stream().filter(l -> l.eventId() == e.id).toList();
	}

	/** Average and count of the seeded ranks plus every RankEvent for this event. */
	private float[] rank(Event e) {
		float sum = e.rank * e.rankCount;
		int n = e.rankCount;
		for (Rank r : ranks.values())
			if (r.event() == e) {
				sum += r.rank();
				n++;
			}
		return new float[] {n == 0 ? 0 : sum / n, n};
	}

	/** Calendar/search visibility: active, genre in the filter and venue region in the filter (null = no filter). */
	private boolean shown(Event e, Set<Integer> gs, Set<Integer> rs) {
		Venue v = venues.get(e.venueId);
		return e.active && (gs == null || gs.contains(e.genreId)) && (rs == null || (v != null && rs.contains(v.regionId())));
	}

	private boolean matches(Event e, Map<String, String> p) {
		Venue v = venues.get(e.venueId);
		Genre g = genres.get(e.genreId);
		String venue = v == null ? "" : v.name(), pid = str(p.get("promoter_id"));
		String names = e.promoters.stream().map(promoters::get).filter(Objects::nonNull).map(Promoter::name).collect(Collectors.joining("\n"));
		return has(p.get("query_search"), e.name, e.lineup, venue, names, g == null ? "" : g.name()) && has(p.get("query_artist"), e.lineup)
			&& has(p.get("query_venue"), venue) && has(p.get("query_promoter"), names) && has(p.get("query_event"), e.name)
			&& (pid.isEmpty() || e.promoters.contains(pid) || listsOf(e).stream().anyMatch(l -> l.promoterId().equals(pid)));
	}

	private static boolean has(String query, String... fields) {
		if (query == null || query.isBlank())
			return true;
		String q = query.trim().toLowerCase(Locale.ROOT);
		return Arrays.stream(fields).anyMatch(f -> f != null && f.toLowerCase(Locale.ROOT).contains(q));
	}

	/** Now to the second, later than any stamp given before, and never 12:xx:xx (the client reads that hour as 00). */
	private LocalDateTime nextStamp() {
		LocalDateTime t = LocalDateTime.now().withNano(0);
		if (!t.isAfter(lastStamp))
			t = lastStamp.plusSeconds(1);
		if (t.getHour() == 12)
			t = t.withHour(13).withMinute(0).withSecond(0);
		return lastStamp = t;
	}

	private String newCode() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 6; i++)
			b.append(chars.charAt(codes.nextInt(chars.length())));
		return b.toString();
	}

	static String result(int code, String message, String message2, String data) {
		return new Xml().leaf("im:error_code", code).leaf("im:message", message).leaf("im:message2", message2).leaf("im:data", data).done();
	}

	private static String absolute(String base, String url) {
		return url.startsWith("/") ? base + url : url;
	}

	private static String fmt(float f) {
		return BigDecimal.valueOf(Math.round(f * 100) / 100.0).stripTrailingZeros().toPlainString();
	}

	private static List<String> splitList(String s) {
		return Arrays.stream(s.split(",")).map(String::trim).filter(t -> !t.isEmpty()).toList();
	}

	private static Set<Integer> ids(String s) {
		if (s == null || s.isBlank())
			return null;
		Set<Integer> out = new HashSet<>();
		for (String t : s.split(","))
			if (num(t, -1) >= 0)
				out.add(num(t, -1));
		return out;
	}

	private static LocalDate date(String s, LocalDate otherwise) {
		try {
			return LocalDate.parse(s.trim().substring(0, 10));
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	private static int num(String s, int otherwise) {
		try {
			return num(s);
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static String str(String s) {
		return s == null ? "" : s.trim();
	}

	/** A posted UpdateEvent value; the client posts unset fields as "" or the text "null". */
	private static String val(Map<String, String> p, String name) {
		String s = str(p.get(name));
		return s.equals("null") ? "" : s;
	}

	private static String key(String email) {
		return str(email).toLowerCase(Locale.ROOT);
	}

	private static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			switch (c) {
				case '&' -> b.append("&amp;");
				case '<' -> b.append("&lt;");
				case '>' -> b.append("&gt;");
				case '"' -> b.append("&quot;");
				default -> {
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
						b.append(c);
				}
			}
		return b.toString();
	}

	/** A JSON string in ASCII only (the client reads the body byte by byte as ISO-8859-1). */
	private static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return b.append('"').toString();
	}

	/** Writes an RSS document with the literal im: prefix the client's parsers match on. Text goes only into leaf elements. */
	private static final class Xml {
		private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:im=\"http://events.example/rss/im\">\n<channel>\n");

		Xml open(String tag, String... attrs) {
			b.append('<').append(tag);
			for (int i = 0; i + 1 < attrs.length; i += 2)
				b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			b.append(">\n");
			return this;
		}

		Xml close(String tag) {
			b.append("</").append(tag).append(">\n");
			return this;
		}

		/** An element with optional text (null: an empty element) and attributes. */
		Xml el(String tag, String text, String... attrs) {
			open(tag, attrs);
			b.setLength(b.length() - 2);
			if (text == null)
				b.append("/>\n");
			else
				b.append('>').append(esc(text)).append("</").append(tag).append(">\n");
			return this;
		}

		/** A text element, left out when the value is null or empty. */
		Xml leaf(String tag, Object value) {
			return value == null || value.toString().isEmpty() ? this : el(tag, value.toString());
		}

		String done() {
			return b.append("</channel>\n</rss>\n").toString();
		}
	}
}
