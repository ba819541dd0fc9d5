/* Stand-in for the Google Play Games client API (com.google.android.gms.games.achievement.AchievementBuffer; not
 * served on Maven): the data buffer a load answers with. Like the real buffer, the Achievement objects it hands out
 * are backed by it and throw IllegalStateException once release() was called; getCount() is then 0. */
package com.google.android.gms.games.achievement;

import android.net.Uri;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Unlike the real buffer, this is not a DataBuffer backed by a DataHolder; it reads from a copied
 * list the in-memory store filled.
 */
public final class AchievementBuffer implements Iterable<Achievement> {

    private final List<Achievement> rows;
    private boolean released = false;

    /** Stand-in constructor: the rows are snapshots taken by the in-memory Play Games store. */
    public AchievementBuffer(List<Achievement> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public synchronized int getCount() {
        return released ? 0 : rows.size();
    }

    public Achievement get(int position) {
        checkOpen();
        if (position < 0 || position >= rows.size()) {
            throw new IndexOutOfBoundsException("position " + position + " of " + rows.size());
        }
        return new BufferedAchievement(position);
    }

    public synchronized void release() {
        released = true;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return new Iterator<Achievement>() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < getCount();
            }

            @Override
            public Achievement next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return get(next++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("AchievementBuffer is read-only");
            }
        };
    }

    private synchronized Achievement row(int position) {
        checkOpen();
        return rows.get(position);
    }

    private synchronized void checkOpen() {
        if (released) {
            throw new IllegalStateException("AchievementBuffer was released");
        }
    }

    /** A row reference valid only while the buffer is not released. */
    private final class BufferedAchievement implements Achievement {
        private final int position;

        BufferedAchievement(int position) {
            this.position = position;
        }

        @Override
        public String getAchievementId() {
            return row(position).getAchievementId();
        }

        @Override
        public int getType() {
            return row(position).getType();
        }

        @Override
        public String getName() {
            return row(position).getName();
        }

        @Override
        public String getDescription() {
            return row(position).getDescription();
        }

        @Override
        public Uri getUnlockedImageUri() {
            return row(position).getUnlockedImageUri();
        }

        @Override
        public Uri getRevealedImageUri() {
            return row(position).getRevealedImageUri();
        }

        @Override
        public int getTotalSteps() {
            return row(position).getTotalSteps();
        }

        @Override
        public int getCurrentSteps() {
            return row(position).getCurrentSteps();
        }

        @Override
        public Player getPlayer() {
            return row(position).getPlayer();
        }

        @Override
        public int getState() {
            return row(position).getState();
        }

        @Override
        public long getLastUpdatedTimestamp() {
            return row(position).getLastUpdatedTimestamp();
        }

        @Override
        public long getXpValue() {
            return row(position).getXpValue();
        }
    }
}
