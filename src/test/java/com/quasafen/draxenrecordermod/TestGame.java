/*
 * Starts the game from a fresh temp directory whose TOML config holds the given lines, and passes
 * scripted commands to it. It also copies every byte sent to System.out and System.err into one
 * shared buffer, which printed() returns.
 */
package com.quasafen.draxenrecordermod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Starts the stand-in game with the mod in a fresh game directory and keeps what it prints and logs. */
final class TestGame {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    static {
        // Set once when the class initialises, so later output from any code is kept, including
        // output after the game quits.
        System.setOut(keeping(System.out));
        System.setErr(keeping(System.err));
    }

    private static PrintStream keeping(PrintStream console) {
        return new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                // Locks together with printed(), because other threads may print while a test
                // reads the buffer.
                synchronized (OUTPUT) {
                    OUTPUT.write(b);
                }
            }
        }, true);
    }

    final Main game;
    final Path dir;

    private TestGame(Main game, Path dir) {
        this.game = game;
        this.dir = dir;
    }

    /** configLines go into config/quasafen-client.toml before the mod loads it. */
    static TestGame start(String... configLines) throws Exception {
        Path dir = Files.createTempDirectory("quasafen-game");
        Files.createDirectories(dir.resolve("config"));
        Files.write(dir.resolve("config/quasafen-client.toml"), java.util.List.of(configLines));
        return new TestGame(Main.start("--gameDir", dir.toString()), dir);
    }

    String run(String... commands) throws Exception {
        StringBuilder printed = new StringBuilder();
        // Commands run in the order given; in the returned text, each reply ends with a newline.
        for (String command : commands) printed.append(game.command(command)).append('\n');
        return printed.toString();
    }

    static String printed() {
        synchronized (OUTPUT) {
            return OUTPUT.toString();
        }
    }

    String config() throws IOException {
        return Files.readString(dir.resolve("config/quasafen-client.toml"));
    }
}
