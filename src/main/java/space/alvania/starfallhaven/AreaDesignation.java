/*
 * Records a drag from a start tile to a current end tile and turns it into a list of tile points,
 * either as a filled rectangle or as one straight row or column. Both corners are clamped to
 * columns 0 to 39 and rows 0 to 27. begin sets both corners, update moves only the end, and clear
 * sets them back to -1. tiles and the bound getters read those shared corner fields.
 */
package space.alvania.starfallhaven;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks a dragged rectangular or straight-line tile designation.
 */
final class AreaDesignation {
    /**
     * A value of -1 means no drag is in progress, but active() checks only startX.
     */
    private int startX = -1;
    private int startY = -1;
    private int endX = -1;
    private int endY = -1;
    private Shape shape = Shape.RECTANGLE;

    void begin(int x, int y, Shape requestedShape) {
        shape = requestedShape == null ? Shape.RECTANGLE : requestedShape;
        // Both corners start on the same clamped tile, so a click without a drag gives one tile;
        // begin(45, -3) gives (39, 0).
        startX = endX = clamp(x, 0, 39);
        startY = endY = clamp(y, 0, 27);
    }

    void update(int x, int y) {
        // Moves that come before begin or after clear are ignored.
        if (!active()) return;
        endX = clamp(x, 0, 39);
        endY = clamp(y, 0, 27);
    }

    void clear() { startX = startY = endX = endY = -1; }

    boolean active() { return startX >= 0; }

    /**
     * The four bounds sort the corners so that a drag in any direction works; they return -1 when
     * no drag is active.
     */
    int left() { return Math.min(startX, endX); }

    int top() { return Math.min(startY, endY); }

    int right() { return Math.max(startX, endX); }

    int bottom() { return Math.max(startY, endY); }

    List<TilePoint> tiles() {
        if (!active()) return Collections.emptyList();
        ArrayList<TilePoint> result = new ArrayList<>();
        if (shape == Shape.RECTANGLE) {
            for (int y = top(); y <= bottom(); y++) {
                for (int x = left(); x <= right(); x++) result.add(new TilePoint(x, y));
            }
            return result;
        }

        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        // A line follows whichever axis has the larger spread, a tie goes horizontal, and it stays
        // on the start row or column; start (2,5) to end (6,8) gives dx 4 and dy 3, so the tiles
        // are (2..6, 5).
        if (dx >= dy) {
            int from = Math.min(startX, endX);
            int to = Math.max(startX, endX);
            for (int x = from; x <= to; x++) result.add(new TilePoint(x, startY));
        } else {
            int from = Math.min(startY, endY);
            int to = Math.max(startY, endY);
            for (int y = from; y <= to; y++) result.add(new TilePoint(startX, y));
        }
        return result;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    enum Shape { RECTANGLE, LINE }

    static final class TilePoint {
        final int x;
        final int y;

        TilePoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof TilePoint)) return false;
            TilePoint point = (TilePoint)other;
            return x == point.x && y == point.y;
        }

        @Override
        public int hashCode() { return x * 31 + y; }
    }
}
