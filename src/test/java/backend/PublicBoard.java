package backend;

import com.zalrebex.replyall.Backend;

/**
 * Test support: puts a group of another user, with one post and that user's reply to it, into
 * the backend stand-in, and reads back what the app's calls left there.
 */
public final class PublicBoard {

    private static Board board() {
        return Backend.server.board;
    }

    /** The group named, owned by a user of its own, with the post and its owner's reply; returns the post id. */
    public static long groupWithPost(String name, String text, String reply) {
        synchronized (board()) {
            Accounts.User owner = new Accounts.User("", Backend.server.nextId());
            Board.Post p = board().post(board().group(name, "About " + name, owner, false), owner, text, null,
                    board().now());
            Board.Reply r = new Board.Reply(Backend.server.nextId(), p, owner, reply, board().now());
            p.replies.add(r);
            board().replies.add(r);
            return p.id;
        }
    }

    /** When the post was made. */
    public static long time(long postId) {
        synchronized (board()) {
            return board().post(postId).time;
        }
    }

    /** The texts of the post's replies, one a line. */
    public static String replies(long postId) {
        synchronized (board()) {
            StringBuilder sb = new StringBuilder();
            for (Board.Reply r : board().post(postId).replies) {
                sb.append(r.text).append('\n');
            }
            return sb.toString();
        }
    }

    /** The texts of the group's posts, one a line, each repost with the group it came from. */
    public static String posts(String group) {
        synchronized (board()) {
            StringBuilder sb = new StringBuilder();
            Board.Group g = board().byName(group);
            for (Board.Post p : g == null ? new java.util.ArrayList<Board.Post>() : board().postsOf(g)) {
                sb.append(p.text).append(p.source != null ? " <- " + p.source.group.name : "").append('\n');
            }
            return sb.toString();
        }
    }

    /** How many users favour the post, how many reported it, how often it went out to other apps. */
    public static String counts(long postId) {
        synchronized (board()) {
            Board.Post p = board().post(postId);
            return "favs " + p.favs.size() + ", reports " + p.reports + ", external " + p.external;
        }
    }
}
