/*
 * Reads every open Bitwig project and finds the tracks that hold a device whose descriptor starts
 * with PLUGIN_PREFIX. Each such track becomes a Track snapshot that serialises to JSON. read walks
 * the projects, and readProject builds one Track per bridged track, sharing one tempo map per
 * project that it builds only when first needed. readClips splits each clip into loop spans, and
 * regions splits each event inside a span into pieces cut at warp markers and tempo bends,
 * converting fades, gain and pan from beats to seconds through TransportTime. Region IDs come from
 * modificationId, which reuses IDs seeded through savedKeys and records session choices in
 * SESSION, so the same placement keeps its ID and no two content objects share one.
 */
package com.pelsaria.bitwig.arabridge;

import com.bitwig.flt.app.CHR;
import com.bitwig.flt.document.core.master.device.xWe;
import com.bitwig.flt.document.core.master.g2L;
import com.bitwig.flt.document.core.master.qjn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.FEF;
import unnamed.Fyr;
import unnamed.JwX;
import unnamed.SEJ;
import unnamed.SMz;
import unnamed.TWN;
import unnamed.ZSi;
import unnamed.aBF;
import unnamed.dp3;
import unnamed.giu;
import unnamed.ocL;
import unnamed.pHd;
import unnamed.pPb;
import unnamed.vOB;
import unnamed.xJo;
import unnamed.zYc;

/**
 * Builds ARA import snapshots from Bitwig's audio model.
 */
final class ProjectModel {
    /** Descriptor prefix identifying bridge plug-in devices. */
    static final String PLUGIN_PREFIX = "com.pelsaria.arabridge";
    /**
     * Tolerance for comparing both beat and second values; differences at or below it count as
     * equal.
     */
    private static final double EPSILON = 1.0e-9;
    /**
     * Pieces shorter than this in project or source seconds are dropped rather than emitted as
     * regions.
     */
    private static final double MIN_SECONDS = 0.000001;
    /** Longest crossfade inserted at synthetic region joins. */
    private static final double JUNCTION_SECONDS = 0.01;
    /** Extra beats captured in the tempo map after the latest clip end. */
    private static final double TEMPO_MAP_MARGIN_BEATS = 16.0;
    /** Cap on the tempo map length in beats. */
    private static final double TEMPO_MAP_MAX_BEATS = 100_000.0;
    /** Hard guard against degenerate loop metadata producing an unbounded segment list. */
    private static final int LOOP_GUARD = 10_000;
    /** Beat resolution used for placement identity. */
    private static final int ID_TICKS_PER_BEAT = 960;

    private static final int ID_SAMPLES_PER_SECOND = 48_000;
    /**
     * IDs are the first 24 hex characters of a SHA-256 digest.
     */
    private static final int MODIFICATION_ID_LENGTH = 24;
    /**
     * Weakly keyed by clip content object (clip.z()) and mapping source path to the modification
     * ID already handed out this session. It is wrapped as a synchronized map because inUse
     * iterates over all its values.
     */
    private static final Map<Object, Map<String, String>> SESSION =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per track id, maps a positionKey hash to a saved modification ID; entries are removed as they
     * are claimed, so each saved ID is handed out at most once.
     */
    private static final Map<String, Map<String, String>> SAVED = new ConcurrentHashMap<>();

    /**
     * A negative beats value marks a fade that reaches outside the clip or event. length() is the
     * magnitude and extension() is nonzero only in that case: beats -2 gives length 2 and
     * extension 2, while beats 1.5 gives extension 0.
     */
    record Fade(double beats, Object shape, double center, double exponent) {
        static Fade in(TWN clip) {
            return new Fade(clip.dL_(), clip.hUR(), clip.lYc(), clip.kTh());
        }

        static Fade out(TWN clip) {
            return new Fade(clip.UNj(), clip.bC_(), clip.E3(), clip.LFv());
        }

        /**
         * Events read their exponent through different accessors than clips do, so the two Fade.in
         * overloads are not interchangeable.
         */
        static Fade in(ocL event) {
            return new Fade(event.dL_(), event.hUR(), event.lYc(), event.lDU());
        }

