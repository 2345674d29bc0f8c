/*
 * Fetches an attachment image, either from a file Belvedere already holds or by downloading it,
 * and hands the file's Uri to a ZendeskCallback. loadAttachmentFile looks up the file named from
 * the attachment's id and file name. If that file exists and is not empty, the callback is
 * answered at once. Otherwise a download starts, and its target object is kept in picassoTargets.
 * When the target receives a Bitmap, it leaves the set and a SaveImageTask writes the image as PNG
 * to the same Belvedere file in the background, then reports a Result to the callback. A failed
 * download only reports an error.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.zendesk.belvedere.Belvedere;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.request.Attachment;
import com.zendesk.sdk.network.impl.ZendeskPicassoProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Loads attachment images and stores them as files.
 * Using {@link com.zendesk.belvedere.Belvedere} to manage the downloaded files
 */
public enum AttachmentFileCache {
    /**
     * The single enum constant makes the cache one shared instance, so every caller uses the same
     * picassoTargets set and the same lock.
     */
    INSTANCE;

    private static final String TAG = AttachmentFileCache.class.getSimpleName();

    // Kept in a set until each load ends, so that every pending load target stays referenced
    private final Set<pg> picassoTargets = new HashSet<>();

    /**
     * Synchronized on the singleton, so calls run one at a time. Each download adds its target to
     * picassoTargets, and the target leaves it when its load succeeds or fails.
     */
    public synchronized void loadAttachmentFile(final Attachment attachment, Context context, ZendeskCallback<Uri> callback, Belvedere belvedere) {

        // The name joins id and file name with a hyphen, so id 17 and "scan.png" give
        // "17-scan.png". saveBitmap builds the same name, so a file saved there is found here on
        // the next call.
        BelvedereResult representation = belvedere.getFileRepresentation(String.format(Locale.US, "%s-%s", attachment.getId(), attachment.getFileName()));

        // A stored file counts as cached only if it is a regular file of at least one byte, so an
        // empty file left behind is downloaded again. With a null callback this branch is never
        // taken, and the download path runs instead.
        if (representation != null && representation.getFile().isFile() && representation.getFile().length() > 0 && callback != null) {
            callback.onSuccess(representation.getUri());
        } else {
            final pb requestCreator = ZendeskPicassoProvider.getInstance(context).a(attachment.getContentUrl());

            // The override that receives a Bitmap passes it, with the attachment, to a new
            // SaveImageTask. The override that receives an error drawable reports an
            // ErrorResponseAdapter with a fixed message. The placeholder override does nothing.
            final pg picassoTarget = new pg() {
                @Override
                public void a(Bitmap bitmap, ox.d from) {
                    picassoTargets.remove(this);
                    new SaveImageTask(callback, belvedere).execute(new AttachmentBitmap(attachment, bitmap));
                }

                @Override
                public void a(Drawable errorDrawable) {
                    picassoTargets.remove(this);
                    if (callback != null) {
                        callback.onError(new ErrorResponseAdapter("Error loading attachment"));
                    }
                }

                @Override
                public void b(Drawable placeHolderDrawable) {

                }
            };
            // The target is added before the request starts. If it were added after, a result
            // delivered at once would run the remove first, and the target would then stay in the
            // set.
            picassoTargets.add(picassoTarget);
            requestCreator.a(picassoTarget);
        }
    }

    /**
     * Holds either a value or an error. The failed flag, set by whichever constructor ran, decides
     * which getter returns non-null, so a caller checks isFailed before reading either one.
     */
    class Result<E> {
        private E value;
        private ErrorResponse error;
        private boolean failed;

        Result(ErrorResponse error) {
            this.error = error;
            this.failed = true;
        }

        Result(E value) {
            this.value = value;
            this.failed = false;
        }

        public E getValue() {
            return !failed ? value : null;
        }

        ErrorResponse getError() {
            return failed ? error : null;
        }

        boolean isFailed() {
            return failed;
        }
    }

