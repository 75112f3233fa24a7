// Stand-in for Twilio Sync's com.twilio.sync.MapPaginator: pages over the items as they were at query time.
package com.twilio.sync;

import java.util.ArrayList;
import java.util.List;

public class MapPaginator {
    public interface Listener {
        void onPageLoaded(MapPaginator paginator);

        void onError(ErrorInfo errorInfo);
    }

    private final List<Map.Item> items;
    private final int start;
    private final int pageSize;

    MapPaginator(List<Map.Item> items, int start, int pageSize) {
        this.items = items;
        this.start = start;
        this.pageSize = pageSize;
    }

    public ArrayList<Map.Item> getItems() {
        return new ArrayList<>(items.subList(start, Math.min(start + pageSize, items.size())));
    }

    public boolean hasNextPage() {
        return start + pageSize < items.size();
    }

    public void requestNextPage(Listener listener) {
        if (hasNextPage()) {
            MapPaginator next = new MapPaginator(items, start + pageSize, pageSize);
            SyncService.post(() -> listener.onPageLoaded(next));
        } else {
            ErrorInfo error = new ErrorInfo(400, ErrorInfo.NO_NEXT_PAGE, "No next page");
            SyncService.post(() -> listener.onError(error));
        }
    }
}
