/*
 * Stand-in for the host's project document; not the real host. Holds its tracks, its timeline,
 * the arranger selection and its folder, where bounces go to bounce/.
 */
package com.bitwig.flt.document.core.master;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import unnamed.SEJ;
import unnamed.big;
import unnamed.kbG;

public final class g2L {

    public final String id;
    public final SEJ timeline;
    public final File folder;
    public final List<Object> tracks = new CopyOnWriteArrayList<>();
    public final kbG selection = new kbG();

    public g2L(String id, SEJ timeline, File folder) {
        this.id = id;
        this.timeline = timeline;
        this.folder = folder;
    }

    /** The track list. */
    public interface Tracks { Stream<Object> FPW(); }

    /** The project's window, its arranger and its folders. */
    public interface Window { Arranger FzB(); }

    public interface Arranger { big.Source RDJ(); }

    public interface Folders { File MRY(); }

    public Object jFL() { return id; }
    public SEJ tHK() { return timeline; }
    public Tracks spd() { return tracks::stream; }
    public Window wIw() { return () -> () -> () -> selection; }
    public Folders iHb() { return () -> new File(folder, "bounce"); }
}
