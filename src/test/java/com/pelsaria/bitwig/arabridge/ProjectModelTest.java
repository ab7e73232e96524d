/*
 * Builds tracks through Model and checks what ProjectModel reads from them: region starts,
 * durations and source offsets for loops, fades and extensions, warp pieces with their crossfades,
 * silent placeholders and the unsupported list, id uniqueness and shared modifications, reuse of
 * saved keys, and the tempo map from ProjectModel.read(). Host.start() runs once first because the
 * tempo-map test goes through the host's CHR.Grk() document list.
 */
package com.pelsaria.bitwig.arabridge;

import static com.pelsaria.bitwig.arabridge.Model.AUDIO;
import static com.pelsaria.bitwig.arabridge.Model.DIR;
import static com.pelsaria.bitwig.arabridge.Model.clip;
import static com.pelsaria.bitwig.arabridge.Model.event;
import static com.pelsaria.bitwig.arabridge.Model.read;
import static com.pelsaria.bitwig.arabridge.Model.regions;
import static com.pelsaria.bitwig.arabridge.Model.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bitwig.flt.app.CHR;
import com.bitwig.flt.document.core.master.device.xWe;
import com.bitwig.flt.document.core.master.qjn;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.SEJ;
import unnamed.SMz;
import unnamed.TWN;
import unnamed.aBF;
import unnamed.dp3;
import unnamed.ocL;
import unnamed.pHd;
import unnamed.vOB;
import unnamed.xJo;
import unnamed.zYc;

