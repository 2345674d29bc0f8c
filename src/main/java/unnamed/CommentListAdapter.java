/*
 * Builds one list row per comment, choosing an agent or end-user layout by the author, and fills
 * it with name, body, date, avatar and inline image attachments. The adapter creates a
 * CommentRowView with the matching RowLayoutIds, which inflates that layout and finds its views by
 * those ids. bindComment sets the text, loads the avatar, reserves the attachment height
 * remembered from an earlier render, and posts the attachment work to a Handler.
 * AttachmentsRenderer then adds one frame per image attachment and records each loaded image's
 * height in the static heightsByComment map, which the next bind of the same comment reads.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendesk.sdk.R;
import com.zendesk.sdk.model.request.Attachment;
import com.zendesk.sdk.model.request.CommentResponse;
import com.zendesk.sdk.network.impl.ZendeskPicassoProvider;
import com.zendesk.sdk.ui.ListRowView;
import com.zendesk.sdk.ui.ZendeskPicassoTransformationFactory;
import com.zendesk.util.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter for binding {@link CommentWithUser} objects to
 * {@link EndUserRowLayout} or {@link AgentRowLayout} rows.
 */
public class CommentListAdapter extends ArrayAdapter<CommentWithUser> {

    private final Context context;
    private AttachmentClickListener listener;