        static Fade out(ocL event) {
            return new Fade(event.UNj(), event.bC_(), event.E3(), event.hQi());
        }

        double length() { return Math.abs(beats); }

        double extension() { return Math.max(0.0, -beats); }
    }

    /** Project length and local-tap offset for one side of an ARA crossfade. */
    record Edge(Fade fade, double seconds, double offset) {
        /**
         * Zero seconds makes Region.json omit the fade, and a null fade makes shifted keep
         * returning NONE.
         */
        static final Edge NONE = new Edge(null, 0.0, 0.0);

        /**
         * Synthetic join fades have a null shape, so json reports sCurve false, with center 1.0
         * and exponent 1.0.
         */
        static Edge junction(double seconds) {
            return seconds > 0.0 ? new Edge(new Fade(0.0, null, 1.0, 1.0), seconds, 0.0) : NONE;
        }

        /**
         * Re-validates through edge, so a shift that pushes the offset to or past the length drops
         * the fade entirely.
         */
        Edge shifted(double delta) { return fade == null ? NONE : edge(fade, seconds, offset + delta); }

        /** Returns an ARA fade-in project-time length and offset to the current raw sample. */
        static Edge in(TransportTime time, Fade fade, double beat, double rawStart) {
            // Length is measured in project seconds, so tempo changes inside the fade are
            // included. Offset is how far the tap lies past the fade start: a fade starting at 4 s
            // with rawStart 4.5 s gives offset 0.5.
            if (fade.length() <= 0.0) return NONE;
            double start = time.seconds(beat);
            return edge(fade, time.seconds(beat + fade.length()) - start, rawStart - start);
        }

        /** Returns an ARA fade-out project-time length and offset to the current raw sample. */
        static Edge out(TransportTime time, Fade fade, double beat, double rawStart) {
            // Here beat is the fade's end, and offset is how far the tap lies before it: a fade
            // ending at 10 s with rawStart 9.7 s gives offset 0.3.
            if (fade.length() <= 0.0) return NONE;
            double start = time.seconds(beat);
            return edge(fade, start - time.seconds(beat - fade.length()), start - rawStart);
        }

        private static Edge edge(Fade fade, double length, double offset) {
            // A tap before the fade start, with a negative offset, is clamped to the fade start.
            double projectOffset = Math.max(0.0, offset);
            // After clamping or tempo compression, the sampled tap no longer lies within the fade.
            return projectOffset < length ? new Edge(fade, length, projectOffset) : NONE;
        }

        /**
         * On equal lengths the left edge wins.
         */
        static Edge longer(Edge left, Edge right) {
            return right.seconds > left.seconds ? right : left;
        }

