package com.alverel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alverel.http.ListResult;

import java.util.ArrayList;

/**
 * A list adapter over models, one ViewHolder per row. Lists fed by setData are paged: when the
 * last row of a full page is shown the PageControl is asked for the next page; a page with fewer
 * than PAGE_SIZE rows is the last.
 */
public abstract class ModelAdapter<T> extends BaseAdapter {

    private static final int PAGE_SIZE = 8;

    public interface ViewHolder<T> {
        void setModel(T model);

        View getView();
    }

    public interface PageControl {
        void onLoadPage(int page);
    }

    private ArrayList<T> models = new ArrayList<>();
    private PageControl pageControl;
    // The last page asked for; page 1 is loaded by the caller.
    private int page = 1;
    private boolean hasMore;
    private boolean loading;

    protected abstract ViewHolder<T> onCreateViewHolder(LayoutInflater inflater);

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * Appends a page; callers clear() before page 1.
     */
    public void setData(ListResult<T> data) {
        models.addAll(data.getModels());
        hasMore = data.getModels().size() >= PAGE_SIZE;
        loading = false;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself.
     */
    public void setModels(ArrayList<T> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    public ArrayList<T> getModels() {
        return models;
    }

    /**
     * Swaps in a new list, so a list the caller still holds is left as it was.
     */
    public void clear() {
        models = new ArrayList<>();
        page = 1;
        hasMore = false;
        loading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public T getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder<T> holder;
        if (convertView == null) {
            holder = onCreateViewHolder(LayoutInflater.from(parent.getContext()));
            holder.getView().setTag(holder);
        } else {
            holder = (ViewHolder<T>) convertView.getTag();
        }
        holder.setModel(getItem(position));
        if (position == models.size() - 1 && hasMore && !loading && pageControl != null) {
            loading = true;
            pageControl.onLoadPage(++page);
        }
        return holder.getView();
    }
}
