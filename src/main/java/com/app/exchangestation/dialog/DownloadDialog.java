/*
 * Shows a download's progress on a ring inside an alert dialog. Builder collects the cancel
 * options, then create() inflates the ring layout, builds the dialog with a loading style, keeps a
 * reference to the ring in the dialog and sets the layout and cancel flags. The caller then shows
 * the dialog and feeds it progress through setProgress().
 */
package com.app.exchangestation.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.app.exchangestation.R;
import com.app.exchangestation.widget.CircleProgressView;

public final class DownloadDialog extends AlertDialog {
    /**
     * This dialog's own ring, set by create().
     */
    private CircleProgressView circleProgressView; //circle progress view

    //constructor
    protected DownloadDialog(@NonNull Context context) {
        super(context);
    }

    protected DownloadDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DownloadDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Shows progress (0..100) on this dialog's ring (set by Builder.create()).
     */
    public void setProgress(int progress) {
        // Works only on a dialog made by Builder.create(), the one place that assigns the ring;
        // the value is passed to the ring unchanged.
        circleProgressView.setProgress(progress);
    }

    public static class Builder {
        private String message;
        /**
         * By default the dialog cannot be closed with the back key or by a touch outside it, until
         * cancelable() or cancelOutside() turn these on.
         */
        private boolean isShowMessage = true;
        private boolean isCancelable = false;
        private boolean isCancelOutside = false;
        private Context context;

        //构造方法
        public Builder(Context context) {
            this.context = context;
        }

        //设置提示内容
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        //是否显示提示内容
        public Builder isShowMessage(boolean isShowMessage) {
            this.isShowMessage = isShowMessage;
            return this;
        }

        //是否允许点击返回键取消
        public Builder cancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        //是否允许点击外部取消
        public Builder cancelOutside(boolean isCancelOutside) {
            this.isCancelOutside = isCancelOutside;
            return this;
        }

        //创建DownloadDialog
        public DownloadDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_cirle_ring_progress, null);
            final DownloadDialog downloadDialog = new DownloadDialog(context, R.style.LoadingDialogStyle);

            // The ring is looked up in the inflated view before that view is given to the dialog,
            // so setProgress() can reach it even before the dialog is shown.
            downloadDialog.circleProgressView = view.findViewById(R.id.circleProgressView);

            downloadDialog.setView(view);//设置dialog布局
            downloadDialog.setCancelable(isCancelable);//是否允许点击返回键取消
            downloadDialog.setCanceledOnTouchOutside(isCancelOutside);//是否允许点击外部取消

            // The dialog is returned without being shown, so the caller must call show() before
            // any progress is visible.
            return downloadDialog;
        }

    }

}
