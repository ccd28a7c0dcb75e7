/**
 * Holds the current world and stage as 1-based bytes, plus two 16-entry arrays: per world, the
 * stage last reached (stageStars) and the highest ever reached (bestStars). Every entry starts at
 * -1 except the first and last. advanceStage records the stage, moves on and saves bestStars.
 */
public final class Progress {
    private static byte currentWorld;
    private static byte currentStage;
    public static byte[] stageStars = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
    public static byte[] bestStars = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};

    public static void loadProgress(byte[] saveBytes) {
        currentWorld = saveBytes[0];
        currentStage = saveBytes[1];
    }

    public static void setWorld(byte world) {
        currentWorld = world;
    }

    public static void setStage(byte stage) {
        currentStage = stage;
    }

    public static byte getWorld() {
        return currentWorld;
    }

    public static byte getStage() {
        return currentStage;
    }

    public static int getWorldIndex() {
        return currentWorld - 1;
    }

    public static int getStageIndex() {
        return currentStage - 1;
    }

    /**
     * From stage 4 of world 2 it records 4 at index 1 and goes to stage 5, then to world 3 stage
     * 1, records 1 at index 2 and saves twice. In world 6 or 16 it stops at stage 5 and returns
     * false.
     */
    public static boolean advanceStage() {
        stageStars[currentWorld - 1] = currentStage;
        if (bestStars[currentWorld - 1] < currentStage) {
            bestStars[currentWorld - 1] = currentStage;
        }

        ++currentStage;
        SaveStore.saveGame(bestStars);
        if (currentStage == 5) {
            if (currentWorld == 16 || currentWorld == 6) {
                return false;
            }

            ++currentWorld;
            currentStage = 1;
            stageStars[currentWorld - 1] = currentStage;
            if (bestStars[currentWorld - 1] < currentStage) {
                bestStars[currentWorld - 1] = currentStage;
            }

            SaveStore.saveGame(bestStars);
        }

        return true;
    }

    public static boolean allStagesThreeStars() {
        for (int index = 0; index < stageStars.length - 1; ++index) {
            if (stageStars[index] != 3) {
                return false;
            }
        }
        return true;
    }
}
