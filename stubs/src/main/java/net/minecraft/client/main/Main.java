// Stand-in for the Minecraft launcher and NeoForge's loader: opens the game, loads the mods on the
// classpath as NeoForge would, and takes the player's input as console lines on stdin.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import com.google.gson.Gson;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private final Minecraft minecraft;

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Exception {
        Main game = open(args);
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null && !line.trim().equals("quit"); ) {
                    if (line.isBlank()) continue;
                    try {
                        String output = game.command(line.trim());
                        if (!output.isEmpty()) System.out.println(output);
                    } catch (Exception e) {
                        System.out.println("Command failed: " + (e.getCause() != null ? e.getCause() : e));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            game.minecraft.stop();
        }, "Console input");
        input.setDaemon(true);
        input.start();
        game.minecraft.run();
        System.exit(0);
    }

    /** Opens the window and loads the mods on the calling thread, which then runs the frame loop. */
    public static Main open(String... args) throws Exception {
        List<String> list = Arrays.asList(args);
        File gameDir = Path.of(option(list, "--gameDir", "run")).toAbsolutePath().normalize().toFile();
        Files.createDirectories(gameDir.toPath());
        Minecraft minecraft = new Minecraft(gameDir, Integer.parseInt(option(list, "--width", "854")),
                Integer.parseInt(option(list, "--height", "480")), list.contains("--fullscreen"));
        loadMods(minecraft);
        return new Main(minecraft);
    }

    /** For tests: opens the game on a thread of its own and returns once the mods are loaded. */
    public static Main start(String... args) throws Exception {
        CompletableFuture<Main> opened = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                Main game = open(args);
                opened.complete(game);
                game.minecraft.run();
            } catch (Throwable e) {
                opened.completeExceptionally(e);
            }
        }, "Render thread");
        thread.setDaemon(true);
        thread.start();
        return opened.get();
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public void quit() {
        minecraft.stop();
    }

    private static String option(List<String> args, String name, String fallback) {
        int index = args.indexOf(name);
        return index >= 0 && index + 1 < args.size() ? args.get(index + 1) : fallback;
    }

    /** Runs one console line as the player's input and returns what it prints. */
    public String command(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "press" -> {
                // Down for one client tick, then up for at least one, so the next press is seen too.
                int key = keyCode(rest);
                for (boolean down : new boolean[] {true, false}) {
                    long tick = onClient(() -> { KeyMapping.set(key, down); return minecraft.ticks; });
                    while (minecraft.ticks <= tick) Thread.sleep(1);
                }
                return "";
            }
            case "wait" -> {
                Thread.sleep((long) (Double.parseDouble(rest) * 1000));
                return "";
            }
            case "screen" -> {
                return onClient(this::describeScreen);
            }
            case "click" -> {
                return onClient(() -> {
                    AbstractWidget widget = widget(rest);
                    double x = widget.getX() + widget.getWidth() / 2.0;
                    double y = widget.getY() + widget.getHeight() / 2.0;
                    Screen screen = minecraft.screen;
                    screen.mouseClicked(x, y, 0);
                    screen.mouseReleased(x, y, 0);
                    return "";
                });
            }
            case "type" -> {
                String[] parts = rest.split(" = ", 2);
                return onClient(() -> {
                    if (!(widget(parts[0]) instanceof EditBox box)) throw new IllegalArgumentException("Not a text box: " + parts[0]);
                    // Sets the whole text at once, not key by key as typing does, so the responder
                    // sees only the final value.
                    box.setValue(parts.length > 1 ? parts[1] : "");
                    return "";
                });
            }
            case "slide" -> {
                String[] parts = rest.split(" = ", 2);
                return onClient(() -> {
                    AbstractWidget widget = widget(parts[0]);
                    double x = widget.getX() + 4 + Double.parseDouble(parts[1]) * (widget.getWidth() - 8);
                    double y = widget.getY() + widget.getHeight() / 2.0;
                    minecraft.screen.mouseClicked(x, y, 0);
                    minecraft.screen.mouseReleased(x, y, 0);
                    return "";
                });
            }
            case "drag" -> {
                double[] p = Arrays.stream(rest.split("\\s+")).mapToDouble(Double::parseDouble).toArray();
                return onClient(() -> {
                    Screen screen = minecraft.screen;
                    screen.mouseClicked(p[0], p[1], 0);
                    for (int step = 1; step <= 10; step++) {
                        screen.mouseDragged(p[0] + (p[2] - p[0]) * step / 10, p[1] + (p[3] - p[1]) * step / 10, 0,
                                (p[2] - p[0]) / 10, (p[3] - p[1]) / 10);
                    }
                    screen.mouseReleased(p[2], p[3], 0);
                    return "";
                });
            }
            case "drop" -> {
                List<Path> paths = Arrays.stream(rest.split("\\s+")).map(Path::of).toList();
                return onClient(() -> { minecraft.screen.onFilesDrop(paths); return ""; });
            }
            case "close" -> {
                return onClient(() -> { if (minecraft.screen != null) minecraft.screen.onClose(); return ""; });
            }
            case "config" -> {
                return onClient(() -> {
                    // Every mod with a config screen factory sets the screen in turn, so the last
                    // one stays open; NeoForge opens only the mod picked in the mods list.
                    for (ModContainer container : ModList.get().containers()) {
                        container.getExtensionPoint(IConfigScreenFactory.class)
                                .ifPresent(factory -> minecraft.setScreen(factory.createScreen(container, minecraft.screen)));
                    }
                    return "";
                });
            }
            case "leave" -> {
                return onClient(() -> {
                    NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                    minecraft.level = null;
                    return "";
                });
            }
            case "join" -> {
                // Posts no LoggingIn event, while NeoForge fires
                // ClientPlayerNetworkEvent.LoggingIn when the player joins a world.
                return onClient(() -> { minecraft.level = new Object(); return ""; });
            }
            case "fullscreen" -> {
                return onClient(() -> { minecraft.setFullscreen(!minecraft.getWindow().isFullscreen()); return ""; });
            }
            default -> {
                return "Unknown command: " + line;
            }
        }
    }

    private <T> T onClient(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get();
    }

    private String describeScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) return "[screen] none";
        StringBuilder text = new StringBuilder("[screen] " + screen.getTitle().getString());
        for (AbstractWidget widget : screen.children()) {
            text.append("\n  ").append(widget.getMessage().getString());
            if (widget instanceof EditBox box) text.append(" = ").append(box.getValue());
        }
        return text.toString();
    }

    private AbstractWidget widget(String prefix) {
        Screen screen = minecraft.screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen.children().stream().filter(widget -> widget.getMessage().getString().startsWith(prefix)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No widget starts with: " + prefix));
    }

    private static int keyCode(String name) throws ReflectiveOperationException {
        return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
    }

    /** Finds each mod by its META-INF/neoforge.mods.toml and loads it as NeoForge does on the client. */
    private static void loadMods(Minecraft minecraft) throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        for (URL url : java.util.Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String toml = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
            // Only the first modId in the file is used, while NeoForge reads every [[mods]] entry
            // of a mods.toml.
            String modId = toml.replaceAll("(?s).*?modId\\s*=\\s*\"([^\"]+)\".*", "$1");
            ModContainer container = ModList.get().add(new ModContainer(modId));
            IEventBus modBus = BusBuilder.builder().build();
            var lang = loader.getResource("assets/" + modId + "/lang/en_us.json");
            if (lang != null) {
                try (var reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                    Component.LANGUAGE.putAll(new Gson().<Map<String, String>>fromJson(reader, Map.class));
                }
            }
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(modRoot(url))) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    if (!bytes.contains("Lnet/neoforged/fml/common/Mod;") && !bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
                    String name = modRoot(url).relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    classes.add(Class.forName(name, false, loader));
                }
            }
            classes.sort(Comparator.comparingInt(type -> type.isAnnotationPresent(Mod.class) ? type.getAnnotation(Mod.class).dist().length : 2));
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null || !mod.value().equals(modId) || !forClient(mod.dist())) continue;
                Constructor<?> constructor = type.getConstructors()[0];
                Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                        .map(parameter -> parameter == IEventBus.class ? modBus : parameter == Dist.class ? Dist.CLIENT : container)
                        .toArray();
                constructor.newInstance(arguments);
            }
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && forClient(subscriber.value())) NeoForge.EVENT_BUS.register(type);
            }
            for (var config : container.getConfigs().entrySet()) {
                // Each config type is loaded at startup from the config folder, while NeoForge
                // loads server configs per world.
                Path file = minecraft.gameDirectory.toPath().resolve("config").resolve(modId + "-" + config.getKey().name().toLowerCase() + ".toml");
                config.getValue().load(file);
            }
            // Only these two events are posted on the mod bus; NeoForge also posts others, such as
            // FMLClientSetupEvent, so handlers for those never run here.
            modBus.post(new FMLCommonSetupEvent());
            modBus.post(new RegisterKeyMappingsEvent(minecraft.options.keyMappings));
        }
    }

    private static boolean forClient(Dist[] dists) {
        return dists.length == 0 || Arrays.asList(dists).contains(Dist.CLIENT);
    }

    private static Path modRoot(URL tomlUrl) throws Exception {
        return Path.of(tomlUrl.toURI()).getParent().getParent();
    }
}