/** Regions, ids and the tempo map, at 60 beats per minute: one beat is one second. */
class ProjectModelTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    /**
     * Collects one numeric field from each region's JSON; the cast to Double means these fields
     * must be stored as doubles.
     */
    static List<Double> column(List<ProjectModel.Region> regions, String key) {
        return regions.stream().map(r -> (Double) r.json().get(key)).toList();
    }

    @Test
    void loopSpansRepeatTheLoopedContent() {
        xJo track = track();
        TWN clip = clip(track, 10, 6, event(0, 4, null));
        clip.offset = 3;
        clip.loop = new dp3(0, 4);
        List<ProjectModel.Region> regions = regions(track);
        // Clip at 10 with offset 3 inside a 0..4 loop: source 3..4 plays at 10 for 1, the whole
        // loop at 11 for 4, then 0..1 at 15 for 1, which ends at the clip end of 16.
        assertEquals(List.of(10.0, 11.0, 15.0), column(regions, "start"));
        assertEquals(List.of(1.0, 4.0, 1.0), column(regions, "duration"));
        assertEquals(List.of(3.0, 0.0, 0.0), column(regions, "sourceStart"));
        assertTrue(regions.get(2).id().endsWith(":0:2"));
    }

    @Test
    void fadesTakeTheLongerEdgeAndExtensionsWidenTheRegion() {
        xJo track = track();
        ocL event = event(2, 4, null);
        event.sourceStart = 2;
        event.in.beats = -1;
        event.out.beats = 0.5;
        TWN clip = clip(track, 0, 6, event);
        clip.in.beats = 0.5;
        clip.out.beats = 2;
        clip.out.shape = SMz.Shape.S_CURVE;
        Map<String, Object> region = regions(track).get(0).json();
        // The event's in of -1 pulls the start from 2 to 1 and the source start from 2 to 1, so
        // the duration grows from 4 to 5; the event out of 0.5 adds nothing.
        assertEquals(List.of(1.0, 5.0, 1.0), List.of(region.get("start"), region.get("duration"),
            region.get("sourceStart")));
        // The fade-in comes out at 1 beat, and the fade-out takes the clip's 2 beats over the
        // event's 0.5, along with the clip's S-curve shape.
        assertEquals(Map.of("length", 1.0, "offset", 0.0, "sCurve", false, "center", 0.5, "exponent", 1.0),
            region.get("fadeIn"));
        assertEquals(Map.of("length", 2.0, "offset", 0.0, "sCurve", true, "center", 0.5, "exponent", 1.0),
            region.get("fadeOut"));
    }

    @Test
    void warpMarkersCutWarpedEventsIntoCrossfadedPieces() {
        xJo track = track();
        ocL event = event(0, 4, ocL.Algorithm.ELASTIQUE);
        // Markers pair a beat with a source time, so the first piece runs 2 beats over 3 source
        // seconds and the second runs 2 beats over 2.
        event.warp.markers.addAll(List.of(new double[] {0, 0}, new double[] {2, 3}, new double[] {4, 5}));
        clip(track, 0, 4, event);
        List<ProjectModel.Region> regions = regions(track);
        assertEquals(List.of(0.0, 2.0), column(regions, "start"));
        // Pieces overlap by 0.01 for the crossfade, so the first lasts 2.01 and covers 3 × 2.01 /
        // 2 = 3.015 of source; the second starts with a 0.01 fade-in.
        assertEquals(2.01, regions.get(0).duration(), 1e-9);
        assertEquals(List.of(0.0, 3.0), column(regions, "sourceStart"));
        assertEquals(3.015, regions.get(0).sourceDuration(), 1e-9);
        assertEquals(0.01, regions.get(1).fadeIn().seconds(), 1e-9);
        assertTrue(regions.get(1).id().endsWith(":0:0:1"));
    }

    @Test
    void silentPlaceholdersStandForWhatIsNotImported() {
        xJo track = track();
        clip(track, 0, 1, event(0, 1, null)).muted = true;
        clip(track, 1, 1, event(0, 1, ocL.Algorithm.REPITCH));
        clip(track, 2, 1, event(0, 1, null)).content.events.forEach(e -> ((ocL) e).reversed = true);
        ocL transposed = event(0, 1, ocL.Algorithm.ELASTIQUE);
        transposed.expressions.transpose.points.add(new vOB(0, 2, 0, false));
        clip(track, 3, 1, transposed);
        ocL formant = event(0, 1, ocL.Algorithm.ELASTIQUE_PRO);
        formant.expressions.formant.points.add(new vOB(0, 1, 0, false));
        clip(track, 4, 1, formant);
        ocL flat = event(0, 1, ocL.Algorithm.ELASTIQUE);
        flat.expressions.transpose.points.add(new vOB(0, 0, 0, false));
        clip(track, 5, 1, flat);
        clip(track, 6, 1, new ocL(0, 1, new qjn(new File(DIR, "gone.wav")), new zYc(1)));
        ProjectModel.Clips clips = read(track);
        assertEquals(List.of("Repitch", "reversed", "transposed", "formant"),
            clips.unsupported().stream().map(ProjectModel.Unsupported::what).toList());
        // The muted, Repitch, reversed, transposed and formant clips become silent placeholders,
        // but only the last four are listed as unsupported; the zero transpose stays a real region
        // at 5, and the missing file gives no region, only a skipped entry.
        assertEquals(List.of(true, true, true, true, true, false),
            clips.regions().stream().map(ProjectModel.Region::silent).toList());
        // Placeholders report a start of 0 rather than their clip's position.
        assertEquals(List.of(0.0, 0.0, 0.0, 0.0, 0.0, 5.0), column(clips.regions(), "start"));
        assertTrue(clips.regions().get(0).id().endsWith(":0:silent"));
        assertEquals(List.of("missing file " + new File(DIR, "gone.wav")), clips.skipped());
    }

    @Test
    void regionIdsStayUniqueAndSharedContentKeepsOneModification() {
        xJo track = track();
        clip(track, 0, 1, event(0, 1, null));
        clip(track, 0, 1, event(0, 1, null));
        TWN shared = clip(track, 4, 1, event(0, 1, null));
        clip(track, 8, 1, shared.content);
        List<ProjectModel.Region> regions = regions(track);
        // Two identical clips at the same place would share an id, so the second gets a "#2"
        // suffix.
        assertEquals(regions.get(0).id() + "#2", regions.get(1).id());
        // Clips 2 and 3 share one content object, so they keep one modification but get different
        // ids.
        assertEquals(regions.get(2).modification(), regions.get(3).modification());
        assertNotEquals(regions.get(2).id(), regions.get(3).id());
    }

    @Test
    void savedKeysAreReusedOnce() {
        xJo track = track();
        TWN first = clip(track, 0, 1, event(0, 1, null));
        clip(track, 0, 1, event(0, 1, null));
        String trackId = String.valueOf(track.kFU());
        assertFalse(ProjectModel.keysKnown(trackId));
        ProjectModel.savedKeys(trackId,
            Map.of(ProjectModel.positionKey(trackId, first, AUDIO.getAbsolutePath()), "saved"));
        List<ProjectModel.Region> regions = regions(track);
        assertEquals("saved", regions.get(0).modification());
        // Both clips sit at the same position; the saved key goes to the first only, and the
        // second falls back to its own key as its modification.
        assertEquals(regions.get(0).key(), regions.get(1).modification());
        // A fresh read hands the saved key to the first clip again, so reuse is once per read, not
        // once for good.
        assertEquals("saved", regions(track).get(0).modification());
    }

    @Test
    void tempoMapRecordsWhereTheBeatLengthChanges() {
        xJo track = track(new SEJ(100, new pHd(3, 4)) {
            @Override
            public double IwV(double beat) {
                // Overrides the beat-to-seconds mapping at 0.5 s per beat up to beat 4 and 0.6 s
                // after it, so beat 20 falls at 2 + 16 × 0.6 = 11.6 s.
                return beat <= 4 ? beat * 0.5 : 2 + (beat - 4) * 0.6;
            }
        });
        clip(track, 0, 4, event(0, 4, null));
        // After this device, whose id starts with PLUGIN_PREFIX, is added, the test expects to
        // find the track in read().
        track.devices.add(new xWe(ProjectModel.PLUGIN_PREFIX + ".x"));
        aBF document = new aBF(track.project);
        // Registered in the host's document list so that ProjectModel.read() sees this project; it
        // is removed in finally so other tests don't.
        CHR.Grk().documents.documents.add(document);
        try {
            ProjectModel.Track read = ProjectModel.read().stream()
                .filter(t -> t.projectId().equals(track.project.jFL())).findFirst().orElseThrow();
            assertEquals(List.of(List.of(0.0, 0.0), List.of(2.0, 4.0), List.of(11.6, 20.0)),
                read.tempoMap().stream().map(p -> List.of(p[0], Math.round(p[1] * 1e9) / 1e9)).toList());
            assertEquals(List.of(3, 4), List.of(read.sigNum(), read.sigDen()));
        } finally {
            CHR.Grk().documents.documents.remove(document);
        }
    }
}
