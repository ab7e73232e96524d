/*
 * Stand-in for the host and the mod loader together; not the real ones. Opens a project from a
 * properties file, marks the host's preferences ready, loads the mod's providers with
 * ServiceLoader, calls their declare, then reads typed commands from standard input:
 * select CLIP..., menu, run ACTION_ID, pref, pref KEY true|false, sandbox PLUGIN_ID, quit.
 */
package host;

import bml.actions.ActionContext;
import bml.actions.ActionProvider;
import bml.actions.Actions;
import bml.actions.Submenu;
import bml.preferences.PreferenceProvider;
import bml.preferences.Preferences;
import bml.preferences.Section;

import com.bitwig.flt.app.CHR;
import com.bitwig.flt.device.CuM;
import com.bitwig.flt.document.core.master.g2L;
import com.bitwig.flt.document.core.master.qjn;
import com.pelsaria.bitwig.arabridge.ArabridgeHooks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import unnamed.SEJ;
import unnamed.TWN;
import unnamed.aBF;
import unnamed.aij;
import unnamed.aim;
import unnamed.big;
import unnamed.dp3;
import unnamed.dpN;
import unnamed.ocL;
import unnamed.pHd;
import unnamed.xJo;
import unnamed.zYc;

public final class HostExample {

    private final Map<String, TWN> clips = new LinkedHashMap<>();
    private final Actions actions = new Actions();
    private final Preferences preferences = new Preferences();
    private final aij hosting = new aij();
    private g2L project;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: HostExample PROJECT.properties");
            System.exit(2);
        }
        HostExample host = new HostExample();
        host.open(new File(args[0]));
        host.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                host.command(line.trim().split("\\s+"));
            } catch (IllegalStateException e) {
                System.out.println("failed: " + e.getCause());
            }
        }
    }

    /** Opens the project file in the host and lists it as an open document. */
    public g2L open(File file) throws IOException {
        Properties p = new Properties();
        try (FileReader reader = new FileReader(file)) {
            p.load(reader);
        }
        File base = file.getAbsoluteFile().getParentFile();
        double tempo = Double.parseDouble(p.getProperty("tempo", "120"));
        project = new g2L(file.getName(), new SEJ(tempo, new pHd(4, 4)), base);
        for (String name : list(p.getProperty("tracks", ""))) {
            xJo track = new xJo(name);
            track.project = project;
            track.launcher = Boolean.parseBoolean(p.getProperty("track." + name + ".launcher"));
            for (String clipName : list(p.getProperty("track." + name + ".clips", ""))) {
                TWN clip = clip(p, "clip." + clipName + ".", tempo, base);
                clip.name = clipName;
                clip.track = track;
                track.clips.add(clip);
                clips.put(clipName, clip);
            }
            project.tracks.add(track);
        }
        CHR.Grk().documents.documents.add(new aBF(project));
        return project;
    }

    /** One clip holding one event that plays its file from the content's start. */
    private static TWN clip(Properties p, String key, double tempo, File base) {
        double start = number(p, key + "start"), length = number(p, key + "length");
        double offset = number(p, key + "offset");
        List<String> loop = list(p.getProperty(key + "loop", ""));
        double end = loop.isEmpty() ? offset + length : Double.parseDouble(loop.get(1));
        double secondsPerBeat = 60.0 / tempo;
        zYc warp = new zYc(secondsPerBeat);
        warp.markers.add(new double[] {0.0, 0.0});
        warp.markers.add(new double[] {end, end * secondsPerBeat});
        ocL event = new ocL(0.0, end, new qjn(new File(base, p.getProperty(key + "file"))), warp);
        event.reversed = Boolean.parseBoolean(p.getProperty(key + "reversed"));
        event.algorithm = ocL.Algorithm.valueOf(p.getProperty(key + "algorithm", "RAW"));
        TWN clip = new TWN(start, length, new TWN.Content());
        clip.content.events.add(event);
        event.clip = clip;
        clip.offset = offset;
        clip.muted = Boolean.parseBoolean(p.getProperty(key + "muted"));
        clip.in.beats = number(p, key + "fadeIn");
        clip.out.beats = number(p, key + "fadeOut");
        if (!loop.isEmpty()) clip.loop = new dp3(Double.parseDouble(loop.get(0)), end);
        return clip;
    }

    private static double number(Properties p, String key) {
        return Double.parseDouble(p.getProperty(key, "0"));
    }

    private static List<String> list(String text) {
        return text.isBlank() ? List.of() : List.of(text.trim().split("\\s*,\\s*"));
    }

    /** Marks the preferences ready and lets the loader declare the mod's providers. */
    public void load() {
        CHR.Grk().preferencesLoaded = true;
        ServiceLoader.load(ActionProvider.class).forEach(provider -> provider.declare(actions));
        ServiceLoader.load(PreferenceProvider.class).forEach(provider -> provider.declare(preferences));
    }

    /** Runs one typed command on the host's UI thread. */
    public void command(String... words) {
        dpN.TVZ().syncExec(() -> run(words));
    }

    private void run(String[] words) {
        ActionContext context = new ActionContext(new big(project.selection));
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "select" -> {
                project.selection.items.clear();
                for (String name : List.of(words).subList(1, words.length)) {
                    if (clips.containsKey(name)) project.selection.items.add(clips.get(name));
                    else System.out.println("no clip " + name);
                }
            }
            case "menu" -> {
                actions.actions.stream().filter(a -> !a.menus.isEmpty() && a.visible(context))
                    .forEach(a -> System.out.println(a.id + ": " + a.title));
                for (Submenu submenu : actions.submenus) {
                    submenu.actions.stream().filter(a -> a.visible(context)).forEach(a ->
                        System.out.println(a.id + ": " + submenu.title + " > " + a.title));
                }
            }
            case "run" -> {
                Actions.Action action = actions.find(argument);
                if (action == null) System.out.println("no action " + argument);
                else action.run(context);
            }
            case "pref" -> {
                if (argument.isEmpty()) showPreferences();
                else preferences.checkboxes.stream().filter(c -> c.key.equals(argument))
                    .findFirst().ifPresentOrElse(c -> c.set(Boolean.parseBoolean(words[2])),
                        () -> System.out.println("no preference " + argument));
            }
            case "sandbox" -> {
                CuM factory = new CuM(argument);
                String group = aij.cfM(aim.IwV, factory, "CLAP", "x86_64");
                System.out.println("sandbox group: "
                    + ArabridgeHooks.sandboxGroup(group, hosting, factory, "CLAP", "x86_64"));
            }
            case "" -> { }
            default -> System.out.println("unknown command " + words[0]);
        }
    }

    /** Prints each declared page, its sections and their checkboxes' labels, keys and values. */
    private void showPreferences() {
        for (Map.Entry<String, String> page : preferences.pages.entrySet()) {
            System.out.println(page.getValue());
            Section shown = null;
            for (Preferences.Checkbox checkbox : preferences.checkboxes) {
                if (!checkbox.section.page().equals(page.getKey())) continue;
                if (!checkbox.section.equals(shown)) System.out.println("  " + checkbox.section.title());
                shown = checkbox.section;
                System.out.println("    " + checkbox.label + "  " + checkbox.key + "  " + checkbox.get());
            }
        }
    }
}
