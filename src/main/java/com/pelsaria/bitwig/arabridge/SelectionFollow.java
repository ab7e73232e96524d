/*
 * Polls the arranger clip selection and, when it becomes a different non-empty set, groups the
 * selected clips by track and sends each group as one "select" message of region ids. Only peers
 * that are bound and have a matching track id receive it. The last sent selection is kept in
 * static state shared across ticks.
 */
package com.pelsaria.bitwig.arabridge;

import com.bitwig.flt.document.core.master.g2L;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import unnamed.TWN;
import unnamed.xJo;

/**
 * Bitwig-side selection follow. When the arranger clip selection changes, push it to every
 * connected peer bound to an affected track so it can mirror the selection. Polled on the tick;
 * only sends when the selection actually changes, so the traffic is event-shaped.
 */
final class SelectionFollow {
    /**
     * Starts empty, so the first non-empty selection always sends; an empty selection leaves this
     * unchanged, so reselecting the same clips sends nothing.
     */
    private static Set<TWN> last = Set.of();

    private SelectionFollow() {}

    static void tick(List<BridgeServer.Peer> peers) {
        // Copying into a set makes the comparison with last ignore order.
        Set<TWN> now = Set.copyOf(EditFlow.arrangerSelection());
        if (now.equals(last) || now.isEmpty()) {
            return;  // no change, or empty selection (which does not replace the last one)
        }
        last = now;

        // A selection can span tracks; group by track so each peer is targeted by id.
        Map<xJo, List<TWN>> byTrack = now.stream()
            .collect(Collectors.groupingBy(clip -> (xJo) clip.wIw(), LinkedHashMap::new, Collectors.toList()));
        byTrack.forEach((track, clips) -> send(track, clips, peers));
    }

    private static void send(xJo track, List<TWN> clips, List<BridgeServer.Peer> peers) {
        // Tracks where UNj(g2L.class) yields no g2L are skipped without sending.
        if (!(track.UNj(g2L.class) instanceof g2L document)) return;
        String trackId = String.valueOf(track.kFU());
        // Only regions whose clip is in this track's selected group contribute ids.
        List<String> ids = ProjectModel.readClips(document, track, trackId).regions().stream()
            .filter(r -> clips.contains(r.clip()))
            .map(ProjectModel.Region::id)
            .toList();
        if (ids.isEmpty()) return;

        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "select");
        msg.put("clips", ids);
        // Serialized once, so every matching peer gets the same text.
        String text = Json.write(msg);
        for (BridgeServer.Peer p : peers) {
            if (p.trackId.equals(trackId) && p.bound) p.sendAsync(text);
        }
    }
}