        /**
         * Only called when seconds is positive, which every non-NONE edge has, so fade is non-null
         * here.
         */
        Map<String, Object> json() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("length", seconds);
            out.put("offset", offset);
            out.put("sCurve", fade.shape() instanceof Enum<?> shape &&
                    shape.name().equals("S_CURVE"));
            out.put("center", fade.center());
            out.put("exponent", fade.exponent());
            return out;
        }
    }

    /** Bitwig's tempo-aware beat-to-project-time mapping. */
    interface TransportTime { double seconds(double beat); }

    /** One imported ARA audio region and its original Bitwig provenance. */
    record Region(String id, String modification, String origin, String key, String path, String name,
            double start, double duration, double sourceStart, double sourceDuration,
            Edge fadeIn, Edge fadeOut, TWN clip, boolean silent,
            List<double[]> gain, List<double[]> pan) {
        /**
         * Optional keys are left out rather than written as zero or empty.
         */
        Map<String, Object> json() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", id); out.put("modification", modification); out.put("origin", origin);
            out.put("key", key); out.put("path", path); out.put("name", name);
            out.put("start", start); out.put("duration", duration);
            out.put("sourceStart", sourceStart); out.put("sourceDuration", sourceDuration);
            if (fadeIn.seconds() > 0.0) out.put("fadeIn", fadeIn.json());
            if (fadeOut.seconds() > 0.0) out.put("fadeOut", fadeOut.json());
            if (silent) out.put("silent", true);
            if (!gain.isEmpty()) out.put("gain", points(gain));
            if (!pan.isEmpty()) out.put("pan", points(pan));
            return out;
        }

        /**
         * Each point is four numbers in the order curve builds them: seconds, value, the dS_ value
         * and a 1/0 flag.
         */
        private static List<List<Double>> points(List<double[]> values) {
            return values.stream().map(v -> List.of(v[0], v[1], v[2], v[3])).toList();
        }
    }

    /** Imported/unsupported Bitwig clip outcomes. */
    record Clips(List<Region> regions, List<String> skipped, List<Unsupported> unsupported) {}

    /** One Bitwig clip the bridge could not import faithfully. */
    record Unsupported(String clip, String what) {}

    /** One bridge identity and its current device position. */
    record Bridge(String deviceId, String descriptor, int index) {}

    /** One Bitwig track with everything needed to build or refresh its ARA snapshot. */
    record Track(String projectId, String trackId, String name, List<Bridge> bridges, double tempo,
            int sigNum, int sigDen, List<double[]> tempoMap, Clips clips, boolean arranger) {
        /**
         * Tempo map points are written as [seconds, beat] pairs in the order tempoMap produced
         * them.
         */
        String snapshotJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("type", "snapshot"); out.put("projectId", projectId);
            out.put("trackId", trackId); out.put("track", name);
            out.put("tempo", tempo); out.put("sigNum", sigNum);
            out.put("sigDen", sigDen); out.put("tempoMap", tempoMap.stream()
                    .map(v -> List.of(v[0], v[1])).toList());
            out.put("arranger", arranger);
            out.put("clips", clips.regions().stream().map(Region::json).toList());
            return Json.write(out);
        }
    }

    /** A span of clip content placed at an arrangement position. */
    private record Segment(double arrStart, double contentStart, double length) {}

    private ProjectModel() {}

    /**
     * Returns an empty list when there is no host or document list, and keeps only entries whose
     * hUR() is a g2L.
     */
    static List<g2L> projects() {
        List<g2L> out = new ArrayList<>();
        CHR host = CHR.Grk(); pPb docs = host == null ? null : host.Nnn();
        if (docs == null) return out;
        for (int i = 0; i < docs.MRY(); i++) {
            if (docs.MRY(i) instanceof aBF ref && ref.hUR() instanceof g2L project)
                out.add(project);
        }
        return out;
    }

    static List<xJo> tracks(g2L project) {
        List<xJo> out = new ArrayList<>();
        for (Object row : project.spd().FPW().toList()) {
            if (row instanceof xJo track) out.add(track);
        }
        return out;
    }

    static List<TWN> clips(xJo track) {
        List<TWN> out = new ArrayList<>();
        for (Object row : track.HVx().iAj().cfM()) {
            if (row instanceof TWN clip) out.add(clip);
        }
        return out;
    }

    /**
     * Each project is read independently into one shared list, one Track per bridged track.
     */
    static List<Track> read() {
        List<Track> tracks = new ArrayList<>();
        for (g2L project : projects()) {
            try { readProject(project, tracks); }
            // One failing project must not prevent reading the others.
            catch (Throwable error) { ArabridgeMod.MOD.log("could not read a project", error); }
        }
        return tracks;
    }

    /**
     * The tempo map is built only once a bridged track is found, and is then shared by every Track
     * of this project. arranger is true when BitwigOps reports the launcher inactive.
     */
    private static void readProject(g2L project, List<Track> tracks) {
        String projectId = String.valueOf(project.jFL());
        SEJ timeline = project.tHK();
        int timeSignature = timeline.jKQ().hUR(); List<double[]> tempoMap = null;
        for (xJo track : tracks(project)) {
            List<Bridge> bridges = bridgeDevices(track); if (bridges.isEmpty()) continue;
            if (tempoMap == null) tempoMap = tempoMap(project);
            String stableId = String.valueOf(track.kFU());
            tracks.add(new Track(projectId, stableId, track.cb_(), bridges, timeline.qm(),
                    pHd.TMF(timeSignature), pHd.TtY(timeSignature),
                    tempoMap, readClips(project, track, stableId), !BitwigOps.launcherActive(track)));
        }
    }

    /**
     * Samples timeline.IwV at every whole beat up to the latest clip end plus the margin (at least
     * 16 beats, at most 100,000), emitting [seconds, beat] points.
     */
    private static List<double[]> tempoMap(g2L project) {
        SEJ timeline = project.tHK();
        double visibleEnd = TEMPO_MAP_MARGIN_BEATS;
        for (xJo track : tracks(project)) for (TWN clip : clips(track)) {
            visibleEnd = Math.max(visibleEnd, clip.x3t() + clip.nfq() + TEMPO_MAP_MARGIN_BEATS);
        }
        double endBeat = Math.min(visibleEnd, TEMPO_MAP_MAX_BEATS);
        List<double[]> segments = new ArrayList<>();
        double segmentStartSeconds = timeline.IwV(0.0); double segmentStartBeat = 0.0;
        segments.add(new double[] {segmentStartSeconds, segmentStartBeat});
        double previousStep = Double.NaN;
        // Example: beats lasting 0.5 s up to beat 4 and then 0.6 s make boundary 5 see step 0.6
        // against 0.5, so [2.0, 4] is recorded. A steady ramp adds a point at every beat.
        for (double boundary = segmentStartBeat + 1.0; boundary <= endBeat; boundary += 1.0) {
            double seconds = timeline.IwV(boundary), step = seconds - segmentStartSeconds;
            // Record a point wherever the length of a beat in seconds changes.
            if (!Double.isNaN(previousStep) && Math.abs(step - previousStep) > EPSILON)
                segments.add(new double[] {segmentStartSeconds, boundary - 1.0});
            previousStep = step; segmentStartSeconds = seconds;
        }
        // Closing point at the last sampled whole beat, so consumers can extrapolate the final
        // beat length.
        segments.add(new double[] {segmentStartSeconds, Math.floor(endBeat)});
        return segments;
    }

    /** Returns Bitwig devices that currently expose the ARA bridge identity. */
    static List<Bridge> bridgeDevices(xJo track) {
        // index is the position in the full BitwigOps device list, counting non-bridge devices
        // too. Devices with a null AeR or a null descriptor are ignored.
        List<Bridge> out = new ArrayList<>(); List<?> devices = BitwigOps.devices(track);
        for (int i = 0; i < devices.size(); i++) if (devices.get(i) instanceof xWe device
                && device.AeR() != null) {
            String id = device.AeR().Bpn();
            if (id != null && id.startsWith(PLUGIN_PREFIX))
                out.add(new Bridge(String.valueOf(device.kFU()), id, i));
        }
        return out;
    }

    /** Maps each shared clip content object to its earliest clip. */
    static Map<Object, TWN> leaders(List<TWN> clips) {
        // An identity map keeps distinct content objects apart even if they compare equal. The
        // stable sort plus putIfAbsent picks the lowest x3t, or the first listed on ties.
        Map<Object, TWN> out = new IdentityHashMap<>();
        clips.stream().sorted(Comparator.comparingDouble(SMz::x3t))
            .forEach(clip -> out.putIfAbsent(clip.z(), clip));
        return out;
    }

    /** Seeds saved modification IDs for one track. */
    static void savedKeys(String trackId, Map<String, String> keys) {
        // Copies the map, because modificationId removes entries as it claims them, and replaces
        // any earlier seed for the track.
        SAVED.put(trackId, new ConcurrentHashMap<>(keys));
    }

    /** Whether saved IDs were seeded for this track. */
    static boolean keysKnown(String trackId) { return SAVED.containsKey(trackId); }
    /**
     * Scans every ID assigned this session under the map's lock, which iterating a synchronized
     * map's views requires.
     */
    private static boolean inUse(String id) {
        synchronized (SESSION) {
            return SESSION.values().stream().anyMatch(current -> current.containsValue(id));
        }
    }

    /** Hash of a clip's placement and source path. */
    static String positionKey(String trackId, TWN clip, String path) {
        // Positions are rounded to ticks so the key stays stable.
        return hash(trackId + "|" + path + "|" + Math.round(clip.x3t() * ID_TICKS_PER_BEAT)
                + "|" + Math.round(clip.dC_() * ID_TICKS_PER_BEAT));
    }

    /** Returns the stable ARA identity for one materialized clip/source pair. */
    static String modificationId(String trackId, TWN clip, String path) {
        // Unseeded tracks return the plain position hash and record nothing. Once seeded, each
        // content object and path pair gets one ID for the session: the saved ID for this position
        // if unclaimed, else the position hash, or a randomized hash when another content object
        // already holds that hash. Callers pass the leader clip, so clips sharing content share an
        // ID.
        String shared = positionKey(trackId, clip, path); Map<String, String> keys = SAVED.get(trackId);
        if (keys == null) return shared;
        return SESSION.computeIfAbsent(clip.z(), key -> new ConcurrentHashMap<>())
                .computeIfAbsent(path, ignored -> {
                    String saved = keys.remove(shared);
                    if (saved != null) return saved;
                    // ARA modification IDs are unique within the document.
                    return inUse(shared) ? hash(shared + "|" + UUID.randomUUID()) : shared;
                });
    }

    /** Earlier durable identity retained for relinking already-saved placements. */
    static String legacyModificationId(String trackId, String path) { return hash(trackId + "|" + path); }
    private static String hash(String value) {
        return Hashing.sha256Hex(value.getBytes(StandardCharsets.UTF_8)).substring(0, MODIFICATION_ID_LENGTH);
    }

    /**
     * Keeps only the ocL rows of the clip's content; positions in this list serve as event indexes
     * in region IDs.
     */
    static List<ocL> events(TWN clip) {
        List<ocL> out = new ArrayList<>();
        for (Object row : clip.z().sut().cfM()) {
            if (row instanceof ocL event) out.add(event);
    }
        return out;
    }

    /** Splits a clip into spans of contiguous source content, one per loop pass. */
    private static List<Segment> segments(TWN clip) {
        // Fade extensions widen the clip on both sides in arrangement and content alike. Loop data
        // is read only when clip.sut() is true, and its length is QWG() minus x3t().
        double leadingFade = Fade.in(clip).extension(), trailingFade = Fade.out(clip).extension();
        double arrangementStart = clip.x3t() - leadingFade;
        double length = clip.nfq() + leadingFade + trailingFade;
        double contentStart = clip.dC_() - leadingFade; dp3 loop = clip.sut() ? clip.LIK() : null;
        double loopStart = loop == null ? 0.0 : loop.x3t();
        double loopLength = loop == null ? 0.0 : loop.QWG() - loopStart;
        List<Segment> out = new ArrayList<>();
        // Without a loop the clip maps to a single span.
        if (loopLength <= EPSILON) { out.add(new Segment(arrangementStart, contentStart, length)); return out; }
        // Java's % keeps the sign, so a double modulo wraps a negative start into the loop: loop
        // 0–4 with start -1 gives (-1 % 4 + 4) % 4 = 3.
        if (contentStart < 0.0) contentStart = loopStart + ((contentStart - loopStart) % loopLength
            + loopLength) % loopLength;
        double emitted = 0.0;
        // Example: loop 0–4, contentStart 3, length 6 yields spans at content 3 for 1 beat, then 0
        // for 4, then 0 for 1. The guard caps the loop at 10,000 iterations.
        for (int guard = 0; emitted < length - EPSILON && guard < LOOP_GUARD; guard++) {
            // Wrap an offset that lies past the loop end.
            if (contentStart >= loopStart + loopLength)
                contentStart = loopStart + (contentStart - loopStart) % loopLength;
            double part = Math.min(loopStart + loopLength - contentStart, length - emitted);
            // A start sitting exactly at the loop end would emit nothing, so it restarts at the
            // loop start; this still consumes a guard iteration.
            if (part <= EPSILON) { contentStart = loopStart; continue; }
            out.add(new Segment(arrangementStart + emitted, contentStart, part));
            emitted += part; contentStart += part;
        }
        return out;
    }

    /** Collects the ARA regions of a track's audio clips, with skipped and unsupported events. */
    static Clips readClips(g2L project, xJo track, String trackId) {
        // placements is shared across the whole track, so identical base IDs from any clip get a
        // "#n" suffix.
        Clips out = new Clips(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        HashMap<String, Integer> placements = new HashMap<>();
        List<TWN> clips = clips(track);
        Map<Object, TWN> leaders = leaders(clips);
        for (TWN clip : clips) {
            List<ocL> events = events(clip);
            for (int index = 0; index < events.size(); index++) {
                ocL event = events.get(index);
                qjn source = event.Scv();
                File file = source == null ? null : source.LaE();
                // A null file reports as "missing file null". The event index still advances, so
                // later events keep their IDs.
                if (file == null || !file.isFile()) {
                    out.skipped.add("missing file " + file); continue;
                }
                TWN leader = leaders.get(clip.z());
                String why = unsupported(event);
                if (why != null) out.unsupported.add(new Unsupported(name(clip, file), why));
                // Events that are not imported get a silent placeholder region.
                if (why != null || clip.Bpn() || event.Bpn()) {
                    out.regions().add(silent(trackId, clip, leader, index, file, placements));
                    continue;
                }
                List<Segment> segments = segments(clip);
                for (int segment = 0; segment < segments.size(); segment++)
                    out.regions().addAll(regions(project, trackId, clip, leader, event, index,
                            file, segments.get(segment), segment, placements));
            }
        }
        return out;
    }

    private static List<Region> regions(g2L project, String trackId, TWN clip, TWN leader,
            ocL event, int clipEventIndex, File file, Segment spanSegment, int spanIndex,
            Map<String, Integer> placements) {
        // Event positions are in content beats; the span's mapOffset moves them onto the
        // arrangement before converting to seconds.
        TransportTime time = project.tHK()::IwV; double eventStart = event.x3t(), eventLength = event.nfq();
        // Fades with negative length extend the event beyond its bounds.
        double fadeIn = Fade.in(event).extension(), fadeOut = Fade.out(event).extension();
        // The visible range is the event widened by its fade extensions and clipped to this loop
        // span, in content beats.
        double visibleStart = Math.max(eventStart - fadeIn, spanSegment.contentStart());
        double visibleEnd = Math.min(eventStart + eventLength + fadeOut,
                spanSegment.contentStart() + spanSegment.length());
        if (visibleEnd - visibleStart <= EPSILON) return List.of();
        // Example: a span with arrStart 10 and contentStart 2 gives offset 8, so content beat 3
        // sits at arrangement beat 11.
        double mapOffset = spanSegment.arrStart() - spanSegment.contentStart();
        double projectStart = visibleStart + mapOffset, projectEnd = visibleEnd + mapOffset;
        double start = time.seconds(projectStart), end = time.seconds(projectEnd);
        if (end - start <= MIN_SECONDS) return List.of();
        double clipStart = clip.x3t(), clipEnd = clipStart + clip.nfq();
        // A fade-in applies only if this region begins at the event's start or the clip's start,
        // and the longer of the two wins. Its tap is the region's start time.
        Edge inclusionIn = Edge.longer(visibleStart <= eventStart + EPSILON
                ? Edge.in(time, Fade.in(event), eventStart + mapOffset - fadeIn, start) : Edge.NONE,
                projectStart <= clipStart + EPSILON ? Edge.in(time, Fade.in(clip),
                clipStart - Fade.in(clip).extension(), start) : Edge.NONE);
        // The same for fade-outs, applied only when the region reaches the event's or the clip's
        // end.
        Edge inclusionOut = Edge.longer(
                visibleEnd >= eventStart + eventLength - EPSILON
                    ? Edge.out(time, Fade.out(event), eventStart + eventLength + mapOffset + fadeOut, end) : Edge.NONE,
                projectEnd >= clipEnd - EPSILON
                    ? Edge.out(time, Fade.out(clip), clipEnd + Fade.out(clip).extension(), end) : Edge.NONE);
        // Keyed by the leader, so every clip sharing this content gets the same modification ID
        // and position key.
        String path = file.getAbsolutePath(), modification = modificationId(trackId, leader, path);
        String legacy = legacyModificationId(trackId, path), key = positionKey(trackId, leader, path),
                name = name(clip, file);
        // Project time of the event's start, the reference for raw source offsets.
        double rawStart = time.seconds(eventStart + mapOffset); Fyr warp = event.Pgx();
        JwX gainCurve = warp.Pgx(); FEF panCurve = warp.iW2();
        List<Double> cuts = cuts(event, visibleStart, visibleEnd, mapOffset, time);
        // cuts always holds at least start and end, so lastSegment is the index of the last
        // piece, 0 when uncut.
        List<Region> result = new ArrayList<>(); int lastSegment = cuts.size() - 2;
        for (int segment = 0; segment <= lastSegment; segment++) {
            double firstBeat = cuts.get(segment), secondBeat = cuts.get(segment + 1);
            double firstSeconds = time.seconds(firstBeat + mapOffset),
                    secondSeconds = time.seconds(secondBeat + mapOffset);
            double srcStart = source(event, firstBeat, firstSeconds, rawStart);
            double srcEnd = source(event, secondBeat, secondSeconds, rawStart);
            if (secondSeconds - firstSeconds <= MIN_SECONDS || srcEnd - srcStart <= MIN_SECONDS) continue;
            // Pieces after the first get a join fade-in of up to 10 ms, and pieces before the last
            // run up to 10 ms past their cut, limited by the region end, so adjacent pieces
            // overlap and crossfade.
            double warmup = segment == 0 ? 0 : Math.min(JUNCTION_SECONDS, end - firstSeconds);
            double drain = segment == lastSegment ? 0 : Math.min(JUNCTION_SECONDS,
                end - secondSeconds);
            // Extend the tail at this span's own source rate.
            double streamRate = (srcEnd - srcStart) / (secondSeconds - firstSeconds);
            srcEnd += drain * streamRate;
            secondSeconds += drain;
            // Region IDs must stay unique even for identical placements.
            String baseId = modification + ":" + clipEventIndex + ":" + spanIndex +
                    (segment == 0 ? "" : ":" + segment);
            int occurrence = placements.merge(baseId, 1, Integer::sum);
            result.add(new Region(occurrence == 1 ? baseId : baseId + "#" + occurrence,
                    modification, legacy, key, path, name,
                    firstSeconds, secondSeconds - firstSeconds, srcStart, srcEnd - srcStart,
                    Edge.longer(inclusionIn.shifted(firstSeconds - start),
                            Edge.junction(warmup)),
                    Edge.longer(inclusionOut.shifted(end - secondSeconds),
                            Edge.junction(drain)), clip, false,
                curve((ZSi) gainCurve, event, mapOffset, time, firstSeconds, secondSeconds),
                curve((ZSi) panCurve, event, mapOffset, time, firstSeconds, secondSeconds)));
        }
        return result;
    }

    /**
     * Falls back to the file name when the clip name is null or blank.
     */
    private static String name(TWN clip, File file) {
        String name = clip.dH_(); return name == null || name.isBlank() ? file.getName() : name;
    }

    /**
     * A placeholder at 0 s lasting 1 s over source 0–1 s, with no fades or curves, flagged silent.
     * Its ID ends in ":silent" and is made unique through the same placements counter.
     */
    private static Region silent(String trackId, TWN clip, TWN leader, int clipEventIndex,
            File file, Map<String, Integer> placements) {
        String path = file.getAbsolutePath(),
                modification = modificationId(trackId, leader, path),
                baseId = modification + ":" + clipEventIndex + ":silent";
        int occurrence = placements.merge(baseId, 1, Integer::sum);
        return new Region(occurrence == 1 ? baseId : baseId + "#" + occurrence,
                modification,
                legacyModificationId(trackId, path), positionKey(trackId, leader, path), path, name(clip, file),
                0.0, 1.0, 0.0, 1.0, Edge.NONE, Edge.NONE, clip, true, List.of(), List.of());
    }

    /**
     * Moves each point's x3t from event-local beats into project seconds: event start plus point
     * position minus event.NC(), plus mapOffset.
     */
    private static List<double[]> curve(ZSi automation, ocL event, double mapOffset,
            TransportTime time, double regionStart, double regionEnd) {
        List<double[]> out = new ArrayList<>(); if (automation == null) return out;
        for (Object row : automation.cfM()) {
            if (row instanceof vOB point) out.add(new double[] {
                    time.seconds(event.x3t() + point.x3t() - event.NC() + mapOffset),
                    point.cfM(), point.dS_(), point.dP_() ? 1.0 : 0.0 });
        }
        // Keep the nearest points just outside the region so values inside can be interpolated.
        int from = 0; int until = out.size() - 1;
        while (from + 1 < out.size() && out.get(from + 1)[0] <= regionStart) from++;
        while (until - 1 > from && out.get(until - 1)[0] >= regionEnd) until--;
        return out.isEmpty() ? out : new ArrayList<>(out.subList(from, until + 1));
    }

    /**
     * True when any point has a nonzero value, meaning the automation moves away from zero
     * somewhere.
     */
    private static boolean shifted(ZSi automation) {
        if (automation == null) return false;
        for (Object row : automation.cfM()) if (row instanceof vOB point && point.cfM() != 0.0)
            return true; return false;
    }
    /**
     * Returns a short reason label, or null when the event can be imported. Reversal is checked
     * first, and a missing algorithm counts as RAW. REPITCH, SLICE and CYCLIC are always refused;
     * other non-raw algorithms are refused only when BBT() automation is nonzero, and
     * ELASTIQUE_PRO also when tSS() is.
     */
    private static String unsupported(ocL event) {
        if (event.nVd()) return "reversed";
        String algorithm = event.ucQ() == null ? "RAW" : event.ucQ().name(); Fyr warp = event.Pgx();
        switch (algorithm) {
            case "REPITCH" -> { return "Repitch"; }
            case "SLICE" -> { return "Slice"; }
            case "CYCLIC" -> { return "Cyclic"; }
            case "RAW" -> { }
            default -> {
                if (shifted(event.Pgx().BBT())) return "transposed";
                if (algorithm.equals("ELASTIQUE_PRO") && shifted(
                        ((giu) warp).tSS())) return "formant";
            }
        }
        return null;
    }

    private static boolean raw(ocL event) {
        // A missing algorithm counts as raw.
        return event.ucQ() == null || event.ucQ().name().equals("RAW");
    }

    /**
     * Raw events advance one source second per project second from hDc(), whatever the tempo.
     * Others convert the beat to event-local beats via NC() and map it through jFL().cfM.
     */
    private static double source(ocL event, double beat, double seconds, double rawStart) {
        if (raw(event)) return event.hDc() + (seconds - rawStart);
        // Warped events map beats to source positions through the warp map.
        return event.jFL().cfM(event.NC() + (beat - event.x3t()));
    }

    /**
     * Example: region 2.0–5.5 with warp markers at 3.0 and 7.0 gives [2.0, 3.0, 5.5]. Raw events
     * are never cut inside, so they always return [start, end].
     */
    private static List<Double> cuts(ocL event, double start, double end, double mapOffset,
            TransportTime time) {
        TreeSet<Double> cuts = new TreeSet<>(List.of(start, end));
        if (!raw(event)) {
            zYc beats = event.jFL();
            for (int index = 0; index < beats.ejd(); index++) {
                cuts.add(event.x3t() + beats.Hnt(index).x3t() - event.NC());
            }
            // Also cut at beats where the tempo changes.
            for (double boundary = Math.ceil(start + mapOffset);
                    boundary < end + mapOffset; boundary += 1.0) {
                if (tempoBends(time, boundary)) cuts.add(boundary - mapOffset);
            }
        }
        List<Double> out = new ArrayList<>();
        // Only cuts in [start, end) survive, any closer than EPSILON to the previous one are
        // dropped, and end is appended, so the list is ascending and starts at start.
        for (double cut : cuts.subSet(start, true, end, false)) {
            if (out.isEmpty() || cut - out.get(out.size() - 1) > EPSILON) out.add(cut);
        }
        out.add(end); return out;
    }

    /**
     * A bend is reported when the beat ending here and the beat starting here differ in length by
     * more than EPSILON.
     */
    private static boolean tempoBends(TransportTime time, double beat) {
        double leftBeatSeconds = time.seconds(beat) - time.seconds(beat - 1.0);
        double rightBeatSeconds = time.seconds(beat + 1.0) - time.seconds(beat);
        return Math.abs(rightBeatSeconds - leftBeatSeconds) > EPSILON;
    }
}
