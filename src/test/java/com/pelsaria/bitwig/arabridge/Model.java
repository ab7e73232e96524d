/*
 * Builds small host projects directly from the host's model classes for the ProjectModel tests.
 * track() makes a track in its own new project at 60 bpm in 4/4; clip and event attach clips and
 * audio events that all read the same AUDIO file. Clip helpers link both ways, clip to track and
 * event to clip, and append to the track's lists, so the order of calls sets the clip and event
 * order that read and regions see.
 */
package com.pelsaria.bitwig.arabridge;

import com.bitwig.flt.document.core.master.g2L;
import com.bitwig.flt.document.core.master.qjn;

import java.io.File;
import java.util.List;

import unnamed.SEJ;
import unnamed.TWN;
import unnamed.ocL;
import unnamed.pHd;
import unnamed.xJo;
import unnamed.zYc;

/** Small host models built in code, at 60 beats per minute: one beat is one second. */
final class Model {

    static final File DIR = Host.ROOT.resolve("project").toFile();
    static final File AUDIO = new File(DIR, "audio/a.wav");

    private Model() {}

    static xJo track(SEJ timeline) {
        xJo track = new xJo("T");
        track.project = new g2L("p" + track.kFU(), timeline, DIR);
        track.project.tracks.add(track);
        return track;
    }

    static ocL event(double start, double length, ocL.Algorithm algorithm) {
        ocL event = new ocL(start, length, new qjn(AUDIO), new zYc(1.0));
        event.algorithm = algorithm;
        return event;
    }

    static TWN clip(xJo track, double start, double length, TWN.Content content) {
        TWN clip = new TWN(start, length, content);
        clip.track = track;
        track.clips.add(clip);
        return clip;
    }

    /**
     * The event is linked back to its clip, so readers that go from an event to its clip find this
     * one.
     */
    static TWN clip(xJo track, double start, double length, ocL event) {
        TWN clip = clip(track, start, length, new TWN.Content());
        clip.content.events.add(event);
        event.clip = clip;
        return clip;
    }

    /**
     * The track id is the decimal string of kFU(), the same form ProjectModelTest passes to
     * savedKeys and positionKey.
     */
    static ProjectModel.Clips read(xJo track) {
        return ProjectModel.readClips(track.project, track, String.valueOf(track.kFU()));
    }

    static List<ProjectModel.Region> regions(xJo track) {
        return read(track).regions();
    }

    static xJo track() {
        return track(new SEJ(60, new pHd(4, 4)));
    }
}