    public CommentListAdapter(final Context context, final int resource, final List<CommentWithUser> objects, AttachmentClickListener listener) {
        super(context, resource, objects);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Agent comments are type 0 and all others type 1, the two types counted by getViewTypeCount.
     * The initial value 0 is always overwritten by one of the branches.
     */
    @Override
    public int getItemViewType(final int position) {

        final CommentWithUser item = getItem(position);

        int type = 0;
        if (item.getAuthorOrDefault().isAgent()) {
            type = 0;
        } else {
            type = 1;
        }

        return type;
    }

    /**
     * A new CommentRowView is built on every call and convertView is not used. The layout choice
     * repeats the same isAgent test as getItemViewType, so the type and the layout agree.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        CommentWithUser item = getItem(position);

        ListRowView<CommentWithUser> rowView;

        if (item.getAuthorOrDefault().isAgent()) {
            rowView = new CommentRowView(context, new AgentRowLayout(), listener);
        } else {
            rowView = new CommentRowView(context, new EndUserRowLayout(), listener);
        }

        rowView.bind(item);
        return rowView.getView();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Lists the resource ids one row layout needs, so CommentRowView can inflate and wire either
     * the agent or the end-user layout with the same code.
     */
    interface RowLayoutIds {

        int getLayoutId();

        int getAvatarId();

        int getNameId();

        int getBodyId();

        int getDateId();

        int getAttachmentContainerId();
    }

    /**
     * The private constructor leaves creation to the enclosing adapter, which passes a fresh
     * instance to each new row.
     */
    static class EndUserRowLayout implements RowLayoutIds {

        private EndUserRowLayout() {
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_end_user_comment;
        }

        @Override
        public int getAvatarId() {
            return R.id.view_request_end_user_avatar_imageview;
        }

        @Override
        public int getNameId() {
            return R.id.view_request_end_user_name_textview;
        }

        @Override
        public int getBodyId() {
            return R.id.view_request_end_user_response_textview;
        }

        @Override
        public int getDateId() {
            return R.id.view_request_end_user_comment_date;
        }

        @Override
        public int getAttachmentContainerId() {
            return R.id.view_request_end_user_response_attachment_container;
        }
    }

    static class AgentRowLayout implements RowLayoutIds {

        private AgentRowLayout() {
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_agent_comment;
        }

        @Override
        public int getAvatarId() {
            return R.id.view_request_agent_avatar_imageview;
        }

        @Override
        public int getNameId() {
            return R.id.view_request_agent_name_textview;
        }

        @Override
        public int getBodyId() {
            return R.id.view_request_agent_response_textview;
        }

        @Override
        public int getDateId() {
            return R.id.view_request_agent_comment_date;
        }

        @Override
        public int getAttachmentContainerId() {
            return R.id.view_request_agent_response_attachment_container;
        }
    }

    /**
     * A row that is itself the inflated layout: getView returns this, and bind takes the raw
     * Object of the untyped ListRowView interface.
     */
    @SuppressLint("ViewConstructor")
    static class CommentRowView extends RelativeLayout implements ListRowView {

        private final Context context;

        private final RowLayoutIds rowLayout;

        private ImageView avatarView;
        private TextView nameView;
        private TextView bodyView;
        private TextView dateView;
        private ViewGroup attachmentsContainer;

        private AttachmentClickListener listener;

        public CommentRowView(final Context context, RowLayoutIds layoutIds, AttachmentClickListener listener) {
            super(context);
            this.context = context;
            this.rowLayout = layoutIds;
            this.listener = listener;
            initViews();
        }

        /**
         * Inflating with this as the root attaches the layout's children to the row and returns
         * the row itself, so the lookups below search those children.
         */
        private void initViews() {
            LayoutInflater inflater = LayoutInflater.from(context);
            View rootView = inflater.inflate(rowLayout.getLayoutId(), this);
            avatarView = rootView.findViewById(rowLayout.getAvatarId());
            nameView = rootView.findViewById(rowLayout.getNameId());
            bodyView = rootView.findViewById(rowLayout.getBodyId());
            dateView = rootView.findViewById(rowLayout.getDateId());
            attachmentsContainer = rootView.findViewById(rowLayout.getAttachmentContainerId());
        }

        /**
         * The cast throws ClassCastException for anything other than a CommentWithUser.
         */
        @Override
        public void bind(final Object item) {
            bindComment((CommentWithUser) item);
        }

        public void bindComment(final CommentWithUser item) {
            nameView.setText(item.getAuthorOrDefault().getName());
            bodyView.setText(item.getResponse().getBody());
            // The pattern gives a two-digit day, the full month name in the device's default
            // locale and the full year.
            dateView.setText(new SimpleDateFormat("dd MMMM yyy", Locale.getDefault()).format(item.getResponse().getCreatedAt()));

            // Heights from an earlier render of the same comment are summed and reserved on the
            // container before the images are added again. For example, stored values 416 and 432
            // give a minimum container height of 848 px. The height still wraps the content, so
            // images missing from a partial map grow the container when they load.
            Map<Long, Integer> heights = AttachmentsRenderer.heightsByComment.get(item.getResponse().getId());
            // A null map means addAttachmentViews has not yet run for this comment id, so the
            // container keeps its layout parameters and gets no minimum height.
            if (heights != null) {
                int totalHeight = 0;
                for (Long attachmentId : heights.keySet()) {
                    totalHeight += heights.get(attachmentId);
                }
                attachmentsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                attachmentsContainer.setMinimumHeight(totalHeight);
            }

            // getDimension returns pixels, so dividing by density gives dp, and the int cast
            // truncates it. For example, 120 px at density 3.0 gives 40, and 80 is passed to
            // getRoundedTransformation.
            final float dp = getResources().getDimension(R.dimen.view_request_comment_avatar_size) / getResources().getDisplayMetrics().density;
            final int intDp = (int) dp;

            // Without a photo, the bundled default avatar is loaded directly with the same rounded
            // transformation, so both branches shape the avatar alike.
            if (item.getAuthorOrDefault().getPhoto() != null) {
                ZendeskPicassoProvider.getInstance(this.context).a(item.getAuthorOrDefault().getPhoto().getContentUrl())
                        .b(R.drawable.zd_user_default_avatar)
                        .a(R.drawable.zd_user_default_avatar)
                        .a(ZendeskPicassoTransformationFactory.INSTANCE.getRoundedTransformation(2 * intDp, 0))
                        .a(avatarView);
            } else {
                ZendeskPicassoProvider.getInstance(this.context).a(R.drawable.zd_user_default_avatar)
                        .a(ZendeskPicassoTransformationFactory.INSTANCE.getRoundedTransformation(2 * intDp, 0))
                        .a(avatarView);
            }

            // The attachment views are added on a later pass of the main looper
            Handler renderHandler = new Handler();
            // The Handler is bound to the looper of the thread that calls bindComment. When the
            // runnable runs, the container may already have a measured width, which
            // addAttachmentViews prefers over the screen width. A new AttachmentsRenderer is made
            // for each run, and the only state it keeps across runs is the static map.
            renderHandler.post(new Runnable() {
                @Override
                public void run() {
                    new AttachmentsRenderer().addAttachmentViews(attachmentsContainer, item.getResponse(), context, listener);
                }
            });
        }

        @Override
        public View getView() {
            return this;
        }
    }

    public interface AttachmentClickListener {
        void onAttachmentClick(View view, Attachment attachment);
    }

    /**
     * Adds inline image attachment views and remembers their heights per comment id.
     */
    static class AttachmentsRenderer {
        /**
         * Shared by every row, this maps a comment id to a map from attachment id to pixel height.
         * Each render replaces the comment's inner map and fills it only as images load, so a
         * later bind can find a partial or empty map.
         */
        public static Map<Long, Map<Long, Integer>> heightsByComment = new HashMap<>();

        private AttachmentsRenderer() {
        }

        /**
         * The resize width is the container's measured width, or the screen width if the container
         * is unmeasured, minus both side margins. For example, 1080 px with a 24 px margin leaves
         * 1032 px. Only non-null attachments with an image/ content type get a frame, in list
         * order.
         */
        private void addAttachmentViews(ViewGroup container, CommentResponse item, Context context, AttachmentClickListener listener) {

            final int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.attachments_horizontal_margin);
            final int verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.attachments_vertical_margin);

            int availableWidth = container.getMeasuredWidth();
            if (availableWidth == 0) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                availableWidth = metrics.widthPixels;
            }
            availableWidth -= 2 * horizontalMargin;

