package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The goal levels of a goals challenge for the whole challenge, the user and the user's team,
 * with the progress made towards them.
 */
public class GoalSummary implements Serializable {
    public GoalSummaryItem challenge = new GoalSummaryItem();
    public GoalSummaryItem user = new GoalSummaryItem();
    public GoalSummaryItem team = new GoalSummaryItem();
    /** What the values count, e.g. "points" */
    public String comparisonUnitName;

    public enum GoalType {
        USER,
        TEAM,
        CHALLENGE
    }

    public static class GoalLevel implements Serializable {
        public int value;

        public GoalLevel() {
        }

        public GoalLevel(int value) {
            this.value = value;
        }
    }

    public static class GoalSummaryItem implements Serializable {
        public int currentValue;
        /** In rising order of value */
        public List<GoalLevel> levels = new ArrayList<>();

        public GoalSummaryItem() {
        }

        public boolean levelsExist() {
            return levels != null && !levels.isEmpty();
        }

        /**
         * The first level not yet reached, or the last level once all are reached.
         */
        public GoalLevel getActiveLevel() {
            for (GoalLevel level : levels) {
                if (level.value > currentValue)
                    return level;
            }
            return levels.get(levels.size() - 1);
        }

        /**
         * The levels reached. Without includeActive the active level is left out, as the meter
         * shows it (this matters only once the last level is reached).
         */
        public List<GoalLevel> getCompletedLevels(boolean includeActive) {
            List<GoalLevel> completed = new ArrayList<>();
            GoalLevel active = levelsExist() ? getActiveLevel() : null;
            for (GoalLevel level : levels) {
                if (level.value <= currentValue && (includeActive || level != active))
                    completed.add(level);
            }
            return completed;
        }
    }

    public GoalSummary() {
    }

    public boolean goalsExists() {
        return (challenge != null && challenge.levelsExist()) || (user != null && user.levelsExist())
                || (team != null && team.levelsExist());
    }

    /**
     * A sample goal past its first level, to preview the level-up animation.
     */
    public GoalSummaryItem fakeNewGoal() {
        return fakeGoal(120);
    }

    /**
     * The sample goal before its first level was reached.
     */
    public GoalSummaryItem fakePreviousGoal() {
        return fakeGoal(40);
    }

    private static GoalSummaryItem fakeGoal(int currentValue) {
        GoalSummaryItem item = new GoalSummaryItem();
        item.currentValue = currentValue;
        item.levels.add(new GoalLevel(100));
        item.levels.add(new GoalLevel(200));
        item.levels.add(new GoalLevel(400));
        return item;
    }
}
