// Stand-in for the chat SDK's local store, written for this project from its callers.
// It keeps rooms, comments and downloaded file paths in memory for the life of the process.
package com.peldavik.sdk.chat.core.data.local;

import android.os.Parcel;
import android.os.Parcelable;

import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * Rooms by id, comments by unique id and local file paths by comment id. It stores and hands out
 * copies, as a database would, so a caller changing an object does not change the store.
 */
public class PeldavikDataStore {

    /**
     * Newest first: later time first, then the higher id, an unsent comment (id -1) above sent ones.
     */
    private static final Comparator<PeldavikComment> NEWEST_FIRST = (lhs, rhs) -> {
        int byTime = rhs.getTime().compareTo(lhs.getTime());
        if (byTime != 0) {
            return byTime;
        }
        return Long.compare(orderId(rhs), orderId(lhs));
    };

    private final Map<Long, PeldavikChatRoom> rooms = new HashMap<>();
    private final Map<String, PeldavikComment> comments = new HashMap<>();
    private final Map<Long, LocalPath> localPaths = new HashMap<>();

    private static final class LocalPath {
        final long roomId;
        final String path;

        LocalPath(long roomId, String path) {
            this.roomId = roomId;
            this.path = path;
        }
    }

    private static long orderId(PeldavikComment comment) {
        return comment.getId() == -1 ? Long.MAX_VALUE : comment.getId();
    }

    private static String key(PeldavikComment comment) {
        return comment.getUniqueId() != null ? comment.getUniqueId() : "id:" + comment.getId();
    }

    private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        if (value == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public synchronized void addOrUpdate(PeldavikChatRoom room) {
        rooms.put(room.getId(), copy(room, PeldavikChatRoom.CREATOR));
    }

    /**
     * Stores the comment. A sent comment newer than its stored room's last comment becomes that
     * room's last comment.
     */
    public synchronized void addOrUpdate(PeldavikComment comment) {
        PeldavikComment stored = copy(comment, PeldavikComment.CREATOR);
        comments.put(key(stored), stored);
        PeldavikChatRoom room = rooms.get(stored.getRoomId());
        if (room != null && stored.getId() != -1 && !stored.isDeleted()
                && (room.getLastComment() == null || room.getLastComment().getId() <= stored.getId())) {
            room.setLastComment(copy(stored, PeldavikComment.CREATOR));
        }
    }

    public synchronized void delete(PeldavikComment comment) {
        comments.remove(key(comment));
    }

    public synchronized boolean isContains(PeldavikComment comment) {
        return comments.containsKey(key(comment));
    }

    public synchronized PeldavikComment getComment(String uniqueId) {
        return copy(comments.get(uniqueId), PeldavikComment.CREATOR);
    }

    /**
     * The stored room; when it was stored without a last comment, its newest stored comment that
     * is not deleted stands in.
     */
    public synchronized PeldavikChatRoom getChatRoom(long roomId) {
        PeldavikChatRoom room = copy(rooms.get(roomId), PeldavikChatRoom.CREATOR);
        if (room != null && room.getLastComment() == null) {
            for (PeldavikComment comment : commentsOf(roomId)) {
                if (!comment.isDeleted()) {
                    room.setLastComment(comment);
                    break;
                }
            }
        }
        return room;
    }

    /**
     * Forgets the room with its comments and local file paths.
     */
    public synchronized void deleteChatRoom(long roomId) {
        rooms.remove(roomId);
        comments.values().removeIf(comment -> comment.getRoomId() == roomId);
        localPaths.values().removeIf(localPath -> localPath.roomId == roomId);
    }

    public synchronized void addOrUpdateLocalPath(long roomId, long commentId, String localPath) {
        localPaths.put(commentId, new LocalPath(roomId, localPath));
    }

    /**
     * The file recorded for the comment, or null when none was recorded or it is gone from disk.
     */
    public synchronized File getLocalPath(long commentId) {
        LocalPath localPath = localPaths.get(commentId);
        if (localPath == null) {
            return null;
        }
        File file = new File(localPath.path);
        return file.exists() ? file : null;
    }

    /**
     * Marks the room's sent comments up to commentId as delivered (those not read yet).
     */
    public synchronized void updateLastDeliveredComment(long roomId, long commentId) {
        raiseState(roomId, commentId, PeldavikComment.STATE_DELIVERED);
    }

    /**
     * Marks the room's sent comments up to commentId as read.
     */
    public synchronized void updateLastReadComment(long roomId, long commentId) {
        raiseState(roomId, commentId, PeldavikComment.STATE_READ);
    }

    private void raiseState(long roomId, long commentId, int state) {
        for (PeldavikComment comment : comments.values()) {
            if (comment.getRoomId() == roomId && comment.getId() != -1 && comment.getId() <= commentId
                    && comment.getState() >= PeldavikComment.STATE_ON_PELDAVIK && comment.getState() < state) {
                comment.setState(state);
            }
        }
        PeldavikChatRoom room = rooms.get(roomId);
        if (room != null && room.getLastComment() != null) {
            PeldavikComment stored = comments.get(key(room.getLastComment()));
            if (stored != null) {
                room.getLastComment().setState(stored.getState());
            }
        }
    }

    /**
     * Copies of the room's comments, newest first.
     */
    private List<PeldavikComment> commentsOf(long roomId) {
        List<PeldavikComment> result = new ArrayList<>();
        for (PeldavikComment comment : comments.values()) {
            if (comment.getRoomId() == roomId) {
                result.add(copy(comment, PeldavikComment.CREATOR));
            }
        }
        result.sort(NEWEST_FIRST);
        return result;
    }

    private static List<PeldavikComment> limit(List<PeldavikComment> list, int limit) {
        return list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    /**
     * The room's newest comments, newest first, at most limit of them.
     */
    public Observable<List<PeldavikComment>> getObservableComments(long roomId, int limit) {
        return Observable.fromCallable(() -> {
            synchronized (this) {
                return limit(commentsOf(roomId), limit);
            }
        });
    }

    /**
     * The room's comments older than the given one, newest first, at most limit of them.
     */
    public Observable<List<PeldavikComment>> getObservableOlderCommentsThan(PeldavikComment comment, long roomId, int limit) {
        return Observable.fromCallable(() -> {
            synchronized (this) {
                List<PeldavikComment> older = commentsOf(roomId);
                older.removeIf(stored -> NEWEST_FIRST.compare(stored, comment) <= 0);
                return limit(older, limit);
            }
        });
    }

    /**
     * The given comment (when stored) and the room's comments after it, newest first.
     */
    public Observable<List<PeldavikComment>> getObservableCommentsAfter(PeldavikComment comment, long roomId) {
        return Observable.fromCallable(() -> {
            synchronized (this) {
                List<PeldavikComment> after = commentsOf(roomId);
                for (Iterator<PeldavikComment> iterator = after.iterator(); iterator.hasNext(); ) {
                    PeldavikComment stored = iterator.next();
                    if (!stored.equals(comment) && NEWEST_FIRST.compare(stored, comment) > 0) {
                        iterator.remove();
                    }
                }
                return after;
            }
        });
    }
}