    /**
     * Pairs the downloaded bitmap with its attachment, so both travel through the single AsyncTask
     * parameter type.
     */
    class AttachmentBitmap {
        private Attachment attachment;
        private Bitmap bitmap;

        AttachmentBitmap(Attachment attachment, Bitmap bitmap) {
            this.attachment = attachment;
            this.bitmap = bitmap;
        }
    }

    /**
     * doInBackground runs saveBitmap off the main thread, and onPostExecute passes the outcome to
     * deliverResult on the main thread. Nothing here calls publishProgress, so the progress type
     * is unused.
     */
    class SaveImageTask extends AsyncTask<AttachmentBitmap, Result<Uri>, Result<Uri>> {

        private final ZendeskCallback<Uri> callback;
        private final Belvedere belvedere;

        public SaveImageTask(ZendeskCallback<Uri> callback, Belvedere belvedere) {
            this.callback = callback;
            this.belvedere = belvedere;
        }

        @Override
        protected Result<Uri> doInBackground(AttachmentBitmap... attachmentBitmaps) {
            return saveBitmap(attachmentBitmaps);
        }

        /**
         * Only the first element is read, so the array must hold at least one. The checks run in
         * order: a missing or non-image content type fails first, then a missing id, then a null
         * file representation, and only after those is the file opened. For example, content type
         * "application/pdf" returns "attachment is not an image" even when the id is set.
         */
        protected Result<Uri> saveBitmap(AttachmentBitmap... attachmentBitmaps) {
            final Bitmap bitmap = attachmentBitmaps[0].bitmap;
            final Attachment attachment = attachmentBitmaps[0].attachment;

            // A null attachment or an empty content type becomes "", which fails the image/ prefix
            // test below.
            final String contentType = (attachment != null && !StringUtils.isEmpty(attachment.getContentType())) ? attachment.getContentType() : "";
            final Long id = (attachment == null) ? null : attachment.getId();

            if (!contentType.startsWith("image/")) {
                return new Result<>(new ErrorResponseAdapter("attachment is not an image"));
            } else if (id == null) {
                return new Result<>(new ErrorResponseAdapter("attachment does not have an id"));
            } else {
                String identifier = String.format(Locale.US, "%s-%s", id, attachment.getFileName());

                final BelvedereResult toBeSavedAttachment = belvedere.getFileRepresentation(identifier);

                if (toBeSavedAttachment == null) {
                    return new Result<>(new ErrorResponseAdapter("Error creating tmp file"));
                }

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(toBeSavedAttachment.getFile());
                    // PNG is lossless, so Bitmap.compress ignores the quality value 42. A failed
                    // compress deletes the partial file, so that no later load takes it as cached.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 42, out)) {
                        toBeSavedAttachment.getFile().delete();
                        return new Result<>(new ErrorResponseAdapter("Error compressing attachment"));
                    }
                    // The Uri is returned only after compress succeeded and the stream was
                    // flushed. The finally block still closes the stream, and a failure to close
                    // is only logged and leaves this result unchanged.
                    out.flush();
                    return new Result<>(toBeSavedAttachment.getUri());
                } catch (IOException e) {
                    // Any IOException, including a FileNotFoundException thrown while opening the
                    // stream, becomes a failed Result that carries the exception's message.
                    return new Result<>(new ErrorResponseAdapter(e.getMessage()));
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Logger.e(TAG, "Couldn't close fileoutputstream", e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Result<Uri> uriResult) {
            deliverResult(uriResult);
        }

        /**
         * With a null callback the result is dropped. Otherwise exactly one of onSuccess or
         * onError runs, chosen by isFailed.
         */
        protected void deliverResult(Result<Uri> uriResult) {
            if (callback != null) {
                if (!uriResult.isFailed()) {
                    callback.onSuccess(uriResult.getValue());
                } else {
                    callback.onError(uriResult.getError());
                }
            }
        }
    }
}
