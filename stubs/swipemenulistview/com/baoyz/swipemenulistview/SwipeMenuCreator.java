// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview.SwipeMenuCreator), which
// no registry serves.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
