/*
 * Pairs a comment with its author, finding the author in a user list by id and supplying an empty
 * User when none is known.
 */
package unnamed;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.request.CommentResponse;
import com.zendesk.sdk.model.request.User;
import com.zendesk.util.CollectionUtils;

import java.util.List;

public class CommentWithUser {
    private final CommentResponse response;
    private final User author;

    private CommentWithUser(final CommentResponse response, final User author) {
        this.response = response;
        this.author = author;
    }

    /**
     * A null response gives null instead of an object. A null author is kept and is replaced only
     * when it is read.
     */
    public static CommentWithUser create(final CommentResponse response, final User author) {
        if (response != null) {
            return new CommentWithUser(response, author);
        } else {
            return null;
        }
    }

    /**
     * The loop does not stop at a match, so if two users share the author's id, the later one
     * wins. With no match the author stays null.
     */
    public static CommentWithUser fromUsers(final CommentResponse commentResponse, final List<User> users) {

        if (commentResponse != null) {
            User returnUser = null;
            if (CollectionUtils.isNotEmpty(users)) {
                for (final User user : users) {
                    if (user != null && user.getId() != null && user.getId().equals(commentResponse.getAuthorId())) {
                        returnUser = user;
                    }
                }
            }
            return new CommentWithUser(commentResponse, returnUser);
        } else {
            return null;
        }
    }

    public CommentResponse getResponse() {
        return response;
    }

    /**
     * Each call with a null author logs a warning and returns a new User, so two calls never share
     * the same default instance.
     */
    public User getAuthorOrDefault() {
        if (author == null) {
            Logger.w("CommentWithUser", "Author is null, returning default author");
            return new User();
        } else {
            return author;
        }
    }
}
