// Stand-in for the CWAC EndlessAdapter (com.commonsware.cwac.endless, not served by a Maven
// repository): wraps a ListAdapter and, while more rows may come, adds a last "pending" row. When
// that row is shown, cacheInBackground() runs on a worker thread, then appendCachedData() and
// notifyDataSetChanged() run on the main thread. Appending stops when cacheInBackground() returns
// false or throws; restartAppending() turns it back on.
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
	private static final String TAG = EndlessAdapter.class.toString();

	private final ListAdapter wrapped;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean keepOnAppending = true;
	private View pendingView = null;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/** Runs on a worker thread. Returns whether more rows may follow. */
	abstract protected boolean cacheInBackground() throws Exception;

	/** Runs on the main thread after cacheInBackground() succeeded. */
	abstract protected void appendCachedData();

	/** The row shown while the next rows load; asked for once per loading round. */
	protected View getPendingView(ViewGroup parent) {
		return new View(parent.getContext());
	}

	/** Called on the main thread when cacheInBackground() threw; returns whether to keep appending. */
	protected boolean onException(View pendingView, Exception e) {
		Log.e(TAG, "cacheInBackground failed", e);
		return false;
	}

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public void restartAppending() {
		keepOnAppending = true;
	}

	private boolean isPending(int position) {
		return keepOnAppending && position == wrapped.getCount();
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** The pending row cannot be tapped. */
	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return wrapped.getView(position, convertView, parent);
		}
		if (pendingView == null) {
			pendingView = getPendingView(parent);
			load();
		}
		return pendingView;
	}

	private void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean more = false;
				Exception error = null;
				try {
					more = cacheInBackground();
				} catch (Exception e) {
					error = e;
				}
				final boolean hasMore = more;
				final Exception failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							keepOnAppending = hasMore;
							appendCachedData();
						} else {
							keepOnAppending = onException(pendingView, failure);
						}
						pendingView = null;
						notifyDataSetChanged();
					}
				});
			}
		}, "EndlessAdapter").start();
	}
}
