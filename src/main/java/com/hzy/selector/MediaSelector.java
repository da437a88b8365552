package com.hzy.selector;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hzy.selector.bean.MediaSelectorFile;
import com.hzy.selector.resolver.Const;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the image picker ({@link MediaSelectorActivity}) for a Fragment and reads its answer.
 * <pre>
 * MediaSelector.with(fragment).setMediaOptions(options).openMediaSelectorActivity();
 * // in the fragment's onActivityResult, when requestCode == Const.CODE_REQUEST_MEDIA
 * // and resultCode == Const.CODE_RESULT_MEDIA:
 * List&lt;MediaSelectorFile&gt; files = MediaSelector.obtainMediaFile(data);
 * </pre>
 */
public final class MediaSelector {

    /** Intent extra holding the {@link MediaOptions} given to the picker. */
    public static final String EXTRA_MEDIA_OPTIONS = "com.hzy.selector.MEDIA_OPTIONS";
    /** Intent extra holding the chosen files (an ArrayList of {@link MediaSelectorFile}). */
    public static final String EXTRA_MEDIA_FILES = "com.hzy.selector.MEDIA_FILES";

    private final Fragment fragment;
    private MediaOptions options = new MediaOptions();

    private MediaSelector(Fragment fragment) {
        this.fragment = fragment;
    }

    /** The picker's answer goes to this fragment's onActivityResult. */
    public static MediaSelector with(@NonNull Fragment fragment) {
        return new MediaSelector(fragment);
    }

    public MediaSelector setMediaOptions(@NonNull MediaOptions options) {
        this.options = options;
        return this;
    }

    /** Starts the picker with request code {@link Const#CODE_REQUEST_MEDIA}. */
    public void openMediaSelectorActivity() {
        Intent intent = new Intent(fragment.requireContext(), MediaSelectorActivity.class);
        intent.putExtra(EXTRA_MEDIA_OPTIONS, options);
        fragment.startActivityForResult(intent, Const.CODE_REQUEST_MEDIA);
    }

    /** The files the picker returned, or null when the intent holds none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static List<MediaSelectorFile> obtainMediaFile(@Nullable Intent data) {
        if (data == null) {
            return null;
        }
        Serializable files = data.getSerializableExtra(EXTRA_MEDIA_FILES);
        if (files instanceof List) {
            return new ArrayList<>((List<MediaSelectorFile>) files);
        }
        return null;
    }

    /**
     * What the picker offers. Only images are listed; the camera entry, video, crop and
     * compression switches are kept for callers that set them.
     */
    public static class MediaOptions implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean showCamera = false;
        private boolean showVideo = false;
        private boolean compress = false;
        private boolean crop = false;
        /** Most files that may be chosen (at least 1). */
        private int maxChooseMedia = 9;

        public boolean isShowCamera() {
            return showCamera;
        }

        public void setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
        }

        public boolean isShowVideo() {
            return showVideo;
        }

        public void setShowVideo(boolean showVideo) {
            this.showVideo = showVideo;
        }

        public boolean isCompress() {
            return compress;
        }

        public void setCompress(boolean compress) {
            this.compress = compress;
        }

        public boolean isCrop() {
            return crop;
        }

        public void setCrop(boolean crop) {
            this.crop = crop;
        }

        public int getMaxChooseMedia() {
            return maxChooseMedia;
        }

        public void setMaxChooseMedia(int maxChooseMedia) {
            this.maxChooseMedia = Math.max(1, maxChooseMedia);
        }
    }
}
