/*
 * Refreshes a download button and its progress area from an item's download record. Both public
 * entry points bind the button through DownloadDisplayHelper and call updateProgressViews, and
 * both return whether the record counts as downloading. While downloading, updateProgressViews
 * shows and fills the progress bar, the size and speed texts and the tips; otherwise it hides the
 * progress area. Child views are found through a ViewHolder cached as the root view's tag, so
 * repeated lookups of the same id can skip findViewById.
 */
package com.game.store.modulation.download;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.norretro.circular.progress.button.CircularProgressButton;
import com.norretro.modulation.template.item.ItemTemplate;
import com.component.factory.ComponentFactory;
import com.game.store.appui.R;
import com.game.store.widget.DownloadProgressBar;
import com.product.info.base.card.model.BaseTemplateItem;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;

public class DownloadViewHelper {

    /**
     * Binds the button from the item first, then looks up its download record by id. Returns false
     * when the item, button or first container is null, or when no resource manager exists.
     * progressTipsContainer2 may be null.
     */
    public static boolean updateButtonForApp(Context context, BaseTemplateItem appInfo, CircularProgressButton buttonView, View progressTipsContainer, View progressTipsContainer2) {
        if (appInfo != null && buttonView != null && progressTipsContainer != null) {
            DownloadDisplayHelper.bindButton(buttonView, appInfo, 0);

            if (ComponentFactory.resInfoManager != null) {
                QHDownloadResInfo resInfo = ComponentFactory.resInfoManager.getInfo(getResourceId(appInfo));
                updateProgressViews(context, resInfo, progressTipsContainer, progressTipsContainer2, false);

                return DownloadDisplayHelper.isDownloading(resInfo);
            }
        }
        return false;
    }

    /**
     * Gives the same result as updateButtonForApp but starts from a known record, so no lookup is
     * needed; here the progress views are updated before the button is bound.
     */
    public static boolean updateButtonForDownload(Context context, QHDownloadResInfo downloadResInfo, CircularProgressButton buttonView, View progressTipsContainer, View progressTipsContainer2) {
        if (downloadResInfo != null && buttonView != null && progressTipsContainer != null) {

            updateProgressViews(context, downloadResInfo, progressTipsContainer, progressTipsContainer2, false);
            DownloadDisplayHelper.bindButton(buttonView, downloadResInfo, 0);

            return DownloadDisplayHelper.isDownloading(downloadResInfo);
        }
        return false;
    }

    //processTipsView是进度条区域
    //itemView是常用列表区域（主要用在下载中状态有文字区域）
    private static void updateProgressViews(Context context, QHDownloadResInfo resInfo, View processTipsView, View itemView, boolean smoothly) {
        boolean inprogress = DownloadDisplayHelper.isDownloading(resInfo);

        // When itemView is given it becomes the holder's root, so the progress bar and texts are
        // looked up inside it rather than inside processTipsView.
        View targetView = itemView == null ? processTipsView : itemView;
        ViewHolder holder = ViewHolder.getHolder(targetView);
        if (holder == null) return;

        DownloadProgressBar progressBar = (DownloadProgressBar) holder.findView(R.id.download_progress);

        if (inprogress) {
            //设置进度条
            if (processTipsView != null) {
                processTipsView.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    // 192: running
                    progressBar.setStatus(resInfo.mStatus == DownloadConsts.STATUS_RUNNING);

                    int newProgress = resInfo.getProgress();
                    // Both callers in this class pass false, so progress is set directly here.
                    if (smoothly) {
                        progressBar.setProgressBySmoothly(newProgress);
                    } else {
                        progressBar.setProgressDirectly(newProgress);
                    }

                    DownloadDisplayHelper.bindProgress(context, resInfo, progressBar);
                }

                final View leftTextView = holder.findView(R.id.download_left_size_text);
                final View rightTextView = holder.findView(R.id.download_right_speed_text);
                if (leftTextView != null && rightTextView != null) {
                    // The casts below run only when both ids resolve to TextViews.
                    if (leftTextView instanceof TextView && rightTextView instanceof TextView) {
                        DownloadDisplayHelper.bindSizeText(context, (TextView) leftTextView, (TextView) rightTextView, resInfo);
                    }
                }
            }

            if (itemView != null) {
                final TextView leftTipsTextView = (TextView) holder.findView(R.id.download_left_tips_text);
                final TextView rightActionTextView = (TextView) holder.findView(R.id.download_right_action_text);
                View tipsBar = holder.findView(R.id.common_content_yellow_bar);
                DownloadDisplayHelper.bindTips(context, resInfo, (TextView) holder.findView(R.id.common_list_desc), leftTipsTextView, rightActionTextView, tipsBar);
            }
            return;
        }

        // Reached only when not downloading. Both public callers refuse a null
        // progressTipsContainer, so this call always has a view, and INVISIBLE keeps the area's
        // layout space.
        processTipsView.setVisibility(View.INVISIBLE);

        if (progressBar != null) {
            progressBar.setStatus(false);
        }
    }


    /**
     * Returns an empty id for null or for any item that is not a BaseTemplateItem.
     */
    private static String getResourceId(ItemTemplate info) {
        if (info != null && info instanceof BaseTemplateItem) {
            return ((BaseTemplateItem) info).getId();
        }

        return "";
    }

    /**
     * Caches child views looked up by id; stored as the tag of its root view.
     */
    private static class ViewHolder {
        private final View rootView;
        private SparseArray<View> views;

        private ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        private View findView(int resId) {
            if (rootView == null) return null;

            View cacheView;

            if (views == null) {
                views = new SparseArray<>();
            }

            cacheView = views.get(resId);

            // SparseArray returns null both for absent keys and for stored nulls, so an id missing
            // from the layout is searched with findViewById again on every call.
            if (cacheView == null) {
                cacheView = rootView.findViewById(resId);
                views.put(resId, cacheView);
            }

            return cacheView;
        }

        /**
         * Reuses a holder already stored as the view's tag; any other tag is overwritten by a new
         * holder, so the cache lives as long as the view.
         */
        public static ViewHolder getHolder(View view) {
            if (view == null) return null;

            ViewHolder holder = null;
            Object tag = view.getTag();
            if (tag != null && tag instanceof ViewHolder) {
                holder = (ViewHolder) tag;
            } else {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }
    }
}
