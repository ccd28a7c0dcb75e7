/*
 * Runs the game twice in child JVMs that share one temporary home folder, each running this
 * class's main method with the "file" record stores, and expects both to exit with 0. The first
 * start picks language 2 and wins stage 1. The second start must skip the language list, use
 * language 2 and continue at world 1 stage 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Jobs 1 and 12: the language and the progress outlive the MIDlet. Each start runs in a JVM of its
 * own with MicroEmulator's file record stores under a fresh home folder.
 */
public class PersistenceTest {
    @Test
    public void languageAndProgressPersistAcrossStarts() throws Exception {
        File home = Files.createTempDirectory("penguinfever-rms").toFile();
        assertEquals("first start", 0, run(home, "first"));
        assertEquals("later start", 0, run(home, "later"));
    }

    /**
     * The child uses the same java binary and class path, headless AWT, and the shared folder as
     * user.home. inheritIO puts its output in the test's log.
     */
    private static int run(File home, String start) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "PersistenceTest", start).inheritIO().start();
        // A child that hangs fails the test after three minutes instead of blocking it.
        assertTrue(start + " start ended in time", process.waitFor(3, TimeUnit.MINUTES));
        return process.exitValue();
    }

    public static void main(String[] args) {
        try {
            GameScreen canvas = Game.start("file");
            if (args[0].equals("first")) {
                Game.await("the language list", () -> canvas.startScreen != null && Game.state(canvas.startScreen) == 3);
                // 8, 8 and 5 pick language 2 from the list, and the second 5 leaves the logo
                // screen.
                Game.keys('8', '8', '5', '5');
                Game.await("the main menu", () -> canvas.menuScreen != null && Game.state(canvas.menuScreen) == 0);
                Game.playFirstLevel();
                Game.walk('6', 1, 3);
                Game.keys(Game.RIGHT_SOFT);
                assertTrue(Game.result());
                Game.keys(Game.RIGHT_SOFT);
                Game.await("stage 2 in play", () -> Game.level() == 1 && Game.cells()[34] != 0);
            } else {
                // Polls every 20 ms until the logo screen shows, failing at once if the language
                // list appears.
                while (canvas.startScreen == null || Game.state(canvas.startScreen) != 2) {
                    assertNotEquals("the saved language skips the list", 3,
                            canvas.startScreen == null ? -1 : Game.state(canvas.startScreen));
                    Thread.sleep(20);
                }
                assertEquals(2, canvas.getLanguageIndex());
                Game.keys('5');
                Game.await("the main menu", () -> canvas.menuScreen != null && Game.state(canvas.menuScreen) == 0);
                Game.keys('5');
                Game.await("CONTINUE and NEW GAME", () -> Game.state(canvas.menuScreen) == 1);
                Game.keys('5');
                Game.await("the saved stage in play", () -> canvas.levelScreen != null && Game.level() == 1);
                assertEquals(1, Progress.getWorld());
                assertEquals(2, Progress.getStage());
            }
            // The exit code carries the outcome back to run: 0 when every step held, or 1, with
            // the stack trace printed, for any throwable, assertion failures included.
            System.exit(0);
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
    }
}