            List<Attachment> attachments = item.getAttachments();
            final List<Attachment> filteredImageAttachments = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(attachments)) {
                for (Attachment attachment : attachments) {
                    if (attachment != null && attachment.getContentType() != null && attachment.getContentType().startsWith("image/")) {
                        filteredImageAttachments.add(attachment);
                    }
                }
            }

            // The new map is registered before any load starts, so the load callbacks write
            // straight into the map that bindComment reads later. Any earlier map for this comment
            // is discarded here.
            final Map<Long, Integer> heights = new HashMap<>();
            heightsByComment.put(item.getId(), heights);

            int index = 0;
            for (final Attachment attachment : filteredImageAttachments) {

                // Every frame gets the vertical margin on top, and only the last frame also gets
                // it below.
                final int bottomMargin;
                if (index == filteredImageAttachments.size() - 1) {
                    bottomMargin = verticalMargin;
                } else {
                    bottomMargin = 0;
                }
                index++;

                // Inflating against the container with attachToRoot false gives the frame layout
                // parameters of the container's type without adding it. The cast below relies on
                // the container being a LinearLayout. The frame is added only at the end of the
                // loop body.
                final FrameLayout frame = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_attachment_inline_item,
                        container,
                        false);

                final LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams) frame.getLayoutParams();

                frameLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, bottomMargin);
                frame.setLayoutParams(frameLayoutParams);

                final ImageView imageView = frame.findViewById(R.id.attachment_inline_image);
                final ProgressBar progressBar = frame.findViewById(R.id.attachment_inline_progressbar);

                progressBar.setVisibility(View.VISIBLE);
                // The progress bar stays visible until either callback runs. The first override
                // stores the height and hides the bar, and the second only hides it, so a failed
                // image leaves no height entry.
                ZendeskPicassoProvider.getInstance(context).a(attachment.getContentUrl())
                        .a(ZendeskPicassoTransformationFactory.INSTANCE.getResizeTransformationWidth(availableWidth))
                        .b()
                        .a(imageView,
                                new oi() {

                                    // The stored height is the top margin plus the bottom margin
                                    // plus the drawable's intrinsic height. With a 16 px margin
                                    // and a 400 px image, a middle frame records 416 and the last
                                    // frame 432.
                                    @Override
                                    public void a() {
                                        //We get the intrinsic size since we don't know the measured size yet
                                        heights.put(attachment.getId(), verticalMargin + bottomMargin + imageView.getDrawable().getIntrinsicHeight());
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void b() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                        );


                // The click hands the listener the clicked image view and this frame's attachment.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAttachmentClick(view, attachment);
                    }
                });
                // Each frame is appended after the views already in the container, keeping the
                // attachments in list order.
                container.addView(frame);
            }
        }
    }
}
